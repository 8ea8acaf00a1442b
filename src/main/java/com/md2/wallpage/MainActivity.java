/*
 * Signs the user in with Facebook and hands over to the main screen. A click on the login button
 * asks for read permissions. The login result reaches the callback only because onActivityResult
 * passes it to callbackManager. On success the callback starts AppActivity with the user's
 * Facebook id as the "id_user" extra, and on error it shows the exception message in a toast.
 */
package com.md2.wallpage;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class MainActivity extends AppCompatActivity
{
    /**
     * Shared between the callback registration in onCreate and onActivityResult, so onCreate must
     * have run before any result arrives.
     */
    CallbackManager callbackManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_main);

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                Intent app = new Intent(MainActivity.this, AppActivity.class);
                app.putExtra("id_user", loginResult.getAccessToken().getUserId());
                startActivity(app);
            }

            // A cancelled login does nothing, so the user stays on this screen and can press the
            // button again.
            @Override
            public void onCancel()
            {
            }

            @Override
            public void onError(FacebookException exception)
            {
                Toast.makeText(MainActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LoginManager.getInstance().logInWithReadPermissions(MainActivity.this, Arrays.asList("public_profile", "user_friends"));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the login flow's result would never reach the registered
        // callback, and neither onSuccess nor onError would run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
