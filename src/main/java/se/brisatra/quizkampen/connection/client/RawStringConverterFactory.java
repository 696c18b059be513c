/*
 * A Retrofit converter factory that handles only the String type. Response bodies are read whole
 * into a String, and String parameters become text/plain request bodies. For any other type both
 * methods return null, so Retrofit moves on to the next registered factory.
 */
package se.brisatra.quizkampen.connection.client;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit.Converter;

/**
 * Converts String values as they are: a response body to a String, and a String
 * (e.g. a multipart @Part) to a plain text request body.
 */
final class RawStringConverterFactory extends Converter.Factory {
    /**
     * Naming the charset here makes OkHttp encode the string as UTF-8 when it builds the body.
     */
    private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain; charset=UTF-8");

    public static RawStringConverterFactory create() {
        return new RawStringConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> fromResponseBody(Type type, Annotation[] annotations) {
        // The check is for the exact String class; generic or other types are left to later
        // factories.
        if (type != String.class) {
            return null;
        }
        return new Converter<ResponseBody, String>() {
            @Override
            public String convert(ResponseBody value) throws IOException {
                // string() reads the whole body into memory and decodes it in one go.
                return value.string();
            }
        };
    }

    @Override
    public Converter<?, RequestBody> toRequestBody(Type type, Annotation[] annotations) {
        if (type != String.class) {
            return null;
        }
        return new Converter<String, RequestBody>() {
            @Override
            public RequestBody convert(String value) {
                // The value is sent as is, with no quoting or escaping.
                return RequestBody.create(TEXT_PLAIN, value);
            }
        };
    }
}
