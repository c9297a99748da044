/*
 * Holds per-session state as scalar ints, five-element arrays for a left and a right side, and
 * Vector3 and Coords points; the constructor allocates the nested objects, then reset zeroes
 * everything, and copyFrom mirrors another instance without reallocating any of them.
 */
package app.state;

public class SessionState {

  public int phase;
  public int spinTicks;
  public int leftTop;
  public int rightTop;
  public int leftWeight;
  public int rightWeight;
  public int leftFallingTop;
  public int rightFallingTop;
  public int heading;
  public int tilt;
  public int swaySpeed;
  public int pull;
  public int swayStep;
  public int[] leftStates = new int[5];
  public int[] rightStates = new int[5];
  public int[] leftWeights = new int[5];
  public int[] rightWeights = new int[5];
  public int[] leftKinds = new int[5];
  public int[] rightKinds = new int[5];
  public int ifCount;
  public Vector3 beamStep = new Vector3();
  public Vector3 pivot = new Vector3();
  public Vector3[] leftPositions = new Vector3[5];
  public Vector3[] rightPositions = new Vector3[5];
  public Coords pivotOnScreen = new Coords();
  public Coords leftEndOnScreen = new Coords();
  public Coords rightEndOnScreen = new Coords();
  public Coords[] leftGaugePoints = new Coords[5];
  public Coords[] rightGaugePoints = new Coords[5];

  /**
   * The loop must run before reset, because reset calls reset on every element of the four object
   * arrays and they start out null.
   */
  public SessionState() {
    for (int i = 0; i < 5; i++) {
      leftPositions[i] = new Vector3();
      rightPositions[i] = new Vector3();
      leftGaugePoints[i] = new Coords();
      rightGaugePoints[i] = new Coords();
    }
    reset();
  }

  public void reset() {
    phase = 0;
    spinTicks = 0;
    leftTop = 0;
    rightTop = 0;
    leftWeight = 0;
    rightWeight = 0;
    leftFallingTop = 0;
    rightFallingTop = 0;
    heading = 0;
    tilt = 0;
    swaySpeed = 0;
    pull = 0;
    swayStep = 0;
    // One loop covers all ten five-element arrays, so every per-side array here must stay five
    // long; a longer array would keep stale entries past index 4.
    for (int i = 0; i < 5; i++) {
      leftStates[i] = 0;
      rightStates[i] = 0;
      leftWeights[i] = 0;
      rightWeights[i] = 0;
      leftKinds[i] = 0;
      rightKinds[i] = 0;
      leftPositions[i].reset();
      rightPositions[i].reset();
      leftGaugePoints[i].reset();
      rightGaugePoints[i].reset();
    }
    ifCount = 0;
    beamStep.reset();
    pivot.reset();
    pivotOnScreen.reset();
    leftEndOnScreen.reset();
    rightEndOnScreen.reset();
  }

  /** Copies every field from other into this instance. */
  public void copyFrom(SessionState other) {
    // Scalars are assigned directly; the nested Vector3 and Coords members are updated through
    // their copyFrom rather than reassigned, so other holders of those objects keep seeing this
    // instance's values.
    phase = other.phase;
    spinTicks = other.spinTicks;
    leftTop = other.leftTop;
    rightTop = other.rightTop;
    leftWeight = other.leftWeight;
    rightWeight = other.rightWeight;
    leftFallingTop = other.leftFallingTop;
    rightFallingTop = other.rightFallingTop;
    heading = other.heading;
    tilt = other.tilt;
    swaySpeed = other.swaySpeed;
    pull = other.pull;
    swayStep = other.swayStep;
    // Same single-loop layout as reset: index i on the left and right arrays is copied together.
    for (int i = 0; i < 5; i++) {
      leftStates[i] = other.leftStates[i];
      rightStates[i] = other.rightStates[i];
      leftWeights[i] = other.leftWeights[i];
      rightWeights[i] = other.rightWeights[i];
      leftKinds[i] = other.leftKinds[i];
      rightKinds[i] = other.rightKinds[i];
      leftPositions[i].copyFrom(other.leftPositions[i]);
      rightPositions[i].copyFrom(other.rightPositions[i]);
      leftGaugePoints[i].copyFrom(other.leftGaugePoints[i]);
      rightGaugePoints[i].copyFrom(other.rightGaugePoints[i]);
    }
    // ifCount and the remaining points sit outside the loop because they are single values, not
    // per-side arrays.
    ifCount = other.ifCount;
    beamStep.copyFrom(other.beamStep);
    pivot.copyFrom(other.pivot);
    pivotOnScreen.copyFrom(other.pivotOnScreen);
    leftEndOnScreen.copyFrom(other.leftEndOnScreen);
    rightEndOnScreen.copyFrom(other.rightEndOnScreen);
  }
}
