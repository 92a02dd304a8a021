/*
 * Provides one shared helper that wraps NoHttp requests and sends them through the CallServer
 * queue. Each request helper builds a JavaBeanRequest whose response maps to the given class and
 * adds every map entry as a string parameter. Upload helpers send File values as binary parts
 * instead. All request helpers end in startRequest, which tags the request with the context and
 * queues it under a what code that identifies the response in callbacks. The download helpers name
 * the file after the last URL segment and let StorageUtil choose the folder.
 */
package com.ixrilia.master.http.net;

import android.content.Context;

import com.ixrilia.master.task.storage.StorageUtil;
import com.ixrilia.master.util.MLogUtils;
import com.lishide.nohttputils.nohttp.CallServer;
import com.lishide.nohttputils.nohttp.HttpListener;
import com.lishide.nohttputils.nohttp.NoHttpDownloadListener;
import com.yanzhenjie.nohttp.BasicBinary;
import com.yanzhenjie.nohttp.FileBinary;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.OnUploadListener;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.Request;

import java.io.File;
import java.util.Map;
import java.util.Set;

public class HttpClient {
    /**
     * Lazily created shared instance; the class holds no other state, so callers share only this
     * object.
     */
    private static HttpClient instance = null;

    private HttpClient() {
    }

    /**
     * The outer check skips locking once the instance exists; the inner check stops two threads
     * that both saw null from creating two instances.
     */
    public static HttpClient newInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    private <T> void startRequest(Context activity, int what, Request<T> request, HttpListener<T> callback, boolean canCancel, boolean isLoading) {
        MLogUtils.d("post", "request" + request.toString());
        // Using the context as the cancel sign lets every request started from one screen be
        // cancelled together by that sign.
        request.setCancelSign(activity);
        // Queues the request: what is handed back in callbacks to tell responses apart; canCancel
        // and isLoading go unchanged to CallServer.
        CallServer.getInstance().add(activity, what, request, callback, canCancel, isLoading);
    }

