/*
 * Holds four Vector3 tracks, eleven int counts and three byte flags as one mutable record; reset
 * zeroes every field and copyFrom mirrors another Tracker, with both methods listing the fields in
 * the same order.
 */
package app.state;

public class Tracker {

  public Vector3 trackA = new Vector3();
  public Vector3 trackB = new Vector3();
  public Vector3 trackC = new Vector3();
  public Vector3 trackD = new Vector3();
  public byte flagA;
  public byte flagB;
  public int countA;
  public int countB;
  public int countC;
  public int countD;
  public int countE;
  public int countF;
  public int countG;
  public int countH;
  public int countI;
  public int countJ;
  public int countK;
  public byte flagC;

  /**
   * Construction runs reset, so every count and flag starts at zero and the tracks start reset.
   */
  public Tracker() {
    reset();
  }

  public void reset() {
    trackA.reset();
    trackB.reset();
    trackC.reset();
    trackD.reset();
    flagA = 0;
    flagB = 0;
    countA = 0;
    countB = 0;
    countC = 0;
    countD = 0;
    countE = 0;
    countF = 0;
    countG = 0;
    countH = 0;
    countI = 0;
    countJ = 0;
    countK = 0;
    flagC = 0;
  }

  /**
   * Any field added to the class has to be added here and to reset, or it will be silently
   * skipped.
   */
  public void copyFrom(Tracker other) {
    trackA.copyFrom(other.trackA);
    trackB.copyFrom(other.trackB);
    trackC.copyFrom(other.trackC);
    trackD.copyFrom(other.trackD);
    flagA = other.flagA;
    flagB = other.flagB;
    countA = other.countA;
    countB = other.countB;
    countC = other.countC;
    countD = other.countD;
    countE = other.countE;
    countF = other.countF;
    countG = other.countG;
    countH = other.countH;
    countI = other.countI;
    countJ = other.countJ;
    countK = other.countK;
    flagC = other.flagC;
  }
}
