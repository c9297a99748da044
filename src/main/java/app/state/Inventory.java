/*
 * Inventory values: four ints plus items and equipment as Vector3 objects owned by this instance.
 * copyFrom() copies the vectors' contents rather than sharing them, so later changes to the source
 * leave this inventory unchanged.
 */
package app.state;

public class Inventory {

    public int slot;
    public int count;
    public Vector3 items = new Vector3();
    public Vector3 equipment = new Vector3();
    public int capacity;
    public int weight;

    public Inventory() { reset(); }

    public void reset() {
        slot = 0;
        count = 0;
        items.reset();
        equipment.reset();
        capacity = 0;
        weight = 0;
    }

    public void copyFrom(Inventory o) {
        slot = o.slot;
        count = o.count;
        items.copyFrom(o.items);
        equipment.copyFrom(o.equipment);
        capacity = o.capacity;
        weight = o.weight;
    }
}
