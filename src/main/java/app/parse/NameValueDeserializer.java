/*
 * Turns one JSON object into a NameValue, taking a field name as the name and that field's text as
 * the value.
 */
package app.parse;

import app.model.NameValue;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class NameValueDeserializer extends JsonDeserializer<NameValue> {

    @Override
    public NameValue deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // Reads the whole current JSON value as a tree so its fields can be walked.
        TreeNode object = p.readValueAsTree();
        NameValue nameValue = null;

        // An array, a string or any other non-object value skips the loop and yields null.
        if (object.isObject()) {
            ObjectNode node = (ObjectNode) object;
            Iterator<Map.Entry<String, JsonNode>> it = node.fields();

            // With several fields, each pass replaces the previous pair, so {"a":"1","b":"2"}
            // yields name "b" and value "2"; an empty object yields null.
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> item = it.next();
                // asText turns a number 5 into "5", and a nested object or array into "".
                nameValue = new NameValue(item.getKey(), item.getValue().asText());
            }
        }

        return nameValue;
    }
}
