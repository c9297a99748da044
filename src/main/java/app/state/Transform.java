/*
 * Position, rotation and scale as three Vector3 objects. With no constructor of its own, a new
 * instance is zero only because each Vector3 constructor calls reset().
 */
package app.state;

public class Transform {

    public Vector3 position = new Vector3();
    public Vector3 rotation = new Vector3();
    public Vector3 scale = new Vector3();

    public void reset() {
        position.reset();
        rotation.reset();
        scale.reset();
    }

    public void copyFrom(Transform o) {
        position.copyFrom(o.position);
        rotation.copyFrom(o.rotation);
        scale.copyFrom(o.scale);
    }
}
