/*
 * Checks the send path. DrawingActivity's send button saves the canvas and starts SendActivity,
 * and SendActivity's buttons keep, delete or share the picture file. A broadcast makes both
 * screens forget the room. Installed apps and image-sharing activities are faked through
 * Robolectric's package manager, and started activities are read back from the shadow instead of
 * being launched. Pictures handed to SendActivity are three-byte temp files, since those tests
 * look only at paths, sizes and intents.
 */
package jp.telnotro.drawsticker.main;

import static jp.telnotro.drawsticker.main.DrawingActivityTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import jp.telnotro.drawsticker.custom_view.ButtonFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SendActivityTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86 400 000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Shadow of the application's package manager, which install uses to add fake apps.
     */
    private final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    private DrawingActivity drawing;

    /**
     * Clicks the inner button of the send frame and returns the activity start it caused, or null
     * if none happened.
     */
    private Intent send() {
        ((ButtonFrameLayout) drawing.findViewById(R.id.bt_drawing_send)).getButton().performClick();
        return shadowOf(drawing).getNextStartedActivity();
    }

    /**
     * Copies all pixels row by row, so assertArrayEquals compares the two pictures pixel for
     * pixel.
     */
    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void sendSavesThePictureAndPostsTheReviewReminderOnceAfterADay() {
        // The saved file must decode to exactly the canvas's rendered pixels and must sit in a
        // folder named DrawSticker. The first send posts no notification.
        drawing = Robolectric.buildActivity(DrawingActivity.class, new Intent().putExtra("roomId", 3)).setup().get();
        idle();
        DrawingActivityTest.stroke(drawing.findViewById(R.id.surf_canvas), 100, 600, 200);
        Intent next = send();
        assertEquals(SendActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("roomId", 0));
        File file = new File(next.getStringExtra("path"));
        assertEquals("DrawSticker", file.getParentFile().getName());
        assertArrayEquals(pixels(DrawingActivityTest.picture(drawing.findViewById(R.id.surf_canvas))),
                pixels(BitmapFactory.decodeFile(file.getPath())));
        assertTrue(notifications().isEmpty());

        // Backdating the stored first-terminate time by a day and a second makes the next send due
        // for the reminder. Two sends still leave a single notification.
        drawing.getSharedPreferences("pref", 0).edit()
                .putLong("first_app_terminate_time_millis", System.currentTimeMillis() - DAY - 1000).commit();
        send();
        send();
        assertEquals(1, notifications().size());
        // The notification's content intent is an ACTION_VIEW of the app's own store page.
        Intent store = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=jp.telnotro.drawsticker.main", store.getDataString());
    }

    @Test
    public void sendStaysOnTheDrawingWhenThePictureCannotBeSaved() throws IOException {
        // a file where the DrawSticker folder goes, so the folder can't be made
        new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "DrawSticker")).close();
        drawing = Robolectric.buildActivity(DrawingActivity.class).setup().get();
        // With nowhere to save the picture, send starts no activity, so the user stays on the
        // drawing.
        assertNull(send());
    }

    private static String picture() throws IOException {
        // The three bytes are not a real image; SendActivity is checked only on what it does with
        // the path and the file length.
        File file = File.createTempFile("sticker", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file.getPath();
    }

    private static ActivityController<SendActivity> sendScreen(String path, int roomId) {
        Intent intent = new Intent().putExtra("path", path).putExtra("roomId", roomId);
        return Robolectric.buildActivity(SendActivity.class, intent).setup();
    }

    @Test
    public void okAddsTheImageToTheGalleryAndKeepsItWhileCloseAndBackDeleteIt() throws IOException {
        String path = picture();
        ActivityController<SendActivity> saved = sendScreen(path, 3);
        // Save before ok hands the image to the media provider. Ok then finishes the screen, and
        // the file is still there after destroy.
        saved.get().findViewById(R.id.iv_send_save).performClick();
        saved.get().findViewById(R.id.iv_send_ok).performClick();
        assertTrue(saved.get().isFinishing());
        saved.destroy();
        assertTrue(new File(path).exists());
        // Robolectric's media provider refuses _data as Android 10's does; the insert still reaches it
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(saved.get().getContentResolver()).getInsertStatements();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals(path, values.getAsString(MediaStore.Images.Media.DATA));
        // SIZE is the file length, 3 bytes here.
        assertEquals(3L, (long) values.getAsLong(MediaStore.Images.Media.SIZE));
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));

        path = picture();
        ActivityController<SendActivity> closed = sendScreen(path, 3);
        // Close and the back key each finish the screen, and the file is gone by the time the
        // screen is destroyed.
        closed.get().findViewById(R.id.iv_send_close).performClick();
        assertTrue(closed.get().isFinishing());
        closed.destroy();
        assertFalse(new File(path).exists());

        path = picture();
        ActivityController<SendActivity> back = sendScreen(path, 3);
        back.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(back.get().isFinishing());
        back.destroy();
        assertFalse(new File(path).exists());
    }

    /**
     * Registers a fake installed package with an icon. When an activity name is given, that
     * activity also gets the label and an ACTION_SEND filter for image/png in the default
     * category, so it answers queries for sharing a PNG.
     */
    private void install(String packageName, String label, String activity) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
        packages.setApplicationIcon(packageName, new ColorDrawable(0xFF0000FF));
        if (activity != null) {
            ComponentName component = new ComponentName(packageName, activity);
            packages.addActivityIfNotPresent(component).nonLocalizedLabel = label;
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                filter.addDataType("image/png");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                // The MIME type is a fixed literal, so reaching here means the test setup itself
                // is broken.
                throw new AssertionError(e);
            }
            packages.addIntentFilterForActivity(component, filter);
        }
    }

    @Test
    public void loungeGetsTheImageWithTheRoomOnceOrItsMarketPageOpens() throws IOException {
        // Without the lounge package installed, the button opens that package's market page and
        // leaves the screen open.
        SendActivity screen = sendScreen(picture(), 7).get();
        screen.findViewById(R.id.iv_send_lounge).performClick();
        Intent market = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=jp.telnotro.lounge"), market.getData());
        assertFalse(screen.isFinishing());

        // Once the package is installed, the tap sends the file URI and roomId 7 to its
        // AuthCheckActivity. A second tap still carries the roomId key but with a null value, so
        // the room goes out only once.
        install("jp.telnotro.lounge", "LOUNGE", null);
        String path = picture();
        screen = sendScreen(path, 7).get();
        screen.findViewById(R.id.iv_send_lounge).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertEquals("jp.telnotro.lounge.AuthCheckActivity", share.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(path)), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(7, share.getExtras().get("roomId"));

        screen.findViewById(R.id.iv_send_lounge).performClick();
        share = shadowOf(screen).getNextStartedActivity();
        assertTrue(share.hasExtra("roomId"));
        assertNull(share.getExtras().get("roomId"));
    }

    @Test
    public void otherListsImageTakersButThisAppAndListedNamesAndSendsToTheChosenOne() throws IOException {
        // Four image takers are installed but only two rows are offered, with Mail at row 1; the
        // takers labelled Sticker Maker and DrawSticker are left out.
        install("com.example.maker", "Sticker Maker", "com.example.maker.Share");
        install("com.example.self", "DrawSticker", "com.example.self.Share");
        install("com.example.chat", "Chat", "com.example.chat.Share");
        install("com.example.mail", "Mail", "com.example.mail.Share");
        String path = picture();
        SendActivity screen = sendScreen(path, 7).get();
        screen.findViewById(R.id.iv_send_other).performClick();
        idle();

        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, list.getAdapter().getCount());
        TextView mail = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("Mail", mail.getText().toString());
        assertNotNull(mail.getCompoundDrawables()[0]);
        // Clicking through the list itself runs the dialog's handler, which shares the file
        // directly with the Mail component.
        list.performItemClick(mail, 1, list.getAdapter().getItemId(1));

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Share"), share.getComponent());
        assertEquals(Uri.fromFile(new File(path)), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void homeButtonMakesDrawingAndSendScreensForgetTheRoom() throws IOException {
        // Broadcasting ACTION_CLOSE_SYSTEM_DIALOGS, as the system does on a home press, reaches
        // both screens. Afterwards the drawing passes roomId -1 to SendActivity, and the send
        // screen puts a null roomId into the lounge intent.
        drawing = Robolectric.buildActivity(DrawingActivity.class, new Intent().putExtra("roomId", 3)).setup().get();
        install("jp.telnotro.lounge", "LOUNGE", null);
        SendActivity screen = sendScreen(picture(), 7).get();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle();
        assertEquals(-1, send().getIntExtra("roomId", 0));
        screen.findViewById(R.id.iv_send_lounge).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity().getExtras().get("roomId"));
    }
}
