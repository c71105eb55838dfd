package app.parse;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Map;

/**
 * Writes the device data map ("DD") as one JSON object, entries in the map's order.
 */
public class DataMapSerializer extends JsonSerializer<Map<String, String>> {

    @Override
    public void serialize(Map<String, String> value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        for (Map.Entry<String, String> entry : value.entrySet()) {
            gen.writeStringField(entry.getKey(), entry.getValue());
        }
        gen.writeEndObject();
    }

    /**
     * Lets {@code @JsonInclude(NON_EMPTY)} leave out an empty map.
     */
    @Override
    public boolean isEmpty(SerializerProvider provider, Map<String, String> value) {
        return value == null || value.isEmpty();
    }
}
