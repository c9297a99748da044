package app.state;

/**
 * Anchor pairs a 3D coordinate with two integer labels.
 */
public class Anchor {

  /**
   * position is created once and is then updated in place, never reassigned.
   */
  public Vector3 position = new Vector3();
  public int slot;
  public int mark;

  public Anchor() {
    reset();
  }

  public void reset() {
    position.reset();
    slot = 0;
    mark = 0;
  }

  public void copyFrom(Anchor other) {
    position.copyFrom(other.position);
    slot = other.slot;
    mark = other.mark;
  }
}
