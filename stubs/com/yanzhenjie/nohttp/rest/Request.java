/*
 * Part of the HTTP client stand-in (com.yanzhenjie.nohttp): a request over HttpURLConnection.
 * GET sends its parameters in the query; POST sends a form, or multipart when a file is added.
 */
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.BasicBinary;
import com.yanzhenjie.nohttp.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Request<T> {
    private final String mUrl;
    private final RequestMethod mMethod;
    private final Map<String, Object> mParams = new LinkedHashMap<>();

    public Request(String url, RequestMethod method) {
        mUrl = url;
        mMethod = method;
    }

    public void add(String key, String value) {
        mParams.put(key, value);
    }

    public void add(String key, BasicBinary binary) {
        mParams.put(key, binary);
    }

    /** The stand-in cancels no request, so the sign is not kept. */
    public void setCancelSign(Object sign) {
    }

    /** Turns the answer's body into the result. */
    public abstract T parseResponse(byte[] body) throws Exception;

    /** Opens the connection with the parameters sent; fails unless the answer is 2xx. */
    protected HttpURLConnection connect(Map<String, String> headers) throws IOException {
        boolean multipart = false;
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> entry : mParams.entrySet()) {
            if (entry.getValue() instanceof BasicBinary) {
                multipart = true;
            } else {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
            }
        }
        String url = mMethod == RequestMethod.GET && form.length() > 0
                ? mUrl + (mUrl.contains("?") ? "&" : "?") + form : mUrl;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(mMethod.name());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (mMethod == RequestMethod.POST) {
            connection.setDoOutput(true);
            String boundary = "----stand-in" + System.nanoTime();
            connection.setRequestProperty("Content-Type", multipart
                    ? "multipart/form-data; boundary=" + boundary : "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                if (multipart) {
                    writeMultipart(out, boundary);
                } else {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        int code = connection.getResponseCode();
        // Any status other than 2xx throws here, unlike NoHttp, where such an answer still comes
        // back as a response that carries its code.
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        return connection;
    }

    private void writeMultipart(OutputStream out, String boundary) throws IOException {
        for (Map.Entry<String, Object> entry : mParams.entrySet()) {
            StringBuilder head = new StringBuilder("--").append(boundary)
                    .append("\r\nContent-Disposition: form-data; name=\"").append(entry.getKey()).append('"');
            if (entry.getValue() instanceof BasicBinary) {
                BasicBinary binary = (BasicBinary) entry.getValue();
                head.append("; filename=\"").append(binary.getFileName())
                        .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                binary.writeTo(out);
            } else {
                out.write(head.append("\r\n\r\n").append(entry.getValue()).toString().getBytes(StandardCharsets.UTF_8));
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the request and reads the whole answer. */
    public T execute() throws Exception {
        HttpURLConnection connection = connect(new LinkedHashMap<String, String>());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(in, body);
            return parseResponse(body.toByteArray());
        } finally {
            connection.disconnect();
        }
    }

    protected static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    @Override
    public String toString() {
        return mMethod + " " + mUrl + " " + mParams.keySet();
    }
}
