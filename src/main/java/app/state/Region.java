/*
 * Holds start, middle and end Vector3 slots, a Coords counter and six int offsets; reset zeroes
 * them and copyFrom mirrors another Region in place.
 */
package app.state;

public class Region {

  public Vector3 startSlot = new Vector3();
  public Vector3 midSlot = new Vector3();
  public Vector3 endSlot = new Vector3();
  public Coords counter = new Coords();
  public int offsetA;
  public int offsetB;
  public int offsetC;
  public int offsetD;
  public int offsetE;
  public int offsetF;

  /**
   * Construction calls reset so a new Region starts with all offsets zero and every nested object
   * reset.
   */
  public Region() {
    reset();
  }

  public void reset() {
    startSlot.reset();
    midSlot.reset();
    endSlot.reset();
    counter.reset();
    offsetA = 0;
    offsetB = 0;
    offsetC = 0;
    offsetD = 0;
    offsetE = 0;
    offsetF = 0;
  }

  public void copyFrom(Region other) {
    startSlot.copyFrom(other.startSlot);
    midSlot.copyFrom(other.midSlot);
    endSlot.copyFrom(other.endSlot);
    counter.copyFrom(other.counter);
    offsetA = other.offsetA;
    offsetB = other.offsetB;
    offsetC = other.offsetC;
    offsetD = other.offsetD;
    offsetE = other.offsetE;
    offsetF = other.offsetF;
  }
}
