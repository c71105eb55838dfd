/*
 * Protocol message type codes, each serialized as its short string, e.g. ERROR as "Erro";
 * ErrorMessage and AcsMessenger compare against these strings.
 */
package app.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum MessageType {
    CREQ("CReq"),
    CRES("CRes"),
    AREQ("AReq"),
    ARES("ARes"),
    ERROR("Erro");

    public final String strValue;

    MessageType(String strValue) {
        this.strValue = strValue;
    }

    @JsonValue
    public String toString() {
        return strValue;
    }
}
