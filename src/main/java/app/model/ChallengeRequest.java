/*
 * Challenge request body that AcsMessenger serializes to JSON and then encrypts before posting.
 */
package app.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * NON_EMPTY leaves out null fields, empty strings and empty lists, so unset optional fields never
 * appear in the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ChallengeRequest {

    public String threeDSServerTransID;
    public String sdkTransID;
    public String acsTransID;
    /**
     * AcsMessenger parses this with Byte.parseByte, so it must be a decimal string within
     * -128..127.
     */
    public String sdkCounterStoA;
    public ChallengeCancelIndicator challengeCancel;
    public String challengeHTMLDataEntry;
    public String challengeDataEntry;
    public Boolean oobContinue;
    public ResendChallengeFlag resendChallenge;
    public String challengeNoEntry;
    public WhitelistingFlag whitelistingDataEntry;
    public List<MessageExtension> messageExtension;

    /**
     * Type and version default to "CReq" and "2.1.0".
     */
    public String messageType = MessageType.CREQ.toString();
    public String messageVersion = MessageVersion.V2_1_0.toString();
}
