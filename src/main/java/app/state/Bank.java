/*
 * Keeps three ints, a lead and tail Vector3 and thirty slot Vector3s; reset and copyFrom update
 * every nested object in place instead of reassigning it.
 */
package app.state;

/**
 * Three int values plus two leading {@link Vector3}s and thirty more.
 */
public class Bank {

  public int first;
  public int second;
  public int third;
  public Vector3 lead = new Vector3();
  public Vector3 tail = new Vector3();
  public Vector3[] slots = new Vector3[30];

  public Bank() {
    // Slots must be filled before reset runs, since reset calls reset on each element and would
    // hit a null otherwise.
    for (int i = 0; i < 30; i++) {
      slots[i] = new Vector3();
    }
    reset();
  }

  public void reset() {
    first = 0;
    second = 0;
    third = 0;
    lead.reset();
    tail.reset();
    for (int i = 0; i < 30; i++) {
      slots[i].reset();
    }
  }

  public void copyFrom(Bank other) {
    first = other.first;
    second = other.second;
    third = other.third;
    lead.copyFrom(other.lead);
    tail.copyFrom(other.tail);
    for (int i = 0; i < 30; i++) {
      slots[i].copyFrom(other.slots[i]);
    }
  }
}
