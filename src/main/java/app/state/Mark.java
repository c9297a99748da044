/*
 * Holds four int offsets, two Vector3 slots and a Coords counter; reset zeroes the ints and resets
 * the nested objects, and copyFrom takes every field from another Mark without reallocating.
 */
package app.state;

/**
 * Four int offsets, two {@link Vector3} slots and a {@link Coords} counter.
 */
public class Mark {

  public int startA;
  public int startB;
  public int endA;
  public int endB;
  public Vector3 leftSlot = new Vector3();
  public Vector3 rightSlot = new Vector3();
  public Coords counter = new Coords();

  public Mark() {
    reset();
  }

  public void reset() {
    startA = 0;
    startB = 0;
    endA = 0;
    endB = 0;
    leftSlot.reset();
    rightSlot.reset();
    counter.reset();
  }

  public void copyFrom(Mark other) {
    startA = other.startA;
    startB = other.startB;
    endA = other.endA;
    endB = other.endB;
    leftSlot.copyFrom(other.leftSlot);
    rightSlot.copyFrom(other.rightSlot);
    counter.copyFrom(other.counter);
  }
}
