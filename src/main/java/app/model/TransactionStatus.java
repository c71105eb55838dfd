/*
 * Transaction status values, each serialized as a one-letter code through @JsonValue, so
 * AUTH_SUCCESS becomes "Y"; ChallengeResponse.transStatus keeps the raw string instead.
 */
package app.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum TransactionStatus {
    AUTH_SUCCESS("Y"),
    AUTH_DENIED("N"),
    AUTH_COULD_NOT_BE_PERFORMED("U"),
    ATTEMPTS_PERFORMED("A"),
    CHALLENGE_REQUIRED("C"),
    DECOUPLED_CHALLENGE_REQUIRED("D"),
    AUTH_REJECTED("R"),
    INFORMATIONAL("I");

    public final String jsonValue;

    TransactionStatus(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    @JsonValue
    public String toString() {
        return jsonValue;
    }
}
