/*
 * Protocol versions serialized as dotted strings; ChallengeRequest defaults its messageVersion to
 * V2_1_0, i.e. "2.1.0".
 */
package app.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum MessageVersion {
    V2_1_0("2.1.0"),
    V2_2_0("2.2.0");

    public final String strValue;

    MessageVersion(String strValue) {
        this.strValue = strValue;
    }

    @JsonValue
    public String toString() {
        return strValue;
    }
}
