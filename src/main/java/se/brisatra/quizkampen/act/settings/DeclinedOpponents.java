/*
 * Keeps a short list of declined opponents as a JSON array string in private SharedPreferences and
 * merges it with game opponents into a block-candidate list. addDeclinedOpponent rebuilds the
 * array with the new entry first and drops any older entry with the same id, so each id is stored
 * once. getBlockCandidates reads no storage: it works on the lists it is given. It keeps their
 * order and removes non-human users, blocked ids and repeats.
 */
package se.brisatra.quizkampen.act.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.UserFactory;

/**
 * The opponents whose game invitations were declined on this device (kept in SharedPreferences,
 * most recent first). They and the current opponents are offered for blocking.
 */
public final class DeclinedOpponents {
    private static final String PREFS_NAME = "declined_opponents";
    private static final String KEY_OPPONENTS = "opponents";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_AVATAR = "avatar_code";

    private DeclinedOpponents() {
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void addDeclinedOpponent(Context context, User opponent) {
        JSONArray stored = new JSONArray();
        try {
            // The new opponent is written first, then the older entries except one with the same
            // id. For example, stored [7, 3] plus 3 becomes [3, 7].
            stored.put(new JSONObject().put(KEY_ID, opponent.getId()).put(KEY_NAME, opponent.getName())
                    .put(KEY_AVATAR, opponent.getAvatarCode()));
            for (User user : getDeclinedOpponents(context)) {
                if (user.getId() != opponent.getId()) {
                    stored.put(new JSONObject().put(KEY_ID, user.getId()).put(KEY_NAME, user.getName())
                            .put(KEY_AVATAR, user.getAvatarCode()));
                }
            }
        } catch (JSONException e) {
            // A JSON failure returns before anything is written, so the stored list stays as it
            // was.
            return;
        }
        getPrefs(context).edit().putString(KEY_OPPONENTS, stored.toString()).apply();
    }

    public static ArrayList<User> getDeclinedOpponents(Context context) {
        ArrayList<User> users = new ArrayList<>();
        try {
            // When nothing is stored yet, the default "[]" parses to an empty list.
            JSONArray stored = new JSONArray(getPrefs(context).getString(KEY_OPPONENTS, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject o = stored.getJSONObject(i);
                // A missing name or avatar becomes null, and the last createUser argument is
                // always null here.
                users.add(UserFactory.createUser(o.getLong(KEY_ID), o.optString(KEY_NAME, null),
                        o.optString(KEY_AVATAR, null), null));
            }
        } catch (JSONException ignored) {
        }
        return users;
    }

    /**
     * @return the declined opponents followed by the human opponents of the games, without
     * the users already blocked and without duplicates
     */
    public static ArrayList<User> getBlockCandidates(ArrayList<User> declined, ArrayList<User> blocked,
                                                     ArrayList<Game> games) {
        ArrayList<User> all = new ArrayList<>();
        if (declined != null) {
            all.addAll(declined);
        }
        if (games != null) {
            for (Game game : games) {
                // A game's opponent may be null; such entries are filtered out in the loop below.
                all.add(game.getOpponent());
            }
        }
        ArrayList<User> candidates = new ArrayList<>();
        for (User user : all) {
            // Repeats are found by id and the first occurrence wins, with declined users ahead of
            // game opponents. For example, declined [5], games against 5 and 8, and blocked [8]
            // give [5].
            if (user != null && !user.isNotHuman() && !containsUser(blocked, user) && !containsUser(candidates, user)) {
                candidates.add(user);
            }
        }
        return candidates;
    }

    /**
     * Linear scan comparing ids; a null list contains nobody.
     */
    private static boolean containsUser(ArrayList<User> users, User user) {
        if (users != null) {
            for (User u : users) {
                if (u.getId() == user.getId()) {
                    return true;
                }
            }
        }
        return false;
    }
}
