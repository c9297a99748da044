/*
 * Seven combat counters that reset() zeroes and copyFrom() copies from another instance. hit and
 * miss are bytes, so they range only from -128 to 127 and wrap past 127, while the other five are
 * int.
 */
package app.state;

public class CombatStats {

    public byte hit;
    public byte miss;
    public int crit;
    public int dodge;
    public int block;
    public int evade;
    public int parry;

    public CombatStats() { reset(); }

    public void reset() {
        hit = 0;
        miss = 0;
        crit = 0;
        dodge = 0;
        block = 0;
        evade = 0;
        parry = 0;
    }

    public void copyFrom(CombatStats o) {
        hit = o.hit;
        miss = o.miss;
        crit = o.crit;
        dodge = o.dodge;
        block = o.block;
        evade = o.evade;
        parry = o.parry;
    }
}
