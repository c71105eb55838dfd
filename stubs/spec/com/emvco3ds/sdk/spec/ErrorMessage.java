// Stand-in for the EMVCo 3DS SDK API (com.emvco3ds.sdk.spec), which no registry serves: only the members that the SDK, the example and the tests call.
package com.emvco3ds.sdk.spec;

public class ErrorMessage {

    private final String transactionID;
    private final String errorCode;
    private final String errorDescription;
    private final String errorDetails;

    public ErrorMessage(String transactionID, String errorCode, String errorDescription, String errorDetails) {
        this.transactionID = transactionID;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.errorDetails = errorDetails;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getErrorDetails() {
        return errorDetails;
    }
}
