package com.selletra.powerpanelenterprise;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here: runs the server stand-in, launches
 * MainActivity, follows the screens it opens, prints the one it reaches and saves a screenshot of
 * it as target/screen.png. With -Daccount and -Dpassword it also logs in through the login
 * screen. Not a test: run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHarness.startServer();
        System.out.println("Server stand-in at " + AppHarness.server.baseUrl());
        try {
            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next;
            // Follows each screen the app starts. It stops at the first one that is not the login
            // screen, or at the login screen when no account is given.
            while ((next = AppHarness.nextStarted()) != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = AppHarness.open(type, next);
                if (screen instanceof LoginActivity && System.getProperty("account") != null) {
                    // The click starts the next screen, and the next pass of the loop picks it up.
                    AppHarness.loginForm(System.getProperty("account"), System.getProperty("password", "")).loginButton.performClick();
                } else {
                    break;
                }
            }
            System.out.println("Screen reached: " + screen.getClass().getSimpleName());
            View view = screen.getWindow().getDecorView();
            // NATIVE graphics mode makes the draw real. createBitmap throws if the view has zero
            // width or height.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target folder must already
            // exist.
            File file = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            AppHarness.stopServer();
        }
    }
}
