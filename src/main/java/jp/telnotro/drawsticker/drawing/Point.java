package jp.telnotro.drawsticker.drawing;

/**
 * A point on the canvas, as DrawingBezier collects them.
 */
public class Point {

    /**
     * The fields are public and mutable, so anyone holding this Point sees later changes.
     */
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
