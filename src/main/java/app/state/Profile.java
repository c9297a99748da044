/*
 * Holds three Vector3 slots, three Coords counters, a three-int trio, several ints and a Table20
 * history; reset and copyFrom walk all of them in the same order, delegating to each nested object
 * so none is reallocated.
 */
package app.state;

public class Profile {

  public Vector3 initialSlot = new Vector3();
  public Vector3 middleSlot = new Vector3();
  public Vector3 finalSlot = new Vector3();
  public int kind;
  public int rank;
  public int weight;
  public Coords firstCounter = new Coords();
  public Coords secondCounter = new Coords();
  public Coords thirdCounter = new Coords();
  public int[] trio = new int[3];
  public int spanA;
  public int spanB;
  public int spanC;
  /**
   * history is a nested Table20, so reset and copyFrom reach its 20-entry arrays through its own
   * methods.
   */
  public Table20 history = new Table20();

  public Profile() {
    reset();
  }

  public void reset() {
    initialSlot.reset();
    middleSlot.reset();
    finalSlot.reset();
    kind = 0;
    rank = 0;
    weight = 0;
    firstCounter.reset();
    secondCounter.reset();
    thirdCounter.reset();
    for (int i = 0; i < 3; i++) {
      trio[i] = 0;
    }
    spanA = 0;
    spanB = 0;
    spanC = 0;
    history.reset();
  }

  public void copyFrom(Profile other) {
    initialSlot.copyFrom(other.initialSlot);
    middleSlot.copyFrom(other.middleSlot);
    finalSlot.copyFrom(other.finalSlot);
    kind = other.kind;
    rank = other.rank;
    weight = other.weight;
    firstCounter.copyFrom(other.firstCounter);
    secondCounter.copyFrom(other.secondCounter);
    thirdCounter.copyFrom(other.thirdCounter);
    // trio is copied element by element so this Profile keeps its own array rather than sharing
    // other's.
    for (int i = 0; i < 3; i++) {
      trio[i] = other.trio[i];
    }
    spanA = other.spanA;
    spanB = other.spanB;
    spanC = other.spanC;
    history.copyFrom(other.history);
  }
}
