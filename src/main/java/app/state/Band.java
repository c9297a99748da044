/*
 * Keeps five int levels and a count; reset zeroes them and copyFrom overwrites them in place
 * without replacing the levels array.
 */
package app.state;

/**
 * Five int levels plus a count.
 */
public class Band {

  public int[] levels = new int[5];
  public int bandCount;

  public Band() {
    reset();
  }

  public void reset() {
    for (int i = 0; i < 5; i++) {
      levels[i] = 0;
    }
    bandCount = 0;
  }

  public void copyFrom(Band other) {
    for (int i = 0; i < 5; i++) {
      levels[i] = other.levels[i];
    }
    bandCount = other.bandCount;
  }
}
