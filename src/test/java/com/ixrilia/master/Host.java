package com.ixrilia.master;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilia.master.task.x5webview.WebViewJavaScriptFunction;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.plugins.RxJavaPlugins;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** Does the host's part: starts the launcher activity, ends the first page load, runs the loopers, serves HTTP on 8080. */
public class Host {
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS};
    /** Path to [status, body]; each request as "METHOD uri body". */
    public static final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** 8080, the port of the app's settings; another port (-Dhttp.port) serves the tests that name their urls. */
    public static final int PORT = Integer.getInteger("http.port", 8080);
    private static HttpServer server;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final android.webkit.WebView webView;

    private Host(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        View x5 = ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.web_container)).getChildAt(0)).getChildAt(0);
        webView = (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) x5).getView();
    }

    /** Starts MainActivity with the given permissions granted. */
    public static Host launch(String... granted) {
        JsRecorder.calls.clear();
        // an error that no subscriber takes would end the app: it fails the test at the next settle
        RxJavaPlugins.setErrorHandler(e -> new Handler(Looper.getMainLooper()).post(() -> {
            throw new AssertionError(e);
        }));
        shadowOf(app()).grantPermissions(granted);
        return new Host(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Launches with every permission granted and ends the first page load. */
    public static Host started() {
        Host host = launch(PERMISSIONS);
        host.finishLoad();
        return host;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public void finishLoad() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        settle(300);
    }

    public WebViewJavaScriptFunction xview() {
        return (WebViewJavaScriptFunction) shadowOf(webView).getJavascriptInterface("xview");
    }

    /** Runs the main looper for ms of its clock, giving worker threads real time too. */
    public static void settle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(5);
        }
    }

    /** Settles until the condition holds; fails after 10 s of real time. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            settle(50);
            sleep(20);
        }
    }

    /** The last script that calls the function, after waiting for one. */
    public static String js(String function) {
        await(() -> last(function) != null);
        return last(function);
    }

    /** The argument of the function's last call, as JSON. */
    public static org.json.JSONObject arg(String function) throws Exception {
        String js = js(function);
        return new org.json.JSONObject(js.substring(function.length() + 2, js.length() - 2).replace("\\\\", "\\"));
    }

    /** How many times the page's function was called. */
    public static long count(String function) {
        return JsRecorder.calls.stream().filter(s -> s.startsWith(function + "(")).count();
    }

    private static String last(String function) {
        synchronized (JsRecorder.calls) {
            for (int i = JsRecorder.calls.size() - 1; i >= 0; i--) {
                if (JsRecorder.calls.get(i).startsWith(function + "(")) return JsRecorder.calls.get(i);
            }
        }
        return null;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + PORT + path;
    }

    /** Serves the answers on 127.0.0.1:PORT. */
    public static synchronized void serve() throws Exception {
        requests.clear();
        answers.clear();
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{404, "missing"});
            byte[] bytes = answer[1] instanceof byte[] ? (byte[]) answer[1] : answer[1].toString().getBytes("UTF-8");
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }
}
