/*
 * Checks that the splash screen, opened through the app's launcher entry, waits between 1400 and
 * 1500 ms, then finishes and starts the drawing screen with a roomId extra that is either passed
 * through or -1. The helper launch drives that timing on the paused main looper and returns the
 * drawing intent for each case. The test also checks that a launch leaves an alarm whose pending
 * intent starts the guide download service.
 */
package jp.telnotro.drawsticker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import jp.telnotro.drawsticker.main.guidetodrawsticker.GuideMessageReadDrawStickerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Advancing 1400 ms must start nothing, and 100 ms more must finish the splash and start the
     * drawing screen, so the splash delay must fall in the range (1400, 1500] ms; a delay outside
     * it fails one of the two checks.
     */
    private Intent launch(Intent launcher) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DrawingActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void launcherIntentSetsGuideAlarmAndStartsDrawingWithRoomId() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launcher entry must be the splash screen, or the intents built from it
        // would not reach the splash screen.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());

        // With no roomId extra the drawing screen gets -1; reading with a default of 0 shows that
        // the -1 was set by the splash screen and is not the default.
        assertEquals(-1, launch(new Intent(launcher)).getIntExtra("roomId", 0));

        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm's pending intent must name the guide download service.
        Intent fetch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(GuideMessageReadDrawStickerService.class.getName(), fetch.getComponent().getClassName());

        assertEquals(42, launch(new Intent(launcher).putExtra("roomId", 42)).getIntExtra("roomId", 0));
        // A path extra alone gives no room, so roomId stays -1.
        assertEquals(-1, launch(new Intent(launcher).putExtra("path", "a.png")).getIntExtra("roomId", 0));
    }
}
