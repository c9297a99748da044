/*
 * Sprite data: velocity as a Vector3, body as a Coords, and int frame and layer. copyFrom() copies
 * nested contents, so two sprites never share a velocity or body object through it.
 */
package app.state;

public class Sprite {

    public Vector3 velocity = new Vector3();
    public Coords body = new Coords();
    public int frame;
    public int layer;

    public Sprite() { reset(); }

    public void reset() {
        velocity.reset();
        body.reset();
        frame = 0;
        layer = 0;
    }

    public void copyFrom(Sprite other) {
        this.velocity.copyFrom(other.velocity);
        this.body.copyFrom(other.body);
        this.frame = other.frame;
        this.layer = other.layer;
    }
}
