/*
 * Gson adapter that wraps the normal adapter of one class. register installs a factory for that
 * exact class, and read hands the value on only when the next token matches. write always
 * delegates.
 */
package eu.valtavik.sapporo.misc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a type only when its JSON value starts with the expected token; any other value is
 * skipped and read as null.
 */
public class IgnoringTypeAdapter<T> extends TypeAdapter<T> {
    private final TypeAdapter<T> delegate;
    private final JsonToken expected;

    private IgnoringTypeAdapter(TypeAdapter<T> delegate, JsonToken expected) {
        this.delegate = delegate;
        this.expected = expected;
    }

    public static <T> void register(GsonBuilder builder, Class<T> type, JsonToken expected) {
        builder.registerTypeAdapterFactory(new TypeAdapterFactory() {
            @SuppressWarnings("unchecked")
            @Override
            public <U> TypeAdapter<U> create(Gson gson, TypeToken<U> typeToken) {
                // Needs an exact class match; subclasses and other types get null, so Gson asks
                // the next factory.
                if (typeToken.getRawType() != type) {
                    return null;
                }
                // getDelegateAdapter with this factory skips it, so the wrapped adapter is the one
                // Gson would use otherwise and no loop arises.
                return (TypeAdapter<U>) new IgnoringTypeAdapter<>(
                        gson.getDelegateAdapter(this, TypeToken.get(type)), expected);
            }
        });
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        delegate.write(out, value);
    }

    @Override
    public T read(JsonReader in) throws IOException {
        // For example, with expected BEGIN_OBJECT and input "abc", peek gives STRING, so the
        // string is consumed and null returned; a JSON null is skipped the same way.
        if (in.peek() != expected) {
            in.skipValue();
            return null;
        }
        return delegate.read(in);
    }
}
