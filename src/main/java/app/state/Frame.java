package app.state;

/**
 * Frame holds two short tags, a four byte payload and two sizes.
 */
public class Frame {

  public short tag;
  public short tagExtra;
  /**
   * payload is fixed at four bytes. reset and copyFrom both loop over exactly four, so other's
   * payload must hold at least four.
   */
  public byte[] payload = new byte[4];
  public int sizeA;
  public int sizeB;

  public Frame() {
    reset();
  }

  public void reset() {
    tag = 0;
    tagExtra = 0;
    for (int i = 0; i < 4; i++) {
      payload[i] = 0;
    }
    sizeA = 0;
    sizeB = 0;
  }

  public void copyFrom(Frame other) {
    tag = other.tag;
    tagExtra = other.tagExtra;
    for (int i = 0; i < 4; i++) {
      payload[i] = other.payload[i];
    }
    sizeA = other.sizeA;
    sizeB = other.sizeB;
  }
}
