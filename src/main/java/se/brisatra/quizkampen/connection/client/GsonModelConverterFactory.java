/*
 * Retrofit converter factory that decodes a response body directly into a GsonModel subclass
 * through GsonModel.deserialize.
 */
package se.brisatra.quizkampen.connection.client;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit.Converter;

import se.brisatra.quizkampen.models.GsonModel;

final class GsonModelConverterFactory<T extends GsonModel> extends Converter.Factory {
    public static GsonModelConverterFactory create() {
        return new GsonModelConverterFactory();
    }

    @Override
    public Converter<ResponseBody, T> fromResponseBody(Type type, Annotation[] annotations) {
        // type is cast to Class before the check; returning null for a non-GsonModel type lets
        // Retrofit ask the next factory.
        return !GsonModel.class.isAssignableFrom((Class<?>) type) ? null
                : new GsonModelResponseBodyConverter<T>( (Class<T>) type);
    }

    private static class GsonModelResponseBodyConverter<T extends GsonModel>
            implements Converter<ResponseBody, T> {
        final Class<T> type;

        GsonModelResponseBodyConverter(Class<T> type) {
            this.type = type;
        }

        @Override
        public T convert(ResponseBody value) throws IOException {
            // Reads the whole body into one String using the platform default charset, decodes it,
            // then closes the body; an IOException while closing is ignored because the model is
            // already built.
            String s = new String(value.bytes());
            T ret = GsonModel.deserialize(s, type);
            try{
                value.close();
            } catch (IOException ignored){}
            return ret;
        }
    }
}
