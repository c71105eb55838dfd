package app.transaction;

import app.error.ErrorCode;
import app.model.ChallengeRequest;
import app.model.ErrorMessage;

/**
 * Transforms user input into authentication messages.
 */
public class MessageBuilder {

    /**
     * These four values are fixed per instance and copied into every message it builds.
     */
    public final String threeDsServerTransId;
    public final String acsTransId;
    public final String sdkTransId;
    public final String messageVersion;

    /**
     * Instantiates a new MessageBuilder.
     *
     * @param threeDsServerTransId the 3DS Server transaction id defined by EMVCo
     * @param acsTransId           the ACS transaction id defined by EMVCo
     * @param sdkTransId           the SDK transaction id defined by EMVCo
     * @param messageVersion       the message version
     */
    public MessageBuilder(String threeDsServerTransId, String acsTransId, String sdkTransId, String messageVersion) {
        this.threeDsServerTransId = threeDsServerTransId;
        this.acsTransId = acsTransId;
        this.sdkTransId = sdkTransId;
        this.messageVersion = messageVersion;
    }

    /**
     * Build the challenge request using the transaction's information store in the MessageBuilder
     * instance.
     *
     * @return the created ChallengeRequest instance
     */
    public ChallengeRequest buildChallengeRequest() {
        // Only the version and the three transaction ids are set here.
        ChallengeRequest request = new ChallengeRequest();
        request.messageVersion = messageVersion;
        request.sdkTransID = sdkTransId;
        request.acsTransID = acsTransId;
        request.threeDSServerTransID = threeDsServerTransId;
        return request;
    }

    /**
     * Build the error message using the transaction's information store in the MessageBuilder
     * instance.
     *
     * @return the created ErrorMessage instance
     */
    public ErrorMessage buildErrorMessage(ErrorCode errorCode, String errorDescription, String errorDetail) {
        // Description and detail are copied as given, and may be null.
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.messageVersion = messageVersion;
        // Uses the code's value field, so a null errorCode throws NullPointerException before the
        // message is returned.
        errorMessage.errorCode = errorCode.value;
        errorMessage.errorDescription = errorDescription;
        errorMessage.errorDetail = errorDetail;
        errorMessage.sdkTransID = sdkTransId;
        errorMessage.acsTransID = acsTransId;
        errorMessage.threeDSServerTransID = threeDsServerTransId;
        return errorMessage;
    }

}
