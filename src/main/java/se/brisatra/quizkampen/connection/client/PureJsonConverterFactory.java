/*
 * Retrofit converter factory that parses every response body into an org.json JSONObject, whatever
 * type is declared.
 */
package se.brisatra.quizkampen.connection.client;

import com.crashlytics.android.Crashlytics;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Converter;

final class PureJsonConverterFactory extends Converter.Factory {
    public static PureJsonConverterFactory create() {
        return new PureJsonConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> fromResponseBody(Type type, Annotation[] annotations) {
        return new PureJsonResponseBodyConverter();
    }

    private static class PureJsonResponseBodyConverter
            implements Converter<ResponseBody, JSONObject> {
        @Override
        public JSONObject convert(ResponseBody value) throws IOException {
            JSONObject ret = null;
            // On a JSONException the body is closed, the exception is reported to Crashlytics and
            // null is returned, which QkCallback.onResponse treats as a missing body and answers
            // with its generic error dialog.
            try {
                ret = new JSONObject(new String(value.bytes()));
            } catch (JSONException e) {
                try{
                    value.close();
                } catch (IOException ignored){}
                Crashlytics.logException(e);
            }
            return ret;
        }
    }
}
