/*
 * Reasons a challenge was cancelled, each serialized by Jackson as its two-digit code rather than
 * its constant name.
 */
package app.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ChallengeCancelIndicator {
    BY_CARDHOLDER("01"),
    DECOUPLED_AUTH_TRANSACTION_TIMEOUT("03"),
    TRANSACTION_ERROR("06"),
    UNKNOWN("07"),
    SDK_TRANSACTION_TIMEOUT("08");

    public final String jsonValue;

    ChallengeCancelIndicator(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    @JsonValue
    public String toString() {
        return jsonValue;
    }
}
