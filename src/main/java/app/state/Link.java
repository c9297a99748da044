package app.state;

/**
 * Two int fields, two {@link Vector3} handles and a nested
 * {@link SaveRecord2} payload.
 */
public class Link {

  public int countA;
  public int countB;
  public Vector3 headSlot = new Vector3();
  public Vector3 tailSlot = new Vector3();
  /**
   * body is a nested SaveRecord2 owned by this link. It is reset and copied through its own
   * methods.
   */
  public SaveRecord2 body = new SaveRecord2();

  public Link() {
    reset();
  }

  public void reset() {
    countA = 0;
    countB = 0;
    headSlot.reset();
    tailSlot.reset();
    body.reset();
  }

  public void copyFrom(Link other) {
    countA = other.countA;
    countB = other.countB;
    headSlot.copyFrom(other.headSlot);
    tailSlot.copyFrom(other.tailSlot);
    body.copyFrom(other.body);
  }
}
