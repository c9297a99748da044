/*
 * Aggregate game state holding two object references, int counters, Vector3 and Transform values,
 * and fixed arrays: 8 UnitState, 5 GameState2, two arrays of 4 ints and a 3x4 grid. There is no
 * copyFrom(); reset() clears everything in place.
 */
package app.state;

public class GameState {

    public SaveRecord owner = null;
    public Frame selected = null;
    public int phase;
    public int turn;
    public Vector3 board = new Vector3();
    public Transform map = new Transform();
    public UnitState[] players = new UnitState[8];
    public Vector3 clock = new Vector3();
    public GameState2[] cards = new GameState2[5];
    public int[] costs = new int[4];
    public int[] counts = new int[4];
    public int[][] grid = new int[3][4];

    /**
     * Both object arrays are filled before reset() because reset() calls reset() on every element
     * and would throw NullPointerException on an empty slot.
     */
    public GameState() {
        for (int i = 0; i < 8; i++) players[i] = new UnitState();
        for (int i = 0; i < 5; i++) cards[i] = new GameState2();
        reset();
    }

    public void reset() {
        // owner and selected are only set to null, so reset() drops the references without
        // touching the objects they pointed to.
        owner = null;
        selected = null;
        phase = 0;
        turn = 0;
        board.reset();
        map.reset();
        for (int i = 0; i < 8; i++) players[i].reset();
        clock.reset();
        for (int i = 0; i < 5; i++) cards[i].reset();
        // costs and counts share the length 4, so one loop clears both.
        for (int i = 0; i < 4; i++) { costs[i] = 0; counts[i] = 0; }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) grid[i][j] = 0;
        }
    }
}
