/*
 * Twelve int settings covering size, depth, color channels, offsets, flags, mask and kind, all set
 * to zero by the constructor through reset().
 */
package app.state;

public class Settings {

    public int width;
    public int height;
    public int depth;
    public int red;
    public int green;
    public int blue;
    public int alpha;
    public int offsetX;
    public int offsetY;
    public int flags;
    public int mask;
    public int kind;

    public Settings() { reset(); }

    public void reset() {
        width = 0;
        height = 0;
        depth = 0;
        red = 0;
        green = 0;
        blue = 0;
        alpha = 0;
        offsetX = 0;
        offsetY = 0;
        flags = 0;
        mask = 0;
        kind = 0;
    }

    /**
     * Assigns all twelve fields from o in declaration order; a field added to the class must also
     * be added here and in reset(), or copies and resets will skip it.
     */
    public void copyFrom(Settings o) {
        width = o.width;
        height = o.height;
        depth = o.depth;
        red = o.red;
        green = o.green;
        blue = o.blue;
        alpha = o.alpha;
        offsetX = o.offsetX;
        offsetY = o.offsetY;
        flags = o.flags;
        mask = o.mask;
        kind = o.kind;
    }
}
