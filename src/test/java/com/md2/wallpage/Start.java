/*
 * Plays the device's part once for a manual run. It seeds the Backend from
 * stubs/backend/sample.json, takes a screenshot of the sign-in screen and clicks its login button.
 * The started intent is then used to build the main screen, and the run waits until the list has
 * loaded and every friend's picture is shown. It prints the list, the invitation button's text and
 * the picture count, and takes a second screenshot. NATIVE graphics mode makes the drawing produce
 * real pixels for the PNG files.
 */
package com.md2.wallpage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The start command (mvn test -Dtest=Start): the device's part, with the backend replacement and its sample data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Backend backend = Backend.start(new String(Files.readAllBytes(Paths.get("stubs/backend/sample.json")), "UTF-8"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        screenshot(main, "main");
        main.findViewById(R.id.login_button).performClick();
        JobsTest.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent started = shadowOf(main).getNextStartedActivity();
        AppActivity app = Robolectric.buildActivity(AppActivity.class, started).setup().get();
        LinearLayout friends = app.findViewById(R.id.friendsBar);
        // The expected picture count is read from the seed's own "me" user, so the wait fits
        // whatever sample.json holds.
        int friendCount = backend.data.getJSONObject("users").getJSONObject(backend.data.getString("me")).getJSONArray("friends").length();
        JobsTest.waitFor(() -> app.findViewById(R.id.loading).getVisibility() == View.GONE && friends.getChildCount() == friendCount);

        System.out.println("Soirées de " + started.getStringExtra("id_user") + " :\n" + JobsTest.texts(app.findViewById(R.id.data)));
        System.out.println(JobsTest.texts(app.findViewById(R.id.btn_invitation)));
        System.out.println("Photos d'amis : " + friends.getChildCount());
        screenshot(app, "app");
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a zero width or height, so the decor view must already be
        // laid out, which setup() does.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist.
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Écran : " + png.getAbsolutePath());
    }
}
