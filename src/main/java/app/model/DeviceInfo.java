/*
 * Holds device data for JSON output with a fixed property order and short property names. Each of
 * the three collections is left out when it is null or empty.
 */
package app.model;

import app.parse.DataMapSerializer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;
import java.util.Map;

@JsonPropertyOrder({"DV", "DD", "DPNA", "SW"})
public class DeviceInfo {
    public final static String LOG_TAG = "h";

    // Written through DataMapSerializer instead of Jackson's default map handling.
    @JsonProperty("DD")
    @JsonSerialize(using = DataMapSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public final Map<String, String> data;

    @JsonProperty("DPNA")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public final Map<String, String> notAvailableData;

    @JsonProperty("SW")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public final List<String> securityWarnings;

    // Keeps the caller's map and list references without copying them, so later changes to them
    // show up when the object is serialized.
    public DeviceInfo(Map<String, String> data, Map<String, String> notAvailableData, List<String> securityWarnings) {
        this.data = data;
        this.notAvailableData = notAvailableData;
        this.securityWarnings = securityWarnings;
    }
}
