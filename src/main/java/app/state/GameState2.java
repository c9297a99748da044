/*
 * Groups attributes, position, a modifier and ten slots and ten cells, all allocated once in the
 * constructor and then reused. reset clears each object in place and copyFrom fills each one from
 * another instance, so references to the inner objects stay valid.
 */
package app.state;

public class GameState2 {
    public Vector3 attributes;
    public Vector3[] slots = new Vector3[10];
    public Coords position;
    public Group modifier = null;
    public Coords[] cells = new Coords[10];

    public GameState2() {
        attributes = new Vector3();
        position = new Coords();
        for (int i = 0; i < 10; i++) {
            slots[i] = new Vector3();
            cells[i] = new Coords();
        }
        // This must run after the loop, because reset calls reset on every slot and cell and needs
        // them to exist.
        reset();
    }

    public void reset() {
        modifier = null;
        attributes.reset();
        for (int i = 0; i < 10; i++) {
            slots[i].reset();
        }
        position.reset();
        for (int i = 0; i < 10; i++) {
            cells[i].reset();
        }
    }

    public void copyFrom(GameState2 other) {
        // Only the reference is copied, so both states share one Group object.
        modifier = other.modifier;
        attributes.copyFrom(other.attributes);
        for (int i = 0; i < 10; i++) {
            slots[i].copyFrom(other.slots[i]);
        }
        position.copyFrom(other.position);
        for (int i = 0; i < 10; i++) {
            cells[i].copyFrom(other.cells[i]);
        }
    }
}
