/*
 * Camera fields are a mode, a width and height, and two Vector3 objects created once per instance.
 * reset() and copyFrom() change those vectors in place rather than replacing them, so outside
 * references to position or velocity stay attached.
 */
package app.state;

public class Camera {

    public int mode;
    public Vector3 position = new Vector3();
    public Vector3 velocity = new Vector3();
    public int width;
    public int height;

    public Camera() { reset(); }

    public void reset() {
        mode = 0;
        position.reset();
        velocity.reset();
        width = 0;
        height = 0;
    }

    public void copyFrom(Camera o) {
        mode = o.mode;
        position.copyFrom(o.position);
        velocity.copyFrom(o.velocity);
        width = o.width;
        height = o.height;
    }
}
