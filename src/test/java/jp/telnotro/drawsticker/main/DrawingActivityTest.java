/*
 * Drives DrawingActivity through its widgets under Robolectric. Buttons are clicked and strokes
 * are fed to the canvas view as touch events. Results are checked by rendering the canvas into a
 * bitmap and reading pixels, or by reading which drawable resource each button shows. Every test
 * starts from a fresh activity opened with roomId 3 and an idled main looper, so rainbow mode and
 * the first frame are in place. The static idle, stroke and picture helpers are shared with
 * SendActivityTest.
 */
package jp.telnotro.drawsticker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import java.time.Duration;

import jp.telnotro.drawsticker.custom_view.ButtonFrameLayout;
import jp.telnotro.drawsticker.custom_view.DarkenImageButton;
import jp.telnotro.drawsticker.drawing.Drawing;
import jp.telnotro.drawsticker.drawing.DrawingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawingActivityTest {

    /**
     * The paint colour the black button sets; tests compare drawn pixels against this exact value
     * within the near tolerance.
     */
    private static final int BLACK = Color.rgb(1, 0, 0);
    /**
     * These four arrays run in parallel by button index, and index 0 is the rainbow button. RGB[0]
     * is 0, and the colour loop starts at 1, so it is never compared.
     */
    private static final int[] COLOR_IDS = {R.id.color_00, R.id.color_01, R.id.color_02, R.id.color_03,
            R.id.color_04, R.id.color_05, R.id.color_06, R.id.color_07};
    private static final int[] COLOR_IMAGES = {R.drawable.rainbow, R.drawable.black, R.drawable.white,
            R.drawable.pink, R.drawable.blue, R.drawable.green, R.drawable.yellow, R.drawable.brown};
    private static final int[] COLOR_ACTIVE_IMAGES = {R.drawable.rainbow_active, R.drawable.black_active,
            R.drawable.white_active, R.drawable.pink_active, R.drawable.blue_active, R.drawable.green_active,
            R.drawable.yellow_active, R.drawable.brown_active};
    private static final int[] RGB = {0, BLACK, Color.rgb(254, 255, 255), Color.rgb(248, 87, 171),
            Color.rgb(50, 177, 250), Color.rgb(4, 190, 132), Color.rgb(255, 255, 0), Color.rgb(98, 36, 30)};

    private DrawingActivity activity;
    private DrawingView canvas;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(DrawingActivity.class, new Intent().putExtra("roomId", 3)).setup().get();
        idle();
        canvas = activity.findViewById(R.id.surf_canvas);
    }

    /**
     * Runs everything due on the main looper within the next second, such as posted redraws and
     * smooth scrolls. Every action helper calls it, so assertions see the settled state.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A horizontal stroke at y from x0 to x1: DOWN, a MOVE every 20 px, UP. x0 == x1 is a tap. */
    private void stroke(float x0, float x1, float y) {
        stroke(canvas, x0, x1, y);
    }

    /**
     * Events go straight to the view, so coordinates are view-local, and all events share one
     * timestamp. With x0 100 and x1 600, the MOVEs fall at 120, 140 and so on up to 580, followed
     * by UP at 600: 26 events in all.
     */
    static void stroke(View canvas, float x0, float x1, float y) {
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (float x = x0 + 20; x < x1; x += 20) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y, 0));
        idle();
    }

    private Bitmap picture() {
        return picture(canvas);
    }

    static Bitmap picture(View canvas) {
        // Renders the view afresh at its laid-out size, so the bitmap shows the view's current
        // drawing state rather than whatever was last shown on screen.
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The frame image's top-left pixel is taken as that frame's background colour. Sampled canvas
     * points away from strokes are compared with this one value.
     */
    private int frameColor(int resId) {
        return BitmapFactory.decodeResource(activity.getResources(), resId).getPixel(0, 0);
    }

    /** The strip's smooth scroll moves on when its row is drawn, as on screen. */
    private int stripScroll() {
        View strip = activity.findViewById(R.id.hsv_frame_set);
        View row = (View) strip.getParent();
        // The bitmap is discarded; only the side effect of drawing the row is wanted.
        row.draw(new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888)));
        return strip.getScrollX();
    }

    /** Strokes are dithered, so a drawn pixel is within a step or two of the paint's colour. */
    private static boolean near(int expected, int actual) {
        // Each of red, green and blue may differ by at most 2, and alpha is ignored.
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 2
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 2
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 2;
    }

    private static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected), near(expected, actual));
    }

    private int image(int id) {
        // Reads back the resource id the ImageView's drawable was created from, so button states
        // are checked as resource ids rather than pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void strokeAndTapDrawInTheChosenColour() {
        // The canvas is 720 px wide (360 dp at xhdpi). It is sampled at (350, 200) on the stroke,
        // at (360, 500) on the tap, and at (350, 300), which no stroke reaches and so must show
        // the first frame's background exactly.
        tap(R.id.color_01);
        stroke(100, 600, 200);
        stroke(360, 360, 500);
        Bitmap picture = picture();
        assertNear(BLACK, picture.getPixel(350, 200));
        assertNear(BLACK, picture.getPixel(360, 500));
        assertEquals(frameColor(R.drawable.bg_01_2x), picture.getPixel(350, 300));
    }

    @Test
    public void rainbowHueMovesAlongTheStroke() {
        // No colour is tapped, so the stroke is drawn in rainbow mode. Pixels near its two ends
        // must both be painted and must differ from each other.
        stroke(100, 600, 300);
        Bitmap picture = picture();
        int background = frameColor(R.drawable.bg_01_2x);
        assertNotEquals(background, picture.getPixel(110, 300));
        assertNotEquals(background, picture.getPixel(590, 300));
        assertNotEquals(picture.getPixel(110, 300), picture.getPixel(590, 300));
    }

    @Test
    public void colourPickerSetsColourAndMarksOnlyTheTappedButton() {
        // Going back through the rainbow button before each colour checks that every colour button
        // turns rainbow mode off. It also checks that only the tapped button shows its active
        // image while all the others show their plain one.
        for (int i = 1; i < COLOR_IDS.length; i++) {
            tap(R.id.color_00);
            assertTrue(canvas.myDrawing.isRainbow);
            tap(COLOR_IDS[i]);
            assertFalse(canvas.myDrawing.isRainbow);
            assertEquals(RGB[i], canvas.myDrawing.getColor());
            for (int j = 0; j < COLOR_IDS.length; j++) {
                assertEquals(j == i ? COLOR_ACTIVE_IMAGES[j] : COLOR_IMAGES[j], image(COLOR_IDS[j]));
            }
        }
        stroke(100, 600, 200);
        // The loop ends with brown at index 7 chosen, so the stroke is checked against RGB[7].
        assertNear(RGB[7], picture().getPixel(350, 200));
    }

    @Test
    public void outOfRangeColourFallsBackToBrownAndRainbowHueWraps() {
        // Works on the Drawing model directly, without the buttons.
        Drawing drawing = canvas.myDrawing;
        drawing.isRainbow = false;
        // Index 8 lies past the eight colours, and getColor then gives brown, the last entry.
        drawing.setColorIndex(8);
        assertEquals(RGB[7], drawing.getColor());
        // One rainbow step from 255 leaves the counter at 0, and the next step leaves colour index
        // 1.
        drawing.rainbowCounter = 255;
        drawing.isRainbow = true;
        drawing.updateRainbow();
        assertEquals(0, drawing.rainbowCounter);
        drawing.updateRainbow();
        assertEquals(1, drawing.getColorIndex());
    }

    @Test
    public void linePickerSetsSizeAndStrokeWidthFollowsIt() {
        tap(R.id.color_01);
        tap(R.id.ibt_line_change02);
        assertEquals(25, canvas.myDrawing.getSizeIndex());
        assertEquals(R.drawable.ms_line_thick_on, image(R.id.ibt_line_change02));
        assertEquals(R.drawable.line_thin, image(R.id.ibt_line_change01));
        stroke(100, 600, 200);
        tap(R.id.ibt_line_change01);
        assertEquals(10, canvas.myDrawing.getSizeIndex());
        assertEquals(R.drawable.ms_line_thin_on, image(R.id.ibt_line_change01));
        assertEquals(R.drawable.line_thick, image(R.id.ibt_line_change02));
        stroke(100, 600, 400);
        // 720 px wide canvas: thick is 720 * 25 / 1000 = 18 px, thin 7 px
        Bitmap picture = picture();
        // The thick stroke at y 200 reaches about 9 px either side, so y 206 is inside it. The
        // thin stroke at y 400 reaches about 3.5 px, so y 406 falls outside and y 402 inside.
        assertNear(BLACK, picture.getPixel(350, 206));
        assertFalse(near(BLACK, picture.getPixel(350, 406)));
        assertNear(BLACK, picture.getPixel(350, 402));
    }

    @Test
    public void framesChangeTheBackgroundKeepStrokesAndStopAtTheEnds() {
        // Changing the frame must swap only the background; the black stroke at y 200 stays.
        tap(R.id.color_01);
        stroke(100, 600, 200);
        tap(R.id.frame_03);
        Bitmap picture = picture();
        assertEquals(frameColor(R.drawable.bg_03_2x), picture.getPixel(350, 300));
        assertNear(BLACK, picture.getPixel(350, 200));
        assertEquals(R.drawable.bg_frame_03_check, image(R.id.frame_03));
        assertEquals(R.drawable.bg_frame_01, image(R.id.frame_01));

        // Choosing frame 15 scrolls the strip away from 0. frame_right then leaves 15 chosen,
        // which marks it as the last frame, while frame_left steps back to 14.
        tap(R.id.frame_15);
        assertTrue(stripScroll() > 0);
        tap(R.id.frame_right);
        assertEquals(R.drawable.bg_frame_15_check, image(R.id.frame_15));
        assertEquals(frameColor(R.drawable.bg_15_2x), picture().getPixel(350, 300));
        tap(R.id.frame_left);
        assertEquals(R.drawable.bg_frame_14_check, image(R.id.frame_14));
        assertEquals(R.drawable.bg_frame_15, image(R.id.frame_15));

        // Frame 01 scrolls the strip back to 0. frame_left then stays on 01, which marks it as the
        // first frame, and frame_right moves on to 02.
        tap(R.id.frame_01);
        assertEquals(0, stripScroll());
        tap(R.id.frame_left);
        assertEquals(R.drawable.bg_frame_01_check, image(R.id.frame_01));
        picture = picture();
        assertEquals(frameColor(R.drawable.bg_01_2x), picture.getPixel(350, 300));
        assertNear(BLACK, picture.getPixel(350, 200));
        tap(R.id.frame_right);
        assertEquals(R.drawable.bg_frame_02_check, image(R.id.frame_02));
    }

    @Test
    public void undoAndRedoStepThroughStrokesAndGreyOutAtTheEnds() {
        // On a fresh drawing both history buttons show their grey images, and one stroke makes
        // undo available.
        assertEquals(R.drawable.undo_gray, image(R.id.bt_undo_on_header));
        assertEquals(R.drawable.do_gray, image(R.id.bt_do_on_header));
        tap(R.id.color_01);
        stroke(100, 600, 200);
        assertEquals(R.drawable.undo, image(R.id.bt_undo_on_header));

        // One undo takes the only stroke off and makes redo available. Redo puts the stroke back
        // and greys redo again.
        tap(R.id.bt_undo_on_header);
        assertEquals(frameColor(R.drawable.bg_01_2x), picture().getPixel(350, 200));
        assertEquals(R.drawable.undo_gray, image(R.id.bt_undo_on_header));
        assertEquals(R.drawable.do_, image(R.id.bt_do_on_header));

        tap(R.id.bt_do_on_header);
        assertNear(BLACK, picture().getPixel(350, 200));
        assertEquals(R.drawable.undo, image(R.id.bt_undo_on_header));
        assertEquals(R.drawable.do_gray, image(R.id.bt_do_on_header));
    }

    @Test
    public void undoKeepsTenStatesAndStopsOnTheOldest() {
        // Twelve strokes at y 50, 110 and so on up to 710 give thirteen states. With ten kept, the
        // oldest is the state after stroke 3, so twelve undos stop there. Strokes 1 to 3 stay on
        // the canvas and undo turns grey.
        tap(R.id.color_01);
        for (int i = 0; i < 12; i++) {
            stroke(100, 600, 50 + 60 * i);
        }
        for (int i = 0; i < 12; i++) {
            tap(R.id.bt_undo_on_header);
        }
        Bitmap picture = picture();
        for (int i = 0; i < 12; i++) {
            assertEquals("stroke " + (i + 1), i < 3, near(BLACK, picture.getPixel(350, 50 + 60 * i)));
        }
        assertEquals(R.drawable.undo_gray, image(R.id.bt_undo_on_header));
    }

    @Test
    public void trashAndMenuAllClearTakeStrokesOffKeepTheFrameAndRestartHistory() {
        // Trash removes strokes but keeps frame 04, and it restarts history: both buttons turn
        // grey and a later undo changes nothing.
        tap(R.id.color_01);
        tap(R.id.frame_04);
        stroke(100, 600, 200);
        tap(R.id.bt_trash_on_header);
        int background = frameColor(R.drawable.bg_04_2x);
        assertEquals(background, picture().getPixel(350, 200));
        assertEquals(R.drawable.undo_gray, image(R.id.bt_undo_on_header));
        assertEquals(R.drawable.do_gray, image(R.id.bt_do_on_header));
        tap(R.id.bt_undo_on_header);
        assertEquals(background, picture().getPixel(350, 200));

        // The options menu is built on a RoboMenu to find item 11, titled All clear. Clicking that
        // item must clear a new stroke in the same way as trash.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("All clear", menu.findItem(11).getTitle().toString());
        stroke(100, 600, 300);
        assertNear(BLACK, picture().getPixel(350, 300));
        assertTrue(shadowOf(activity).clickMenuItem(11));
        idle();
        assertEquals(background, picture().getPixel(350, 300));
    }

    /**
     * Counts receivers of the activity's home-button type registered anywhere in the application.
     */
    private static long homeButtonReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(registered -> registered.broadcastReceiver instanceof DrawingActivity.DrawHomeButtonReceive).count();
    }

    @Test
    public void closingTheScreenUnregistersItsHomeButtonReceiver() {
        // The activity from setUp already holds one receiver, so a second instance makes two, and
        // destroying the second must bring the count back to one.
        ActivityController<DrawingActivity> second = Robolectric.buildActivity(DrawingActivity.class).setup();
        assertEquals(2, homeButtonReceivers());
        second.pause().stop().destroy();
        assertEquals(1, homeButtonReceivers());
    }

    @Test
    public void bannerSitsInTheAdContainerWithReceivedAds() {
        // The container's first child comes from the layout. onReceivedAd must add the given view
        // right after it, at index 1.
        LinearLayout container = activity.findViewById(R.id.ll_ad);
        assertTrue(container.getChildAt(0) instanceof AdView);
        View banner = new View(activity);
        activity.onReceivedAd(banner);
        assertSame(banner, container.getChildAt(1));
    }

    @Test
    public void buttonsDarkenWhilePressedOrDisabled() {
        // A DOWN darkens the button through a colour filter. A MOVE far outside (x 5000) clears
        // the filter, and so does a full press. Disabling darkens the button and makes it refuse
        // touches; enabling clears the filter again.
        DarkenImageButton undo = activity.findViewById(R.id.bt_undo_on_header);
        long t = SystemClock.uptimeMillis();
        undo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertNotNull(undo.getColorFilter());
        undo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5000, 10, 0));
        assertNull(undo.getColorFilter());
        undo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        undo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        assertNull(undo.getColorFilter());
        undo.setEnabled(false);
        assertNotNull(undo.getColorFilter());
        assertFalse(undo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        undo.setEnabled(true);
        assertNull(undo.getColorFilter());
    }

    @Test
    public void sendButtonShowsItsLabelAndPassesClicksToTheActivity() {
        // setText writes to the layout's second child. A click on the inner button reaches the
        // activity, which starts SendActivity.
        ButtonFrameLayout send = activity.findViewById(R.id.bt_drawing_send);
        send.setText("Go");
        assertEquals("Go", ((TextView) send.getChildAt(1)).getText().toString());
        send.getButton().performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), next.getComponent().getClassName());
    }
}
