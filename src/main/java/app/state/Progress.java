/*
 * Progress counters for level, rank, kills, deaths and wins, plus quests and achievements as
 * Vector3 and stats as Coords. Both reset() and copyFrom() work field by field and pass the nested
 * objects to their own reset() or copyFrom(), keeping this instance's objects.
 */
package app.state;

public class Progress {

    public int level;
    public int rank;
    public int kills;
    public int deaths;
    public int wins;
    public Vector3 quests = new Vector3();
    public Vector3 achievements = new Vector3();
    public Coords stats = new Coords();

    public Progress() { reset(); }

    public void reset() {
        level = 0;
        rank = 0;
        kills = 0;
        deaths = 0;
        wins = 0;
        quests.reset();
        achievements.reset();
        stats.reset();
    }

    public void copyFrom(Progress o) {
        level = o.level;
        rank = o.rank;
        kills = o.kills;
        deaths = o.deaths;
        wins = o.wins;
        quests.copyFrom(o.quests);
        achievements.copyFrom(o.achievements);
        stats.copyFrom(o.stats);
    }
}
