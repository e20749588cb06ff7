/*
 * Holds the pen state for a drawing surface, a Paint with stroke width and color, and turns touch
 * start, move and end calls into curve points fed to a DrawingBezier. setCanvas must run before
 * any touch or clear call, since it creates the bezier. The bezier draws with this object's own
 * Paint, so later color and size changes reach the drawn strokes.
 */
package jp.telnotro.drawsticker.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class Drawing {

    private final String TAG = "Drawing";

    private DrawingBezier bezier;

    private Canvas canvas;

    static final private boolean USE_BEZIER = true;
    /**
     * Shared by every instance; until setSize runs, width is 0, so stroke widths come out as 0.
     */
    static private int width, height;


    static final private int INIT_COLOR_INDEX = 1;
    static final private int[][] RGB = {
            {0, 0, 0},
            {1, 0, 0},
            {254, 255, 255},
            {248, 87, 171},
            {50, 177, 250},
            {4, 190, 132},
            {255, 255, 0},
            {98, 36, 30}
    };

    private Paint paint;

    /**
     * Starts far off-screen so a first touch_move restarts the curve unless it begins exactly at
     * 10000.
     */
    private float prevX = 10000, prevY = 10000;

    static final private int INIT_SIZE_INDEX = 10;
    private int sizeIndex;
    private int colorIndex;
    private boolean sizeInitialized;

    public Drawing(int colorIndex, int sizeIndex) {
        rainbowCounter = 0;
        paint = new Paint();
        paint.setDither(true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.BEVEL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        this.setSizeIndex(sizeIndex);
        this.setColorIndex(colorIndex);
        sizeInitialized = false;
    }
    public Drawing() {
        this(INIT_COLOR_INDEX, INIT_SIZE_INDEX);
    }

    public void setCanvas(Canvas canvas) {
        if (USE_BEZIER) {
            bezier = new DrawingBezier(paint, canvas);
        }
    }

    public void setSizeIndex(int index) {
        // Width is a thousandth of the view width per step, in integer math: width 1080 and index
        // 10 give 10800/1000 = 10.
        paint.setStrokeWidth(width * index / 1000);
        this.sizeIndex = index;
    }

    public void setColorIndex(int index) {
        int color;
        // In rainbow mode the index is a hue step from 0 to 255 and is not clamped: 255 gives hue
        // 359, and 128 gives about 180.
        if(isRainbow) {
            color = Color.HSVToColor(new float[]{(float)359 * index / 255, 0.5f, 1f});
        } else {
            // Out-of-range indexes fall back to the last table entry, so 9 becomes 7.
            if (index<0 || index>RGB.length - 1) {
                index = RGB.length -1;
            }
            color = Color.rgb(RGB[index][0], RGB[index][1], RGB[index][2]);
        }
        paint.setColor(color);
        this.colorIndex = index;
    }

    /*タッチ開始*/
    public void touch_start(float x, float y) {
        if (USE_BEZIER) {
            bezier.put(x, y);
        }
    }

    /*タッチ移動*/
    public void touch_move(float x2, float y2, float x3, float y3) {

        // When this segment does not begin where the last one ended, flush the pending curve and
        // start fresh at (x2, y2).
        if (prevX != x2 || prevY != y2) {
            if (USE_BEZIER) {
                bezier.clear();
                bezier.put(x2, y2);
            }
        }

        if (USE_BEZIER) {
            bezier.put(x3, y3);
        }

        prevX = x3;
        prevY = y3;
    }
    /*タッチ終了*/
    public void touch_end(float x2, float y2, float x3, float y3) {

        if (USE_BEZIER) {
            // The last point is added, then clear draws whatever the bezier still holds.
            bezier.put(x3, y3);
            bezier.clear();
        }

    }

    public boolean isRainbow;
    private long rainbowOldTime, rainbowNewTime;
    public int rainbowCounter = 0;
    public void initRainbow() {
    }
    public void updateRainbow() {
        // Counts 0 to 255 inclusive, then wraps back to 0, so the hue runs from 0 to 359.
        if(rainbowCounter < 255) {
            rainbowCounter++;
        } else {
            rainbowCounter = 0;
        }
        setColorIndex(rainbowCounter);
    }

    public void clear() { bezier.init(); }

    public Bitmap clear(Bitmap bmp, int col) {
        return bezier.init(bmp, col);
    }

    public int getColor() {
        return paint.getColor();
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public int getSizeIndex() {
        return sizeIndex;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        // Only the first call re-applies the size index against the new width; later calls change
        // width but keep the current stroke.
        if (!sizeInitialized) {
            setSizeIndex(sizeIndex);
            sizeInitialized = true;
        }
    }

}
