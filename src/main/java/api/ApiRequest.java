/*
 * Sends one form-encoded POST to App.restUrl followed by the controller name, and gives the reply
 * body back to a callback. Build the request with the fluent setters, then call execute: onStart
 * runs at once on the calling thread, the network work runs on a new thread, and onResponse is
 * posted to the main thread. Any IO failure, including an HTTP error status, gives an empty string
 * rather than an exception.
 */
package api;

import android.os.Handler;
import android.os.Looper;

import ir.calrano.ticketadminqazvinticket.App;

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

/**
 * One call to the booking server's REST API: a form-encoded POST to App.restUrl + controller, sent
 * on a background thread. The callback hears onStart before sending and onResponse with the body on
 * the main thread; a request that fails answers an empty body.
 */
public class ApiRequest {

    public interface ApiCallback {
        void onStart();

        void onResponse(String response);
    }

    /**
     * Tied to the main looper, so onResponse always runs on the UI thread whichever thread sent
     * the request.
     */
    private static final Handler mainThread = new Handler(Looper.getMainLooper());

    /**
     * Insertion-ordered maps keep headers and form fields in the order they were added. Adding the
     * same name twice keeps only the last value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> params = new LinkedHashMap<>();
    private String controller = "";
    private ApiCallback callback;

    public ApiRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public ApiRequest setController(String controller) {
        this.controller = controller;
        return this;
    }

    public ApiRequest setAction(String action) {
        return addParam("action", action);
    }

    /**
     * A null value is left out of the form.
     */
    public ApiRequest addParam(String name, String value) {
        if (value != null) params.put(name, value);
        return this;
    }

    public ApiRequest setCallback(ApiCallback callback) {
        this.callback = callback;
        return this;
    }

    public void execute() {
        // onStart runs synchronously before the thread starts, so UI work done in it happens
        // before any response can come back.
        if (callback != null) callback.onStart();
        new Thread(() -> {
            String body = send();
            // The body is captured on the worker thread and handed to the main thread unchanged,
            // including the empty string used for a failure.
            if (callback != null) mainThread.post(() -> callback.onResponse(body));
        }).start();
    }

    private String send() {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Fields are joined with & and each key and value is URL-encoded as UTF-8. For
                // example, action "getEvents" becomes action=getEvents.
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(App.restUrl + controller).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Headers with a null value are skipped, so a missing client id sends no header at
                // all.
                if (header.getValue() != null) connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // HttpURLConnection throws IOException from getInputStream for error statuses, so
            // those end in the empty-body branch as well.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop. The whole body is
                // buffered and then decoded as UTF-8.
                for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
                return buffer.toString("UTF-8");
            }
        } catch (IOException e) {
            // Connect timeouts (15 s), read timeouts (30 s) and encoding errors all end here as an
            // empty body.
            return "";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
