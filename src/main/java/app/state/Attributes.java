/*
 * Nine int stat fields that a new instance starts with at zero; reset() sets them back to zero and
 * copyFrom() overwrites each one from another instance, so one object can be refilled in place.
 */
package app.state;

public class Attributes {

    public int hpMax;
    public int mpMax;
    public int attack;
    public int defense;
    public int magicAttack;
    public int magicDefense;
    public int speed;
    public int luck;
    public int critRate;

    public Attributes() { reset(); }

    public void reset() {
        hpMax = 0;
        mpMax = 0;
        attack = 0;
        defense = 0;
        magicAttack = 0;
        magicDefense = 0;
        speed = 0;
        luck = 0;
        critRate = 0;
    }

    public void copyFrom(Attributes o) {
        hpMax = o.hpMax;
        mpMax = o.mpMax;
        attack = o.attack;
        defense = o.defense;
        magicAttack = o.magicAttack;
        magicDefense = o.magicDefense;
        speed = o.speed;
        luck = o.luck;
        critRate = o.critRate;
    }
}
