package se.brisatra.quizkampen.connection.common;

import org.json.JSONObject;

public final class QkJson {
    private QkJson() {
    }

    /**
     * @return the value of key as a string, or null when obj is null or the key is missing or JSON null
     */
    public static String getString(JSONObject obj, String key) {
        if (obj == null || obj.isNull(key)) {
            return null;
        }
        return obj.optString(key);
    }
}
