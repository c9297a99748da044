/*
 * A zone, a layer and an offset vector; copyFrom() copies the offset's three values into this
 * object's own Vector3 instead of sharing the source's.
 */
package app.state;

public class Placement {

    public int zone;
    public int layer;
    public Vector3 offset = new Vector3();

    public Placement() { reset(); }

    public void reset() {
        zone = 0;
        layer = 0;
        offset.reset();
    }

    public void copyFrom(Placement other) {
        this.zone = other.zone;
        this.layer = other.layer;
        this.offset.copyFrom(other.offset);
    }
}
