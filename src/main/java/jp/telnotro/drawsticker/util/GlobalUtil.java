/*
 * Static helpers for sizing images and reading the screen size. Two overloads load an icon, from a
 * resource id or from an asset file, and bound it to a TextView's line height. One decodes an
 * image file downsampled toward about 640x960. One reads the display size once and caches it in a
 * shared static field.
 */
package jp.telnotro.drawsticker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * 共通ユーティリティクラス
 *
 */
public class GlobalUtil {
    public static void myLog(String TAG, String msg) {

    }

    /**
     * Null until the first getDisplaySize call fills it, and from then on every caller gets this
     * same Point instance.
     */
    public static Point gDisplaySize = null;

    public static void loadDecoResources(Context context) {
    }

    public static Drawable getDrawable(Context c, TextView tv, int resId) {
        Drawable icon = c.getResources().getDrawable(resId);
        // Keeps the aspect ratio and matches the line height: a line height of 40 and a 30x60 icon
        // give a factor of 0.667 and bounds 0,0,20,40.
        float factor = (float) tv.getLineHeight() / (float) icon.getIntrinsicHeight();
        icon.setBounds(0, 0, (int) (icon.getIntrinsicWidth() * factor), tv.getLineHeight());
        return icon;
    }


    public static Drawable getDrawable(Context c, TextView tv, String filename) {
        Drawable icon = null;
        try {
            InputStream stream = c.getAssets().open(filename);
            icon = Drawable.createFromStream(stream, null);
            stream.close();
            // 行の高さに合わせて縦横比を保ったまま拡大縮小する
            float factor = (float) tv.getLineHeight() / (float) icon.getIntrinsicHeight();
            icon.setBounds(0, 0, (int) (icon.getIntrinsicWidth() * factor), tv.getLineHeight());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Still null here if the asset could not be opened.
        return icon;
    }

    public static Bitmap readScaledBitmap(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode reads only the dimensions, so the sample size can be chosen before any
        // pixels are loaded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        int w = options.outWidth;
        int h = options.outHeight;
        // The +1 keeps each divisor at least 1: a 1280x1920 image gives 3 and 3, so scale 3, while
        // a 500x700 image gives 1 and 1.
        int wScale = w / 640 + 1;
        int hScale = h / 960 + 1;
        int scale = Math.max(wScale, hScale);

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(imagePath, options);

    }


    /**
     * ディスプレイサイズをx, yで返す
     */
    public static Point getDisplaySize(Context c) {
        // Once the size is cached, later calls skip the window service and ignore the context they
        // are given.
        if (gDisplaySize == null) {
            WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            gDisplaySize = new Point();
            gDisplaySize.x = disp.getWidth();
            gDisplaySize.y = disp.getHeight();
        }
        return gDisplaySize;
    }
}
