/*
 * Holds two int counts, a head Vector3 and ten slot Vector3s; SaveRecord serializes five of these
 * at 140 bytes each.
 */
package app.state;

/**
 * Two int fields, a head {@link Vector3} and ten slot {@link Vector3}s.
 */
public class Group {

  public int countA;
  public int countB;
  public Vector3 headSlot;
  public Vector3[] slots = new Vector3[10];

  /**
   * Only allocates; reset is not called, so the ints rely on Java's default zero.
   */
  public Group() {
    headSlot = new Vector3();
    for (int i = 0; i < 10; i++) {
      slots[i] = new Vector3();
    }
  }

  public void reset() {
    countA = 0;
    countB = 0;
    headSlot.reset();
    for (int i = 0; i < 10; i++) {
      slots[i].reset();
    }
  }

  public void copyFrom(Group other) {
    countA = other.countA;
    countB = other.countB;
    headSlot.copyFrom(other.headSlot);
    for (int i = 0; i < 10; i++) {
      slots[i].copyFrom(other.slots[i]);
    }
  }
}
