/*
 * Mutable integer x/y pair that reset puts back to zero and copyFrom overwrites in place.
 */
package app.state;

public class Coords {
    public int x;
    public int y;

    public Coords() {
        reset();
    }

    public void reset() {
        x = 0;
        y = 0;
    }

    public void copyFrom(Coords other) {
        x = other.x;
        y = other.y;
    }
}
