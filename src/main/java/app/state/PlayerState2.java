/*
 * Player stats, equipment, buffs and location kept in one mutable object. The nested objects are
 * created with the fields and are reused for the object's whole life, being cleared by reset and
 * refilled by copyFrom.
 */
package app.state;

public class PlayerState2 {
    public int health;
    public int mana;
    public Vector3 equipment = new Vector3();
    public Vector3 buffs = new Vector3();
    public Coords location = new Coords();
    public int strength;
    public int agility;
    public int intellect;
    public int luck;

    public PlayerState2() {
        reset();
    }

    public void reset() {
        health = 0;
        mana = 0;
        strength = 0;
        agility = 0;
        intellect = 0;
        luck = 0;
        equipment.reset();
        buffs.reset();
        location.reset();
    }

    /**
     * Nested objects are filled in place rather than reassigned, so this player keeps its own
     * equipment, buffs and location. A null argument throws a NullPointerException.
     */
    public void copyFrom(PlayerState2 other) {
        health = other.health;
        mana = other.mana;
        strength = other.strength;
        agility = other.agility;
        intellect = other.intellect;
        luck = other.luck;
        equipment.copyFrom(other.equipment);
        buffs.copyFrom(other.buffs);
        location.copyFrom(other.location);
    }
}
