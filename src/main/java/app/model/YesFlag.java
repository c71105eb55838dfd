/*
 * Single-value flag that serializes as "Y"; it has no NO constant, so it can only express yes.
 */
package app.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum YesFlag {
    YES("Y");

    public final String jsonValue;

    YesFlag(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    @JsonValue
    public String toString() {
        return jsonValue;
    }
}
