package app.error;

import ru.lorvimex.tds.sdk.common.SdkException;

/**
 * A protocol failure on the SDK side, carrying the EMV error code to report.
 */
public class ThreeDSException extends SdkException {

    public final ErrorCode errorCode;

    public ThreeDSException(ErrorCode errorCode, String message) {
        super(message, null);
        this.errorCode = errorCode;
    }
}
