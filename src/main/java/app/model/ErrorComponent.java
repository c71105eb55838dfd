/*
 * Error component codes; SDK serializes as "C" and is the default for ErrorMessage.errorComponent.
 */
package app.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ErrorComponent {
    SDK("C");

    public final String value;

    ErrorComponent(String value) {
        this.value = value;
    }

    @JsonValue
    public String toString() {
        return value;
    }
}
