/*
 * Holds five ints and a start and end Vector3; construction calls reset, and copyFrom copies
 * another Ticket field by field into the existing objects.
 */
package app.state;

/**
 * Five int values plus start and end {@link Vector3}s.
 */
public class Ticket {

  public int firstValue;
  public int secondValue;
  public int thirdValue;
  public int fourthValue;
  public int fifthValue;
  public Vector3 startSlot = new Vector3();
  public Vector3 endSlot = new Vector3();

  public Ticket() {
    reset();
  }

  public void reset() {
    firstValue = 0;
    secondValue = 0;
    thirdValue = 0;
    fourthValue = 0;
    fifthValue = 0;
    startSlot.reset();
    endSlot.reset();
  }

  public void copyFrom(Ticket other) {
    firstValue = other.firstValue;
    secondValue = other.secondValue;
    thirdValue = other.thirdValue;
    fourthValue = other.fourthValue;
    fifthValue = other.fifthValue;
    // The two slots are updated through Vector3.copyFrom, so this Ticket keeps its own slot
    // objects.
    startSlot.copyFrom(other.startSlot);
    endSlot.copyFrom(other.endSlot);
  }
}
