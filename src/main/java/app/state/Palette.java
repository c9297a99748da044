/*
 * Four int color settings plus a fixed 12-entry colors array, zeroed by reset() and copied by
 * copyFrom().
 */
package app.state;

public class Palette {

    public int blend;
    public int alpha;
    public int tint;
    public int shade;
    public int[] colors = new int[12];

    public Palette() { reset(); }

    public void reset() {
        alpha = 0;
        blend = 0;
        tint = 0;
        shade = 0;
        for (int i = 0; i < 12; i++) {
            colors[i] = 0;
        }
    }

    /**
     * Copies exactly 12 colors by index into this object's own array, so other.colors needs at
     * least 12 entries and the two arrays stay separate.
     */
    public void copyFrom(Palette other) {
        this.alpha = other.alpha;
        this.blend = other.blend;
        this.tint = other.tint;
        this.shade = other.shade;
        for (int i = 0; i < 12; i++) {
            this.colors[i] = other.colors[i];
        }
    }
}
