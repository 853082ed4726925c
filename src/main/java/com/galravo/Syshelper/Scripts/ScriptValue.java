/*
 * Models one script setting (type, id, editable flag and a value of type T) that is only ever read
 * from JSON, through the static adapter. Its read uses a plain Gson, which ignores the Expose
 * marks, and picks the generic type from the pType field, so an INTEGER value comes back as an
 * Integer and an ENUMERATOR one as an EnumScriptValue with its enumTags. VCALENDAR and TIME_SPAN
 * have no case and are returned from the first, untyped parse.
 */
package com.galravo.Syshelper.Scripts;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;

public class ScriptValue<T> implements Serializable {

    private static final Gson gson = new Gson();

    public static final TypeAdapter<ScriptValue> adapter = new TypeAdapter<ScriptValue>() {
        @Override
        public void write(JsonWriter jsonWriter, ScriptValue value) throws IOException {
            // Writing always fails, so this adapter must not be used for serialization.
            throw new IOException("This writer is not supported");
        }

        @Override
        public ScriptValue read(JsonReader jsonReader) {
            // Parse once to learn the value type, then parse again with the matching generic type
            ScriptValue result = gson.fromJson(jsonReader, ScriptValue.class);
            // Turning the first result back into a tree lets the second parse run without
            // rereading the stream, which the first parse has already consumed.
            JsonElement tree = gson.toJsonTree(result);

            switch (result.type) {

                case INTEGER:
                    return gson.fromJson(tree, new TypeToken<ScriptValue<Integer>>() {}.getType());
                case BOOLEAN:
                    return gson.fromJson(tree, new TypeToken<ScriptValue<Boolean>>() {}.getType());
                case ENUMERATOR:
                    return gson.fromJson(tree, new TypeToken<EnumScriptValue>() {}.getType());
                case STRING:
                    return gson.fromJson(tree, new TypeToken<ScriptValue<String>>() {}.getType());

                default:
                    return result;
            }
        }
    };


    @Expose
    @SerializedName("pType")
    public ScriptValueType type;
    @Expose
    @SerializedName("id")
    public String id;
    @SuppressWarnings("FieldCanBeLocal")
    @Expose
    @SerializedName("isEditable")
    protected boolean isEditable;

    @Expose
    @SerializedName("value")
    private T value;

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
