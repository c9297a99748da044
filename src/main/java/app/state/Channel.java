/*
 * Groups three Vector3s, three Coords and five int lengths into one mutable value; reset clears
 * them all and copyFrom mirrors another Channel field by field.
 */
package app.state;

/**
 * Three {@link Vector3}s, three {@link Coords} and five int lengths.
 */
public class Channel {

  public Vector3 alpha = new Vector3();
  public Vector3 beta = new Vector3();
  public Vector3 gamma = new Vector3();
  public Coords delta = new Coords();
  public Coords epsilon = new Coords();
  public Coords zeta = new Coords();
  public int lengthX;
  public int lengthY;
  public int lengthZ;
  public int lengthW;
  public int lengthV;

  public Channel() {
    reset();
  }

  public void reset() {
    alpha.reset();
    beta.reset();
    gamma.reset();
    delta.reset();
    epsilon.reset();
    zeta.reset();
    lengthX = 0;
    lengthY = 0;
    lengthZ = 0;
    lengthW = 0;
    lengthV = 0;
  }

  /**
   * Nested objects are updated through their own copyFrom, so references held to alpha through
   * zeta keep pointing at this Channel's objects.
   */
  public void copyFrom(Channel other) {
    alpha.copyFrom(other.alpha);
    beta.copyFrom(other.beta);
    gamma.copyFrom(other.gamma);
    delta.copyFrom(other.delta);
    epsilon.copyFrom(other.epsilon);
    zeta.copyFrom(other.zeta);
    lengthX = other.lengthX;
    lengthY = other.lengthY;
    lengthZ = other.lengthZ;
    lengthW = other.lengthW;
    lengthV = other.lengthV;
  }
}
