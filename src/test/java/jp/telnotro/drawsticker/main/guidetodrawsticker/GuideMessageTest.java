package jp.telnotro.drawsticker.main.guidetodrawsticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;

import jp.telnotro.drawsticker.main.DrawingActivity;
import jp.telnotro.drawsticker.main.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GuideMessageTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final GuideMessageDrawStickerIO io = new GuideMessageDrawStickerIO(context);
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUp() {
        // AsyncTask background work queues on the paused executor, so it runs only when
        // fetchOnAlarm calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /** The guide server's stand-in, serving the given folder on this machine's port 80. */
    private static Process server(String folder) throws Exception {
        Process server = new ProcessBuilder("python3", "-m", "http.server", "80", "--bind", "127.0.0.1",
                "--directory", folder).redirectErrorStream(true).start();
        // Polls up to 100 times, 100 ms apart (about 10 s), and returns as soon as a connection to
        // the port succeeds; the probe socket is closed by try-with-resources.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 80)) {
                return server;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        // Ends the process that never answered before the test fails, so no server is left
        // running.
        server.destroy();
        throw new AssertionError("the guide server did not start");
    }

    private static void stop(Process server) throws InterruptedException {
        server.destroy();
        // Waits until the process has ended, so the server is gone before the test goes on or
        // fetches again.
        server.waitFor();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Peeks rather than takes, so the same alarm can be read again by later fetches.
        return shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    /** The alarm comes due and starts the service; its download runs to the end. */
    private void fetchOnAlarm() {
        // commit writes synchronously, so the service sees the stored alarm_time as soon as it
        // starts.
        context.getSharedPreferences("guide_message_preference", 0).edit().putLong("alarm_time", 1).commit();
        // Needs an alarm to be scheduled already; with none, alarm() is null and this line throws.
        Intent service = shadowOf(alarm().operation).getSavedIntent();
        Robolectric.buildService(GuideMessageReadDrawStickerService.class, service).create().startCommand(0, 1);
        // Runs the queued download, and idling the main looper then delivers its result on the
        // main thread.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent guideDialogStartedByDrawingScreen() {
        DrawingActivity drawing = Robolectric.buildActivity(DrawingActivity.class).setup().get();
        // Null when the drawing screen starts no activity, which is how the tests tell that no
        // guide dialog was shown.
        return shadowOf(drawing).getNextStartedActivity();
    }

    @Test
    public void bootAlarmFetchSavesTheGuideAndSetsTheNextAlarm() throws Exception {
        Process server = server("stubs/guide-server");
        try {
            // Idling the looper delivers the broadcast, which must schedule an alarm no more than
            // one day ahead.
            context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(alarm().triggerAtTime <= System.currentTimeMillis() + DAY);
            fetchOnAlarm();
        } finally {
            stop(server);
        }
        long fetched = System.currentTimeMillis();
        assertEquals(2, io.getGuideVersion());
        assertEquals("LOUNGE is out: share your stickers with your friends.", io.getGuideMessage());
        assertEquals("market://details?id=jp.telnotro.lounge", io.getGuideUri());
        // The next alarm must be one day after a moment in the minute ending at the time the fetch
        // finished; for example, a fetch finished at t gives a trigger in the range (t + DAY −
        // 60000, t + DAY].
        long next = alarm().triggerAtTime - DAY;
        assertTrue(next <= fetched && next > fetched - 60000);
    }

    @Test
    public void failedFetchesLeaveNoGuideDialogAndKeepTheStoredGuide() throws Exception {
        // No boot broadcast here, so the alarm is set directly for fetchOnAlarm to find.
        new GuideMessageDrawStickerControl(context).setAlarm();
        Process server = server("stubs");
        try {
            fetchOnAlarm();
        } finally {
            stop(server);
        }
        // A fetch from this server stores no guide, so the drawing screen shows no dialog; the
        // next fetch runs with the server stopped.
        assertNull(guideDialogStartedByDrawingScreen());
        fetchOnAlarm();
        assertNull(guideDialogStartedByDrawingScreen());

        // A guide saved directly must survive a later failed fetch unchanged.
        io.saveJson("{\"guide_version\": 3, \"guide_message\": \"Try LOUNGE\", \"guide_uri\": \"http://example.com/lounge\"}");
        fetchOnAlarm();
        assertEquals(3, io.getGuideVersion());
        assertEquals("Try LOUNGE", io.getGuideMessage());
    }

    /**
     * Under the Japanese locale, guide_message_ja is chosen over guide_message.
     */
    @Test
    @Config(qualifiers = "ja")
    public void savesTheMessageForTheDeviceLanguage() {
        io.saveJson("{\"guide_version\": 3, \"guide_message\": \"Hello\", \"guide_message_ja\": \"Konnichiwa\","
                + " \"guide_uri\": \"http://example.com/\"}");
        assertEquals("Konnichiwa", io.getGuideMessage());
    }

    @Test
    public void drawingScreenShowsANewerGuideOnceAndItsButtonsOpenOrClose() {
        io.saveJson("{\"guide_version\": 3, \"guide_message\": \"Try LOUNGE\", \"guide_uri\": \"http://example.com/lounge\"}");
        Intent dialog = guideDialogStartedByDrawingScreen();
        assertEquals(GuideMessageDialogDrawStickerActivity.class.getName(), dialog.getComponent().getClassName());
        // A second drawing screen shows no dialog, so each guide version is shown once.
        assertNull(guideDialogStartedByDrawingScreen());

        GuideMessageDialogDrawStickerActivity guide =
                Robolectric.buildActivity(GuideMessageDialogDrawStickerActivity.class, dialog).setup().get();
        // Title and button texts come from the default-locale resources.
        assertEquals("News", ((TextView) guide.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Try LOUNGE", ((TextView) guide.findViewById(R.id.message_text)).getText().toString());
        assertEquals("Close", ((TextView) guide.findViewById(R.id.negative_button)).getText().toString());
        // The positive button opens guide_uri with ACTION_VIEW and closes the dialog.
        guide.findViewById(R.id.positive_button).performClick();
        Intent browser = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://example.com/lounge"), browser.getData());
        assertTrue(guide.isFinishing());

        // The dialog is built again from the same intent to test the negative button, which only
        // closes it.
        guide = Robolectric.buildActivity(GuideMessageDialogDrawStickerActivity.class, dialog).setup().get();
        guide.findViewById(R.id.negative_button).performClick();
        assertTrue(guide.isFinishing());
        assertNull(shadowOf(guide).getNextStartedActivity());

        io.saveJson("{\"guide_version\": 4, \"guide_message\": \"Rate us\","
                + " \"guide_uri\": \"market://details?id=jp.telnotro.drawsticker.main\"}");
        // This test expects no dialog for this version-4 guide, whose URI is this app's own market
        // page.
        assertNull(guideDialogStartedByDrawingScreen());
    }
}
