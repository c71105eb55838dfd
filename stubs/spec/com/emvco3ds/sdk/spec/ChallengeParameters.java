// Stand-in for the EMVCo 3DS SDK API (com.emvco3ds.sdk.spec), which no registry serves: only the members that the SDK, the example and the tests call.
package com.emvco3ds.sdk.spec;

public class ChallengeParameters {

    private String threeDSServerTransactionID;
    private String acsTransactionID;
    private String acsSignedContent;

    public void set3DSServerTransactionID(String transactionID) {
        this.threeDSServerTransactionID = transactionID;
    }

    public void setAcsTransactionID(String transactionID) {
        this.acsTransactionID = transactionID;
    }

    public void setAcsSignedContent(String signedContent) {
        this.acsSignedContent = signedContent;
    }

    public String get3DSServerTransactionID() {
        return threeDSServerTransactionID;
    }

    public String getAcsTransactionID() {
        return acsTransactionID;
    }

    public String getAcsSignedContent() {
        return acsSignedContent;
    }
}
