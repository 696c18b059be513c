/*
 * Base for models that convert to and from JSON with Gson. All subclasses share one static default
 * Gson; serialize goes through getSerializer so a subclass can override it, and deserialize can
 * take another Gson.
 */
package se.brisatra.quizkampen.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public abstract class GsonModel {

    private static Gson sGson = new GsonBuilder().create();

    public static <T extends GsonModel> T deserialize(String json, Class<T> targetClass) {
        return deserialize(json, targetClass, sGson);
    }

    public static <T extends GsonModel> T deserialize(String json, Class<T> targetClass, Gson serializer) {
        return serializer.fromJson(json, targetClass);
    }

    protected Gson getSerializer() {
        return sGson;
    }

    public String serialize() {
        return getSerializer().toJson(this);
    }
}
