/*
 * Game outcomes with int codes: negative for timed out and give up, 0 to 3 otherwise.
 */
package se.brisatra.quizkampen.models;

public enum GameResult {
    TIMED_OUT(-2), GIVE_UP(-1), WIN(0), DRAW(1), LOSS(2), UNFINNISHED(3);

    private int code;

    GameResult(int c) { code = c; }

    public int getCode() {
        return code;
    }
}
