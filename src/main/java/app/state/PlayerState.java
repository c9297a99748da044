/*
 * Player values: gold, experience and five stats as ints, weapon and armor as Vector3, and skills
 * as a Coords object. reset() and copyFrom() delegate to each nested object's own reset() and
 * copyFrom(), so the nested objects are refilled in place and never shared with the source.
 */
package app.state;

public class PlayerState {

    public int gold;
    public int exp;
    public int speed;
    public Vector3 weapon = new Vector3();
    public Vector3 armor = new Vector3();
    public int strength;
    public int dexterity;
    public int agility;
    public Coords skills = new Coords();

    public PlayerState() { reset(); }

    public void reset() {
        gold = 0;
        exp = 0;
        speed = 0;
        weapon.reset();
        armor.reset();
        strength = 0;
        dexterity = 0;
        agility = 0;
        skills.reset();
    }

    public void copyFrom(PlayerState o) {
        gold = o.gold;
        exp = o.exp;
        speed = o.speed;
        weapon.copyFrom(o.weapon);
        armor.copyFrom(o.armor);
        strength = o.strength;
        dexterity = o.dexterity;
        agility = o.agility;
        skills.copyFrom(o.skills);
    }
}
