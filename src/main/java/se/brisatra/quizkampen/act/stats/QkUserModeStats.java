/*
 * Plain holder of one mode's game and question counts plus that mode's category statistics;
 * callers set the public fields directly.
 */
package se.brisatra.quizkampen.act.stats;

import java.util.ArrayList;

public class QkUserModeStats {
    public int nGamesLost;
    public int nGamesWon;
    public int nGamesTied;
    public int nGamesPlayed;
    public int nPerfectGames;
    public int nQuestionsAnswered;
    public int nQuestionsCorrect;

    public ArrayList<QkCategoryStats> categoryStats;
}
