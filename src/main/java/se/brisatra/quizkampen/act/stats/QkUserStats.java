/*
 * Holds one user's ranking, game outcome counts, question counts, rating values and per-category
 * and per-mode statistics, and turns some of them into display strings. Values arrive only through
 * the constructors; the no-argument one leaves every number at zero and both lists empty. The win,
 * loss and draw percentages are stored as given and are not computed here from the game counts.
 */
package se.brisatra.quizkampen.act.stats;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class QkUserStats{

    private int ranking;
    private int nUsers;
    /**
     * categoryStats and modes keep the exact list passed to the constructor, and the getter
     * returns that same list, so a caller that changes it changes this object.
     */
    private final List<QkCategoryStats> categoryStats;
    private int nApprovedQuestions;
    private int nGamesLost;
    private int nGamesWon;
    private int nGamesTied;
    private int nGamesPlayed;
    private int nPerfectGames;
    private int nQuestionsAnswered;
    private int nQuestionsCorrect;
    private int rating;
    private int ratingLifeline;
    private double meanPoints;
    private int winPercentage;
    private int lossPercentage;
    private int drawPercentage;
    private final List<QkUserModeStats> modes;
    private int nSubmittedQuestions;

    public QkUserStats(){
        this.categoryStats = new ArrayList<>();
        this.modes  = new ArrayList<>();
    }

    /**
     * Arguments follow field order except that the submitted-question count comes just before
     * modes; it is stored in nSubmittedQuestions.
     */
    public QkUserStats(int ranking, int nUsers, ArrayList<QkCategoryStats> categoryStats,
                       int nApprovedQuestions, int nGamesLost, int nGamesWon, int nGamesTied,
                       int nGamesPlayed, int nPerfectGames, int nQuestionsAnswered, int nQuestionsCorrect,
                       int rating, int ratingLifeline, double meanPoints,
                       int winPercentage, int lossPercentage, int drawPercentage, int nQuestionsSubmittedByMe, ArrayList<QkUserModeStats> modes) {
        this.ranking = ranking;
        this.nUsers = nUsers;
        this.categoryStats = categoryStats;
        this.nApprovedQuestions = nApprovedQuestions;
        this.nGamesLost = nGamesLost;
        this.nGamesWon = nGamesWon;
        this.nGamesTied = nGamesTied;
        this.nGamesPlayed = nGamesPlayed;
        this.nPerfectGames = nPerfectGames;
        this.nQuestionsAnswered = nQuestionsAnswered;
        this.nQuestionsCorrect = nQuestionsCorrect;
        this.rating = rating;
        this.ratingLifeline = ratingLifeline;
        this.meanPoints = meanPoints;
        this.winPercentage = winPercentage;
        this.lossPercentage = lossPercentage;
        this.drawPercentage = drawPercentage;
        this.modes = modes;
        this.nSubmittedQuestions = nQuestionsSubmittedByMe;
    }

    public int getWinPercentage() {
        return winPercentage;
    }

    public int getLossPercentage() {
        return lossPercentage;
    }

    public int getDrawPercentage() {
        return drawPercentage;
    }

    public String getWinPercentString() {
        // Each percent string appends a percent sign to the stored integer, so 55 gives 55%.
        return winPercentage + "%";
    }

    public String getLossPercentString() {
        return lossPercentage + "%";
    }

    public String getDrawPercentString() {
        return drawPercentage + "%";
    }

    public int getRanking() {
        return ranking;
    }

    public String getRankingString() {

        // Shows position over population: ranking 12 among 3400 users gives 12/3400.
        return ranking + "/" + nUsers;
    }

    public int getnUsers() {
        return nUsers;
    }

    public List<QkCategoryStats> getCategoryStats() {
        return categoryStats;
    }

    public int getnApprovedQuestions() {
        return nApprovedQuestions;
    }

    public int getnGamesLost() {
        return nGamesLost;
    }

    public int getnGamesWon() {
        return nGamesWon;
    }

    public int getnGamesTied() {
        return nGamesTied;
    }

    public int getnGamesPlayed() {
        return nGamesPlayed;
    }


    /**
     * Appends the caller's unit after a space, so 42 games with unit games gives "42 games".
     */
    public String getnGamesPlayedString(String amountUnit){
        return nGamesPlayed + " " + amountUnit;
    }
    public int getnPerfectGames() {
        return nPerfectGames;
    }

    public int getnQuestionsAnswered() {
        return nQuestionsAnswered;
    }

    public String getnPerfectGamesString(String amountUnit){
        return nPerfectGames + " " + amountUnit;
    }

    public int getnQuestionsCorrect() {
        return nQuestionsCorrect;
    }

    public int getRating() {
        return rating;
    }

    public int getRatingLifeline() {
        return ratingLifeline;
    }

    public String getMeanPointsString(String scoreUnit){
        // The 0.00 pattern always prints two decimals with the default locale's separator, so
        // 7.456 with unit points gives 7.46 points.
        DecimalFormat twoDec = new DecimalFormat("0.00");
        String avgPointsString = (twoDec.format(this.getMeanPoints())) + " " + scoreUnit;
        return avgPointsString;
    }

    public double getMeanPoints() {
        return meanPoints;
    }

    public int getnSubmittedQuestions() {
        return nSubmittedQuestions;
    }
}
