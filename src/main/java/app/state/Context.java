/*
 * Holds three ints, a head key and twenty keys as Vector3s, and a head counter and twenty counters
 * as Coords; reset and copyFrom touch each of the 42 nested objects in place.
 */
package app.state;

public class Context {

  public int stateA;
  public int stateB;
  public int stateC;
  public Vector3 headKey = new Vector3();
  public Vector3[] keys = new Vector3[20];
  public Coords headCounter = new Coords();
  public Coords[] counters = new Coords[20];

  /**
   * The constructor only allocates the arrays and does not call reset; the ints start at Java's
   * default zero.
   */
  public Context() {
    for (int i = 0; i < 20; i++) {
      keys[i] = new Vector3();
    }
    for (int i = 0; i < 20; i++) {
      counters[i] = new Coords();
    }
  }

  public void reset() {
    stateA = 0;
    stateB = 0;
    stateC = 0;
    headKey.reset();
    headCounter.reset();
    for (int i = 0; i < 20; i++) {
      keys[i].reset();
    }
    for (int i = 0; i < 20; i++) {
      counters[i].reset();
    }
  }

  public void copyFrom(Context other) {
    stateA = other.stateA;
    stateB = other.stateB;
    stateC = other.stateC;
    headKey.copyFrom(other.headKey);
    headCounter.copyFrom(other.headCounter);
    for (int i = 0; i < 20; i++) {
      keys[i].copyFrom(other.keys[i]);
    }
    for (int i = 0; i < 20; i++) {
      counters[i].copyFrom(other.counters[i]);
    }
  }
}
