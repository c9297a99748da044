/*
 * Seven layout values in which left, top and right are ints but bottom is a Vector3; reset() and
 * copyFrom() handle bottom through its own methods and every other field by plain assignment.
 */
package app.state;

public class Rect {

    public int left;
    public int top;
    public int right;
    public Vector3 bottom = new Vector3();
    public int padding;
    public int margin;
    public int scale;

    public Rect() { reset(); }

    public void reset() {
        left = 0;
        top = 0;
        right = 0;
        bottom.reset();
        padding = 0;
        margin = 0;
        scale = 0;
    }

    public void copyFrom(Rect o) {
        left = o.left;
        top = o.top;
        right = o.right;
        bottom.copyFrom(o.bottom);
        padding = o.padding;
        margin = o.margin;
        scale = o.scale;
    }
}
