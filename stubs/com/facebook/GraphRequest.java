// Stand-in for the Facebook SDK (a sign-in service that can't be had here): only the members the app calls.
// A Graph request is an HTTPS GET of https://graph.facebook.com + path, made off the main thread; the callback
// runs on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String path;
    private final Callback callback;

    private GraphRequest(AccessToken accessToken, String path, Callback callback) {
        this.accessToken = accessToken;
        this.path = path;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String path, Callback callback) {
        return new GraphRequest(accessToken, path, callback);
    }

    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final GraphResponse response = new GraphResponse(get());
            main.post(() -> callback.onCompleted(response));
        }).start();
    }

    private String get() {
        String url = "https://graph.facebook.com" + path;
        if (accessToken != null) {
            url += (path.contains("?") ? "&" : "?") + "access_token=" + accessToken.getToken();
        }
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
