/*
 * Walks the chain of activities the app launches, printing each screen's visible texts and saving
 * a PNG of its decor view. start drives the loop by reading the next started intent from the
 * current activity's shadow, while printTexts recurses through each view tree.
 */
package com.garnorel.wlake.iCare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric from MainActivity, as Android would: lets the splash run,
 * follows each activity that is started, prints its texts and writes a screenshot under target/.
 * Run only by the README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing the clock one second runs work posted during setup with up to that delay; a
        // later launch is not seen, so the loop stops after the first screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (true) {
            View root = activity.getWindow().getDecorView();
            System.out.println("== Screen: " + activity.getClass().getSimpleName()
                    + (activity.isFinishing() ? " (finished)" : ""));
            printTexts(root);
            // createBitmap throws if the width or height is zero, so setup must have laid out the
            // decor view.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The file is named by activity class, so revisiting the same class overwrites its
            // screenshot; the target directory must already exist.
            String file = "target/screen-" + activity.getClass().getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot: " + file);
            if (next == null) {
                break;
            }
            // Passing the recorded intent delivers its extras; it must name a component, or
            // getComponent returns null.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Unlike idleFor, this runs only tasks already due, so delayed launches on later
            // screens are missed.
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void printTexts(View view) {
        // Returning here also skips every child of a hidden view.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("   " + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getText().length() == 0 && text.getHint() != null ? "(hint " + text.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
