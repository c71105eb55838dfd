// Stand-in for the EMVCo 3DS SDK API (com.emvco3ds.sdk.spec), which no registry serves: only the members that the SDK, the example and the tests call.
package com.emvco3ds.sdk.spec;

public class ProtocolErrorEvent {

    private final String sdkTransactionID;
    private final ErrorMessage errorMessage;

    public ProtocolErrorEvent(String sdkTransactionID, ErrorMessage errorMessage) {
        this.sdkTransactionID = sdkTransactionID;
        this.errorMessage = errorMessage;
    }

    public String getSDKTransactionID() {
        return sdkTransactionID;
    }

    public ErrorMessage getErrorMessage() {
        return errorMessage;
    }
}
