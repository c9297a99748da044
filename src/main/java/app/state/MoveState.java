/*
 * Motion record of velocity, acceleration and three integer deltas. reset zeroes it and copyFrom
 * overwrites it field by field from another instance, without replacing the nested vectors.
 */
package app.state;

public class MoveState {
    public Vector3 velocity = new Vector3();
    public int dx;
    public int dy;
    public int dz;
    public Vector3 acceleration = new Vector3();

    public MoveState() {
        reset();
    }

    public void reset() {
        velocity.reset();
        dx = 0;
        dy = 0;
        dz = 0;
        acceleration.reset();
    }

    public void copyFrom(MoveState other) {
        velocity.copyFrom(other.velocity);
        dx = other.dx;
        dy = other.dy;
        dz = other.dz;
        acceleration.copyFrom(other.acceleration);
    }
}
