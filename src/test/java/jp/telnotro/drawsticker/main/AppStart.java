/*
 * Runs as a JUnit test under Robolectric with native graphics on a 360 by 640 dp xhdpi screen. It
 * follows the real launch path instead of building DrawingActivity directly, and prints each shown
 * activity's class name and each screenshot path to standard output.
 */
package jp.telnotro.drawsticker.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as its host (not one of the tests): the launcher intent goes to
 * SplashActivity, the 1.5 s splash passes, and the DrawingActivity it starts comes up. Screenshots
 * of both screens go to target/splash.png and target/drawing.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent is resolved from the package's manifest, so the splash starts with
        // the same intent a launch from the home screen would give it.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println("Showing: " + splash.getClass().getName());
        screenshot(splash, "target/splash.png");

        // Moving the main looper's clock on by 1500 ms lets the splash's timed step run.
        // Robolectric only records the activity start it asks for, so the test builds
        // DrawingActivity itself from that intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity drawing = Robolectric.buildActivity(DrawingActivity.class, next).setup().get();
        // Runs work the drawing screen posted during setup, so the screenshot shows its settled
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        // The roomId shown is 0 when the intent carries no such extra.
        System.out.println("Showing: " + drawing.getClass().getName() + " (roomId " + next.getIntExtra("roomId", 0) + ")");
        screenshot(drawing, "target/drawing.png");
    }

    private static void screenshot(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, so the whole window is drawn into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
