package app.state;

/**
 * Three int components, zero on construction; reset() clears them and copyFrom() copies another
 * vector's values without sharing the object.
 */
public class Vector3 {

    public int first;
    public int second;
    public int third;

    public Vector3() { reset(); }

    public void reset() {
        first = 0;
        second = 0;
        third = 0;
    }

    public void copyFrom(Vector3 other) {
        this.first = other.first;
        this.second = other.second;
        this.third = other.third;
    }
}
