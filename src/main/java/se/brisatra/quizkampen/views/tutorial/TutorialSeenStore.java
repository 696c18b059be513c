/*
 * Keeps a per-tutorial count of how often each tutorial was marked seen, as one int per id in a
 * private SharedPreferences file. setTutorialSeen reads the current count and writes it back plus
 * one. clearTutorial wipes every count at once.
 */
package se.brisatra.quizkampen.views.tutorial;

import android.content.Context;
import android.content.SharedPreferences;

public class TutorialSeenStore {
    private static final String TUTORIAL_STATUS = "tutorial_status";
    private static final String TUTORIAL_STATUS_KEY = "t_";

    /**
     * Key is "t_" followed by the decimal id, e.g. id 31 gives "t_31".
     */
    private static String keyForTutorial(int id) {
        return TUTORIAL_STATUS_KEY + String.valueOf(id);
    }

    public static void setTutorialSeen(Context ctx, int tutorialId) {
        SharedPreferences sharedSettings = ctx.getSharedPreferences(TUTORIAL_STATUS, Context
                .MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedSettings.edit();

        // An id with no stored value reads as 0, so the first call stores 1. apply() writes to
        // disk asynchronously.
        int nowSeen = getTutorialSeen(ctx, tutorialId) + 1;

        editor.putInt(keyForTutorial(tutorialId), nowSeen);
        editor.apply();
    }

    public static int getTutorialSeen(Context ctx, int tutorialId) {
        SharedPreferences sharedSettings = ctx.getSharedPreferences(TUTORIAL_STATUS, Context
                .MODE_PRIVATE);
        return sharedSettings.getInt(keyForTutorial(tutorialId), 0);
    }

    public static void clearTutorial(Context ctx) {
        SharedPreferences sharedSettings = ctx.getSharedPreferences(TUTORIAL_STATUS, Context
                .MODE_PRIVATE);
        sharedSettings.edit().clear().apply();
    }
}
