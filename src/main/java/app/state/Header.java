/*
 * Holds three int sizes, two Vector3s, a Coords and five more ints as one mutable record; reset
 * zeroes everything and copyFrom copies from another Header, updating nested objects in place.
 */
package app.state;

public class Header {

  public int width;
  public int height;
  public int depth;
  public Vector3 primary = new Vector3();
  public Vector3 secondary = new Vector3();
  public Coords tertiary = new Coords();
  public int mode;
  public int flag;
  public int parity;
  public int lengthA;
  public int lengthB;

  public Header() {
    reset();
  }

  public void reset() {
    width = 0;
    height = 0;
    depth = 0;
    primary.reset();
    secondary.reset();
    tertiary.reset();
    mode = 0;
    flag = 0;
    parity = 0;
    lengthA = 0;
    lengthB = 0;
  }

  /**
   * Vector3 and Coords members are updated through their copyFrom rather than reassigned.
   */
  public void copyFrom(Header other) {
    width = other.width;
    height = other.height;
    depth = other.depth;
    primary.copyFrom(other.primary);
    secondary.copyFrom(other.secondary);
    tertiary.copyFrom(other.tertiary);
    mode = other.mode;
    flag = other.flag;
    parity = other.parity;
    lengthA = other.lengthA;
    lengthB = other.lengthB;
  }
}
