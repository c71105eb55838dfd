/*
 * General yes/no flag, serialized as "Y" or "N" through the @JsonValue toString.
 */
package app.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum YesNoFlag {
    YES("Y"),
    NO("N");

    public final String jsonValue;

    YesNoFlag(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    @JsonValue
    public String toString() {
        return jsonValue;
    }
}
