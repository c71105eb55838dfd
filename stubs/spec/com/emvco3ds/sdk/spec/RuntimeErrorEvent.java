// Stand-in for the EMVCo 3DS SDK API (com.emvco3ds.sdk.spec), which no registry serves: only the members that the SDK, the example and the tests call.
package com.emvco3ds.sdk.spec;

public class RuntimeErrorEvent {

    private final String errorCode;
    private final String errorMessage;

    public RuntimeErrorEvent(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
