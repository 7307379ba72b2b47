/*
 * Runs the app's first launch under Robolectric as one test and writes a screenshot of each
 * screen. Permissions are granted on the application shadow before IndexActivity is built. The
 * test then reads the consent dialog that the activity showed and clicks its confirm view. It
 * drains the main looper so the resulting start of the next activity is recorded, and builds
 * MainActivity from that recorded intent. save renders each decor view into a bitmap and writes it
 * as a PNG under target/screens, a path relative to the working directory.
 */
package com.zennolor.robot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here (run by the README's start command, kept out of
 * the normal test run): launches IndexActivity in landscape as a first-time user, grants the
 * permissions a user would, taps agree, lets MainActivity come up, and saves a PNG of each screen
 * to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, because setup() runs the whole start-up at once,
        // and any permission check there sees only what is already granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // The latest dialog is the one IndexActivity showed during setup; if it showed none this
        // is null and the second save fails.
        Dialog consent = ShadowDialog.getLatestDialog();
        save(index.getWindow().getDecorView(), "1-IndexActivity.png");
        save(consent.getWindow().getDecorView(), "2-IndexActivity-privacy-dialog.png");

        consent.findViewById(R.id.iv_confirm).performClick();
        // Idling runs whatever the click posted, so getNextStartedActivity below finds the
        // recorded intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(index).getNextStartedActivity();
        // Robolectric only records the start, so MainActivity is built from that intent to keep
        // its extras.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        save(main.getWindow().getDecorView(), "3-MainActivity.png");
        System.out.println("Started: " + main.getClass().getName() + ", screens in target/screens/");
    }

    private static void save(View view, String name) throws Exception {
        // A view that was never laid out reports width 0, and 1280 by 768 is then used as the
        // canvas size.
        int w = view.getWidth() > 0 ? view.getWidth() : 1280;
        int h = view.getHeight() > 0 ? view.getHeight() : 768;
        // An unlaid view is measured at exactly w wide and at most h tall, then laid out at its
        // measured height (at least 1), so a short dialog is not padded out to 768 pixels.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            h = Math.max(1, view.getMeasuredHeight());
            view.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // Creates target and screens as needed; when they already exist it just returns false.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