    //post请求
    public <T> void post(Context activity, int what, String url, Map<String, Object> map, HttpListener<T> callback, boolean canCancel, boolean isLoading, Class<T> clazz) {
        JavaBeanRequest<T> request = new JavaBeanRequest<>(url, RequestMethod.POST, clazz);
        // A null or empty map sends no parameters.
        if (map != null && map.size() > 0) {
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                // Each value goes through toString, so Integer 5 becomes "5" and a null value
                // throws NullPointerException.
                request.add(entry.getKey(), entry.getValue().toString());
            }
        }
        startRequest(activity, what, request, callback, canCancel, isLoading);
    }

    //get请求
    public <T> void get(Context activity, int what, String url, Map<String, Object> map, HttpListener<T> callback, boolean canCancel, boolean isLoading, Class<T> clazz) {
        // Unlike the POST helpers, no RequestMethod is passed to this constructor.
        JavaBeanRequest<T> request = new JavaBeanRequest<>(url, clazz);
        if (map != null && map.size() > 0) {
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                request.add(entry.getKey(), entry.getValue().toString());
            }
        }
        startRequest(activity, what, request, callback, canCancel, isLoading);
    }

    /**
     * post请求，默认mWhat为0，是否可以取消为false，加载进度条为true；
     *
     * @param url      API网络接口地址
     * @param map      参数
     * @param callback 回调接口
     * @param clazz    JavaBean映射Class
     */
    public <T> void post(Context activity, String url, Map<String, Object> map, HttpListener<T> callback, Class<T> clazz) {
        JavaBeanRequest<T> request = new JavaBeanRequest<>(url, RequestMethod.POST, clazz);
        if (map != null && map.size() > 0) {
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                request.add(entry.getKey(), entry.getValue().toString());
            }
        }
        // Every call through this overload uses what 0, so a listener shared by several such calls
        // cannot tell their responses apart by what.
        startRequest(activity, 0, request, callback, false, true);
    }

    /**
     * get请求，默认mWhat为1，是否可以取消为false，加载进度条为true；
     *
     * @param url      API网络接口地址
     * @param map      参数
     * @param callback 回调接口
     * @param clazz    JavaBean映射Class
     */
    public <T> void get(Context activity, String url, Map<String, Object> map, HttpListener<T> callback, Class<T> clazz) {
        JavaBeanRequest<T> request = new JavaBeanRequest<>(url, clazz);
        if (map != null && map.size() > 0) {
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                request.add(entry.getKey(), entry.getValue().toString());
            }
        }
        // Fixed what 1 keeps these responses apart from the overload above, which uses 0.
        startRequest(activity, 1, request, callback, false, true);
    }

    /**
     * post上传文件，默认是否可以取消为false，加载进度条为true；
     *
     * @param mWhat    请求码，通过接口回调返回数据
     * @param url      API网络接口地址
     * @param map      参数
     * @param callback 回调接口
     * @param clazz    JavaBean映射Class
     */
    public <T> void uploadFile(Context activity, int mWhat, String url, Map<String, Object> map, Class<T> clazz, HttpListener<T> callback) {
        JavaBeanRequest<T> request = new JavaBeanRequest<>(url, RequestMethod.POST, clazz);
        if (map != null && map.size() > 0) {
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                // For a map {avatar: File, uid: 7}, avatar becomes a file part and uid the text
                // field "7".
                if (entry.getValue() instanceof File) {//判断是否是文件，添加二进制文件
                    BasicBinary binary = new FileBinary((File) entry.getValue());
                    request.add(entry.getKey(), binary);
                } else {
                    request.add(entry.getKey(), entry.getValue().toString());
                }
            }
        }
        startRequest(activity, mWhat, request, callback, false, true);
    }

    /**
     * post上传文件，带上传进度回调；
     *
     * @param mWhat          请求码，通过接口回调返回数据
     * @param url            API网络接口地址
     * @param map            参数
     * @param callback       回调接口
     * @param clazz          JavaBean映射Class
     * @param uploadListener 进度回调
     */
    public <T> void uploadFile(Context activity, int mWhat, String url, Map<String, Object> map, boolean canCancel, boolean isLoading
            , Class<T> clazz, HttpListener<T> callback, OnUploadListener uploadListener) {
        JavaBeanRequest<T> request = new JavaBeanRequest<>(url, RequestMethod.POST, clazz);
        if (map != null && map.size() > 0) {
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                if (entry.getValue() instanceof File) {
                    BasicBinary binary = new FileBinary((File) entry.getValue());
                    // Every file in the request reports upload progress to the same listener under
                    // the same mWhat, so the listener must tell files apart some other way.
                    binary.setUploadListener(mWhat, uploadListener);
                    request.add(entry.getKey(), binary);
                } else {
                    request.add(entry.getKey(), entry.getValue().toString());
                }
            }
        }
        startRequest(activity, mWhat, request, callback, canCancel, isLoading);
    }

    //-------------------------文件下载---------------------------------------
    public void downloadSingleFile(Context context, String url, Map<String, Object> map, boolean canCancel, boolean isLoading, boolean isRange, HttpListener callback) {
        // The name is everything after the last slash: a URL ending in /files/a.apk gives a.apk,
        // and any query string stays part of the name.
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        // StorageUtil picks the target directory from the file name alone.
        String folder = StorageUtil.getFileDirectoryByDirType(fileName);
        MLogUtils.d("downloadSingleFile", "folder" + folder + "fileName" + fileName);
        // isRange is passed straight to NoHttp; the final flag is true for every download made
        // here.
        DownloadRequest mDownloadRequest = NoHttp.createDownloadRequest(url, folder, fileName, isRange, true);
        if (map != null && map.size() > 0) {
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                mDownloadRequest.add(entry.getKey(), entry.getValue().toString());
            }
        }
        // Always queued under what 0. NoHttpDownloadListener takes the context, cancel and loading
        // flags, the request and the callback.
        CallServer.getDownloadInstance().add(0, mDownloadRequest,
                new NoHttpDownloadListener(context, canCancel, isLoading, mDownloadRequest, callback));
    }

    /**
     * Variant where the caller chooses what and supplies a raw DownloadListener, so no listener
     * wrapper is added.
     */
    public void downloadSingleFile(int mWhat,String url, Map<String, Object> map, DownloadListener downloadSingleListener, boolean isRange) {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String folder = StorageUtil.getFileDirectoryByDirType(fileName);
        MLogUtils.d("downloadSingleFile", "folder" + folder + "fileName" + fileName);
        // This substring gives the same name as fileName above, because it also runs from the last
        // slash to the end.
        DownloadRequest mDownloadRequest = NoHttp.createDownloadRequest(url, folder, url.substring(url.lastIndexOf("/") + 1, url.length()), isRange, true);
        if (map != null && map.size() > 0) {
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                mDownloadRequest.add(entry.getKey(), entry.getValue().toString());
            }
        }
        // Queued with the caller's what, so several downloads sharing one listener can be told
        // apart.
        CallServer.getDownloadInstance().add(mWhat, mDownloadRequest, downloadSingleListener);
    }
}
