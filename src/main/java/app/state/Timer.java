/*
 * Six int time counters zeroed by reset() and copied by copyFrom(); nothing here carries frames
 * into seconds or any unit into the next, so each counter changes only when assigned.
 */
package app.state;

public class Timer {

    public int frames;
    public int seconds;
    public int days;
    public int weeks;
    public int minutes;
    public int hours;

    public Timer() { reset(); }

    public void reset() {
        frames = 0;
        seconds = 0;
        days = 0;
        weeks = 0;
        minutes = 0;
        hours = 0;
    }

    public void copyFrom(Timer other) {
        this.frames = other.frames;
        this.seconds = other.seconds;
        this.days = other.days;
        this.weeks = other.weeks;
        this.minutes = other.minutes;
        this.hours = other.hours;
    }
}
