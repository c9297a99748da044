/*
 * Unit combat and movement state: gear, eight skills, an origin, eight waypoints, integer stats
 * and a target reference. The constructor allocates every nested object and then calls reset.
 * reset and copyFrom then work only on those same objects, clearing or overwriting them in place.
 */
package app.state;

public class UnitState {
    public Vector3 weapon;
    public Vector3 armor;
    public SaveRecord2 target = null;
    public Vector3[] skills = new Vector3[8];
    public Coords origin;
    public Coords[] waypoints = new Coords[8];
    public int ammo;
    public int rank;
    public int speed;
    public int range;
    public int cooldown;
    public Vector3 effects;

    public UnitState() {
        weapon = new Vector3();
        armor = new Vector3();
        target = null;
        origin = new Coords();
        effects = new Vector3();
        for (int i = 0; i < 8; i++) {
            skills[i] = new Vector3();
        }
        for (int i = 0; i < 8; i++) {
            waypoints[i] = new Coords();
        }
        // This call comes last because reset touches every skill and waypoint, which must already
        // be allocated.
        reset();
    }

    public void reset() {
        target = null;
        weapon.reset();
        armor.reset();
        for (int i = 0; i < 8; i++) {
            skills[i].reset();
        }
        origin.reset();
        for (int i = 0; i < 8; i++) {
            waypoints[i].reset();
        }
        ammo = 0;
        rank = 0;
        speed = 0;
        range = 0;
        cooldown = 0;
        effects.reset();
    }

    public void copyFrom(UnitState other) {
        // The target is shared with the other unit rather than duplicated, while every other field
        // is copied into this unit's own objects.
        target = other.target;
        weapon.copyFrom(other.weapon);
        armor.copyFrom(other.armor);
        // Both loops need eight non-null entries in each of the other unit's arrays, as its
        // constructor creates them.
        for (int i = 0; i < 8; i++) {
            skills[i].copyFrom(other.skills[i]);
        }
        origin.copyFrom(other.origin);
        for (int i = 0; i < 8; i++) {
            waypoints[i].copyFrom(other.waypoints[i]);
        }
        ammo = other.ammo;
        rank = other.rank;
        speed = other.speed;
        range = other.range;
        cooldown = other.cooldown;
        effects.copyFrom(other.effects);
    }
}
