/*
 * Draws a freehand stroke on a Canvas as a chain of cubic Bezier curves. put collects control
 * points, skipping ones too close to the last. Each time a fourth point arrives, put draws the
 * curve as 25 straight segments and keeps the join point so the next curve continues smoothly.
 * clear flushes two or three leftover points as a line or a quadratic curve. A hue value is saved
 * across strokes by clear and restored when a new stroke starts.
 */
package jp.telnotro.drawsticker.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class DrawingBezier {

    private final float TOLERANCE = 4f;
    private final int STEP_COUNT = 25;
    private final int DEGREE = 3;
    private final float ADDITION = 0.04f;

    private float srcHue, hue;

    private Point[] points;
    private float[] tValues;
    private int size;

    private Canvas canvas;

    private Paint mPaint;

    public DrawingBezier(Paint paint, Canvas canvas) {

        points = new Point[DEGREE + 1];

        // Holds 26 sample positions 0, 0.04, ... up to about 1, built by repeated float addition.
        tValues = new float[STEP_COUNT + 1];

        float pt = 0f;
        for (int i = 0; i <= STEP_COUNT; i++) {
            tValues[i] = pt;
            pt += ADDITION;
        }

        size = 0;

        mPaint = paint;

        srcHue = hue = 0f;

        this.canvas = canvas;

        init();
    }

    /**
     * Flushes leftover points: two points become a line, three become a quadratic curve, and a
     * full set of four was already drawn by put. The hue is kept so the next stroke can
     * resume from it.
     */
    public void clear() {

        if (size == DEGREE - 1) {
            //描画

            canvas.drawLine(points[0].x, points[0].y, points[1].x, points[1].y, mPaint);
        }

        if (size == DEGREE) {
            // ベジェ曲線描画
            Point[] path = new Point[STEP_COUNT + 1];
            for (int i = 0; i <= STEP_COUNT; i++) {
                path[i] = new Point(
                        calc2(tValues[i], points[0].x, points[1].x, points[2].x),
                        calc2(tValues[i], points[0].y, points[1].y, points[2].y)
                );
            }

            for (int i = 0; i <= STEP_COUNT-1; i++) {
                canvas.drawLine(path[i].x, path[i].y, path[i+1].x, path[i+1].y, mPaint);
            }
        }

        size = 0;
        srcHue = hue;
        hue = 0f;
    }

    public void init() {
        clear();
        canvas.drawColor(Color.WHITE);
    }

    public Bitmap init(Bitmap bmp, int col) {
        clear();
        // The leftover stroke is drawn onto the canvas, not the bitmap, which is then filled with
        // col and returned as the same object.
        bmp.eraseColor(col);

        return bmp;
    }

    public void put(float x, float y) {
        Point add = new Point(x, y);

        if (size > 0) {
            final Point prev = points[size - 1];

            // ポイントの間隔が狭すぎる場合は追加しない
            if (Math.abs(prev.x - add.x) < TOLERANCE && Math.abs(prev.y - add.y) < TOLERANCE) {
                return;
            }

            // ４つ分の頂点が揃ったので描画
            if (size % DEGREE == 0) {
                // With three points held, the midpoint of the last point and the new one becomes
                // the fourth control point. For A, B, C then D, the curve A-B-C-mid(C,D) is drawn
                // and the buffer restarts as mid(C,D), D, so consecutive curves meet at that
                // midpoint.
                Point m = new Point((add.x + prev.x)/2, (add.y + prev.y)/2);
                points[size++] = m;

                // ベジェ曲線描画
                Point[] path = new Point[STEP_COUNT + 1];
                for (int i = 0; i <= STEP_COUNT; i++) {
                    path[i] = new Point(
                            calc3(tValues[i], points[0].x, points[1].x, points[2].x, points[3].x),
                            calc3(tValues[i], points[0].y, points[1].y, points[2].y, points[3].y)
                    );
                }

                for (int i = 0; i <= STEP_COUNT-1; i++) {
                    canvas.drawLine(path[i].x, path[i].y, path[i+1].x, path[i+1].y, mPaint);
                }

                size = 0;
                points[size++] = m;
            }
        }
        else {
            hue = srcHue;
        }
        points[size++] = add;

        if (size == 1) {

            // A single point is drawn as a dot so a tap still leaves a mark.
            canvas.drawPoint(points[0].x, points[0].y, mPaint);
        }
    }

    /**
     * Cubic Bezier in Bernstein form; at t = 0.5 it gives (p1 + 3p2 + 3p3 + p4) / 8.
     */
    private float calc3(float t, float p1, float p2, float p3, float p4) {
        return (1f - t) * (1f - t) * (1f - t) * p1
                + 3f * (1f - t) * (1f - t) * t * p2
                + 3f * (1f - t) * t * t * p3
                + t * t * t * p4;
    }

    /**
     * Quadratic form; at t = 0.5 it gives (p1 + 2p2 + p3) / 4.
     */
    private float calc2(float t, float p1, float p2, float p3) {
        return (1f - t) * (1f - t) * p1
                + 2f * (1f - t) * t * p2
                + t * t * p3;
    }

    private void updateRainbow() {
        // Sets the paint to the current hue at full saturation and value, then steps the hue by
        // one degree, wrapping at 360 back to 0.
        float[] hsv = {hue, 1.0f, 1.0f};
        int color = Color.HSVToColor(hsv);

        mPaint.setColor(color);

        hue++;
        if (hue >= 360) {
            hue = 0;
        }
    }

    public void setPaint(Paint pnt) {
        mPaint = pnt;
    }
}
