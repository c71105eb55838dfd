// Stand-in for the EMVCo 3DS SDK API (com.emvco3ds.sdk.spec), which no registry serves: only the members that the SDK, the example and the tests call.
package com.emvco3ds.sdk.spec;

import java.util.HashMap;
import java.util.Map;

public class ConfigParameters {

    private final Map<String, String> params = new HashMap<>();

    public void addParam(String group, String paramName, String paramValue) {
        params.put(group + "/" + paramName, paramValue);
    }

    public String getParamValue(String group, String paramName) {
        return params.get(group + "/" + paramName);
    }
}
