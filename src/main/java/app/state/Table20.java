/*
 * Fixed table of twenty paired int entries plus a count; reset zeroes the count and both arrays,
 * and copyFrom copies all twenty pairs regardless of count.
 */
package app.state;

/**
 * Fixed-size table of 20 entries holding two int values each.
 */
public class Table20 {

  public int count;
  public int[] valuesA = new int[20];
  public int[] valuesB = new int[20];

  public Table20() {
    reset();
  }

  public void reset() {
    count = 0;
    for (int i = 0; i < 20; i++) {
      valuesA[i] = 0;
      valuesB[i] = 0;
    }
  }

  public void copyFrom(Table20 other) {
    count = other.count;
    for (int i = 0; i < 20; i++) {
      valuesA[i] = other.valuesA[i];
      valuesB[i] = other.valuesB[i];
    }
  }
}
