/*
 * Checks three GlobalUtil helpers on a 360×640 dp xhdpi screen with native graphics, so bitmaps
 * really encode and decode: scaling an icon to a TextView's line height, reading an image file
 * sampled down by its larger side, and reporting the screen size in pixels. png writes each test
 * image to a temp file and returns its path.
 */
package jp.telnotro.drawsticker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.telnotro.drawsticker.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * xhdpi doubles dp to pixels, so the screen is 720 × 1280 px.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GlobalUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void getDrawableScalesToTheLineHeightOrGivesNullForAMissingAsset() {
        TextView textView = new TextView(context);
        textView.setTextSize(30);
        Drawable icon = GlobalUtil.getDrawable(context, textView, R.drawable.send);
        int lineHeight = textView.getLineHeight();
        // The height matches the line height, and the width is scaled by the same ratio, truncated
        // to an int, so the icon keeps its aspect ratio.
        assertEquals(lineHeight, icon.getBounds().height());
        assertEquals((int) (icon.getIntrinsicWidth() * ((float) lineHeight / icon.getIntrinsicHeight())),
                icon.getBounds().width());
        // The overload that takes an asset name returns null for a file that does not exist.
        assertNull(GlobalUtil.getDrawable(context, textView, "no_such_icon.png"));
    }

    private static String png(int width, int height) throws IOException {
        File file = File.createTempFile("scaled", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a blank PNG of the exact size; for PNG the quality value of 100 has no
            // effect.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void readScaledBitmapSamplesDownByTheLargerSide() throws IOException {
        // 1920 / 640 + 1 = 4 beats 100 / 960 + 1 = 1
        Bitmap wide = GlobalUtil.readScaledBitmap(png(1920, 100));
        assertEquals(480, wide.getWidth());
        assertEquals(25, wide.getHeight());
        // 639 / 640 + 1 = 1 and 959 / 960 + 1 = 1, so an image just under 640 × 960 is read at
        // full size.
        Bitmap small = GlobalUtil.readScaledBitmap(png(639, 959));
        assertEquals(639, small.getWidth());
        assertEquals(959, small.getHeight());
    }

    @Test
    public void getDisplaySizeGivesTheScreenInPixels() {
        // Matches the 720 × 1280 pixels given by the qualifiers.
        Point size = GlobalUtil.getDisplaySize(context);
        assertEquals(720, size.x);
        assertEquals(1280, size.y);
    }
}
