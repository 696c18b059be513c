/*
 * Game lifecycle states with int codes from -1 for an invite to 4 for finished.
 */
package se.brisatra.quizkampen.models;

@SuppressWarnings("ALL")
public enum GameState {
    INVITE(-1), WAITING_ACCEPT(0), MY_TURN(1), OPPONENT_TURN(2), DECLINED(3), FINISHED(4);

    private int code;
    private GameState(int c) { code = c; }

    public int getCode() { return code; }
}
