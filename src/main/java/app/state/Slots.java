package app.state;

/**
 * Five {@link Vector3} slots.
 */
public class Slots {

  /**
   * There is no constructor calling reset. The five slots start as new Vector3 creates them and
   * change only through an explicit reset or copyFrom.
   */
  public Vector3 slotA = new Vector3();
  public Vector3 slotB = new Vector3();
  public Vector3 slotC = new Vector3();
  public Vector3 slotD = new Vector3();
  public Vector3 slotE = new Vector3();

  public void reset() {
    slotA.reset();
    slotB.reset();
    slotC.reset();
    slotD.reset();
    slotE.reset();
  }

  public void copyFrom(Slots other) {
    slotA.copyFrom(other.slotA);
    slotB.copyFrom(other.slotB);
    slotC.copyFrom(other.slotC);
    slotD.copyFrom(other.slotD);
    slotE.copyFrom(other.slotE);
  }
}
