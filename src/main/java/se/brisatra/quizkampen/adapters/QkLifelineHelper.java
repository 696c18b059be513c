/*
 * Decides whether a player may use a lifeline on a question and charges for it, using the game's
 * free lifeline counts and the user's coin balance. Free counts are a list indexed by lifeline
 * type, where index 0 holds a generic pool usable for any type. canUseLifeline reports ERROR,
 * FREE_LIFELINE, SUFFICIENT_COINS or INSUFFICIENT_COINS; debitFree then changes the game's list in
 * place, and debitCoins lowers both the game's and the user's unsynced coins.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;

import java.util.ArrayList;

import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkLifelineViewData;
import se.brisatra.quizkampen.models.User;

public class QkLifelineHelper {

    private Game game;
    private User user;

    public QkLifelineHelper(User user, Game game) {
        this.user = user;
        this.game = game;
    }

    public enum LifelineUseCode {
        ERROR, FREE_LIFELINE, SUFFICIENT_COINS, INSUFFICIENT_COINS;
    }

    public LifelineUseCode canUseLifeline(QkLifelineViewData cost, Question question, Context context, QkSettingsHelper settings) {
        // An answered question gives ERROR, as does a lifeline type already used on this question.
        if (!question.getMyAnswer().isAnswered()) {
            ArrayList<QkLifeline> usedLifelines = question.getMyLifelines();
            for (QkLifeline usedLifeline : usedLifelines)
                if (cost.type == usedLifeline.type)
                    return LifelineUseCode.ERROR;

            if (hasFreeLifeline(cost.type))
                return LifelineUseCode.FREE_LIFELINE;
            else {
                // Not a free lifeline
                long lifelineCost = cost.coins;
                long userCoins = user.getCurrentCoins(context, settings);
                // Equal balance and cost is allowed: 60 coins against a cost of 60 leaves 0 and
                // gives SUFFICIENT_COINS, while 50 against 60 gives INSUFFICIENT_COINS.
                if (userCoins - lifelineCost < 0L)
                    return LifelineUseCode.INSUFFICIENT_COINS;
                else
                    return LifelineUseCode.SUFFICIENT_COINS;
            }
        }
        return LifelineUseCode.ERROR;
    }

    public boolean hasFreeLifeline(int type) {
        ArrayList<Integer> myFreeLifelines = game.getMyFreeLifelines();
        // A type greater than the list size returns false before the generic pool is consulted; a
        // type equal to the size passes here but can only succeed through index 0.
        if (myFreeLifelines == null || type > myFreeLifelines.size())
            return false;

        // Index 0 holds the generic free lifelines usable for any type
        if (myFreeLifelines.get(0) > 0) {
            return true;
        }

        if (type < myFreeLifelines.size() && myFreeLifelines.get(type) > 0) {
            return true;
        }
        return false;
    }



    // if opponent is true, checks if the opponent  still has lifelines left.
    public boolean hasAnyFreeLifelines(boolean opponent) {
        ArrayList<Integer> freeLifelines;
        if (!opponent)
            freeLifelines = game.getMyFreeLifelines();
        else
            freeLifelines = game.getOpponentFreeLifelines();
        boolean hasAnyLifelines = false;
        if (freeLifelines != null) {
            // A non-empty generic pool counts for every type; otherwise any supported type with
            // its own positive count is enough.
            if (freeLifelines.get(0) > 0)
                hasAnyLifelines = true;

            for (int type : QkLifeline.LIFELINES_SUPPORT)
                if (hasAnyLifelines || (type < freeLifelines.size() && freeLifelines.get(type) > 0))
                    hasAnyLifelines = true;
        }
        return hasAnyLifelines;
    }

    public boolean hasAllFreeLifelines() {
        ArrayList<Integer> myFreeLifelines = game.getMyFreeLifelines();
        // Past the null check, a generic pool with at least one lifeline per supported type
        // suffices alone, e.g. a pool of 3 with 3 supported types.
        if (myFreeLifelines == null)
        {
            // There were no free lifelines. In other words we need to spend coins.
            return false;
        }
        else if (myFreeLifelines.get(0) >= QkLifeline.LIFELINES_SUPPORT.length)
            return true;
        else {
            // Otherwise each supported type needs its own count above zero; the generic and
            // type-specific counts are never combined.
            for (int type : QkLifeline.LIFELINES_SUPPORT) {
                // if we need more to debit than are available, spend coins.
                if (type >= myFreeLifelines.size()) {
                    return false;
                }
                else if (myFreeLifelines.get(type) <= 0) {
                    // no more of this particular free lifeline available, we need to spend coins.
                    return false;
                }
            }
        }
        return true;
    }

    public void debitCoins(QkLifelineViewData lifelineCost) {
        // Spend the coins
        long coins = lifelineCost.coins;
        game.updateUnsyncedCoins(-coins);
        user.updateUnsyncedCoins(-coins);
    }

    public void debitFree(QkLifelineViewData  lifelineCost) {
        ArrayList<Integer> myFreeLifelines = game.getMyFreeLifelines();
        int lifelineType = lifelineCost.type;
        // Spends a type-specific lifeline when one is left, else one from the generic pool; for
        // example [2,0,1] becomes [1,0,1] for type 1 and [2,0,0] for type 2. This order prefers
        // the specific slot, whereas hasFreeLifeline checks the pool first.
        lifelineType = lifelineType < myFreeLifelines.size() && myFreeLifelines.get(lifelineType) > 0 ? lifelineType : 0;
        myFreeLifelines.set(lifelineType, myFreeLifelines.get(lifelineType) - 1);
    }
}
