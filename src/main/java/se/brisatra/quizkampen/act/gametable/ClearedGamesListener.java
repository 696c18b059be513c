/*
 * Single-method callback that an implementer receives to clear the games it holds.
 */
package se.brisatra.quizkampen.act.gametable;

public interface ClearedGamesListener {
    void clearGames();
}
