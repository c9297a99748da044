package app.state;

/**
 * Mutable state that is reused in place. Callers clear it with reset and duplicate it with
 * copyFrom instead of allocating a new instance.
 */
public class SessionState {

  public int gotoCount;
  public int frameIndex;
  public int numBlocks;
  public int blockIndex;
  public int bitsLeft;
  public int longCount;
  public int offset;
  public int depth;
  public int level;
  public int count;
  public int forCount;
  public int intCount;
  public int tryCount;
  /**
   * Every stack and nested array has exactly five entries. Each loop here is bounded by the
   * literal 5, so a size change must be made in all of them.
   */
  public int[] elseStack = new int[5];
  public int[] doStack = new int[5];
  public int[] mStack = new int[5];
  public int[] charStack = new int[5];
  public int[] byteStack = new int[5];
  public int[] kStack = new int[5];
  public int ifCount;
  public Vector3 newTriplet = new Vector3();
  public Vector3 aTriplet = new Vector3();
  public Vector3[] hTriplets = new Vector3[5];
  public Vector3[] gTriplets = new Vector3[5];
  public Coords jCounter = new Coords();
  public Coords eCounter = new Coords();
  public Coords voidCounter = new Coords();
  public Coords[] nullCounters = new Coords[5];
  public Coords[] caseCounters = new Coords[5];

  /**
   * The nested objects are created before reset runs, because reset calls reset on each element
   * and a null element would throw.
   */
  public SessionState() {
    for (int i = 0; i < 5; i++) {
      hTriplets[i] = new Vector3();
      gTriplets[i] = new Vector3();
      nullCounters[i] = new Coords();
      caseCounters[i] = new Coords();
    }
    reset();
  }

  public void reset() {
    gotoCount = 0;
    frameIndex = 0;
    numBlocks = 0;
    blockIndex = 0;
    bitsLeft = 0;
    longCount = 0;
    offset = 0;
    depth = 0;
    level = 0;
    count = 0;
    forCount = 0;
    intCount = 0;
    tryCount = 0;
    for (int i = 0; i < 5; i++) {
      elseStack[i] = 0;
      doStack[i] = 0;
      mStack[i] = 0;
      charStack[i] = 0;
      byteStack[i] = 0;
      kStack[i] = 0;
      hTriplets[i].reset();
      gTriplets[i].reset();
      nullCounters[i].reset();
      caseCounters[i].reset();
    }
    ifCount = 0;
    newTriplet.reset();
    aTriplet.reset();
    jCounter.reset();
    eCounter.reset();
    voidCounter.reset();
  }

  /** Copies every field from other into this instance. */
  public void copyFrom(SessionState other) {
    // The nested objects keep their identity. Only their contents are updated through their own
    // copyFrom, so no field of this instance is reassigned to one of other's objects.
    gotoCount = other.gotoCount;
    frameIndex = other.frameIndex;
    numBlocks = other.numBlocks;
    blockIndex = other.blockIndex;
    bitsLeft = other.bitsLeft;
    longCount = other.longCount;
    offset = other.offset;
    depth = other.depth;
    level = other.level;
    count = other.count;
    forCount = other.forCount;
    intCount = other.intCount;
    tryCount = other.tryCount;
    for (int i = 0; i < 5; i++) {
      elseStack[i] = other.elseStack[i];
      doStack[i] = other.doStack[i];
      mStack[i] = other.mStack[i];
      charStack[i] = other.charStack[i];
      byteStack[i] = other.byteStack[i];
      kStack[i] = other.kStack[i];
      hTriplets[i].copyFrom(other.hTriplets[i]);
      gTriplets[i].copyFrom(other.gTriplets[i]);
      nullCounters[i].copyFrom(other.nullCounters[i]);
      caseCounters[i].copyFrom(other.caseCounters[i]);
    }
    ifCount = other.ifCount;
    newTriplet.copyFrom(other.newTriplet);
    aTriplet.copyFrom(other.aTriplet);
    jCounter.copyFrom(other.jCounter);
    eCounter.copyFrom(other.eCounter);
    voidCounter.copyFrom(other.voidCounter);
  }
}
