// Stand-in for the Facebook SDK (a sign-in service that can't be had here): only the members the app calls.
// Signing in asks the Graph for /me: an answer with an id becomes the current token (60 days), anything
// else is an error.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        GraphRequest.newGraphPathRequest(null, "/me", response -> {
            JSONObject me = response.getJSONObject();
            if (me == null || me.optString("id").isEmpty()) {
                callback.onError(new FacebookException("Connexion impossible"));
                return;
            }
            Date expires = new Date(System.currentTimeMillis() + 60L * 24 * 60 * 60 * 1000);
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), me.optString("id"), expires);
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        }).executeAsync();
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
