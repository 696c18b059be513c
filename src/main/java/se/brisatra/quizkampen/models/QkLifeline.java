/*
 * Converts one lifeline use between a JSON object and this class, in both directions. The type
 * decides which list is filled: LIFELINE_5050 fills removed, and LIFELINE_GUARD fills guarded. Any
 * other type carries only its type, so for those types both lists stay null after parsing.
 */
package se.brisatra.quizkampen.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QkLifeline {

    /**
     * These are type codes as read from and written to the "type" key.
     */
    public static final int FREE_LIFELINE_WILDCARD = 0;
    public static final int LIFELINE_5050 = 1;
    public static final int LIFELINE_STATS = 2;
    public static final int LIFELINE_GUARD = 3;
    public static final int LIFELINE_TIME = 4;

    public int type;
    public ArrayList<Integer> removed;
    public ArrayList<Integer> guarded;

    /**
     * A missing "type" key makes optInt return 0, so the result becomes FREE_LIFELINE_WILDCARD. A
     * missing or non-array list key gives an empty list, not null. A non-numeric element is added
     * as 0.
     */
    public static QkLifeline fromServerFormat(JSONObject json)
    {
        QkLifeline result = new QkLifeline();
        result.type = json.optInt("type");

        switch(result.type)
        {
            case LIFELINE_5050: {
                result.removed = new ArrayList<>();
                JSONArray jsonRemoved = json.optJSONArray("removed");

                if (jsonRemoved != null) {
                    for (int i = 0; i < jsonRemoved.length(); i++) {
                        int alternativeId = jsonRemoved.optInt(i);
                        result.removed.add(alternativeId);
                    }
                }
                break;
            }

            case LIFELINE_GUARD: {
                result.guarded = new ArrayList<>();
                JSONArray jsonGuarded = json.optJSONArray("guarded");

                if(jsonGuarded != null)
                {
                    for(int i = 0; i < jsonGuarded.length(); i++)
                    {
                        int guardedId = jsonGuarded.optInt(i);
                        result.guarded.add(guardedId);
                    }
                }
                break;
            }
        }

        return result;
    }

    /**
     * A null list is written as an empty JSON array. If any put throws, the exception is swallowed
     * and the object is returned holding whatever keys were already set.
     */
    public JSONObject toServerFormat() {
        JSONObject json = new JSONObject();

        try {
            json.put("type", type);

            switch (this.type) {
                case LIFELINE_5050: {
                    JSONArray jsonRemoved = new JSONArray();

                    if (removed != null) {
                        for (int i = 0; i < removed.size(); i++) {
                            jsonRemoved.put(removed.get(i));
                        }
                    }
                    json.put("removed", jsonRemoved);
                    break;
                }
                case LIFELINE_GUARD: {
                    JSONArray jsonGuarded = new JSONArray();

                    if (guarded != null) {
                        for (int i = 0; i < guarded.size(); i++) {
                            jsonGuarded.put(guarded.get(i));
                        }
                    }
                    json.put("guarded", jsonGuarded);
                    break;
                }
            }
        } catch (JSONException e) {}

        return json;
    }

    /**
     * Lifeline types from the server
     */
    public static final int _LIFELINE_SUPPORT = 4;
    /**
     * Lists codes 1, 2 and 3, which are LIFELINE_5050, LIFELINE_STATS and LIFELINE_GUARD. The
     * array is public and not final, so callers can replace it or change its elements.
     */
    public static int [] LIFELINES_SUPPORT = {1, 2, 3};
}
