package app.error;

/**
 * EMV 3-D Secure error codes that the SDK reports to the ACS.
 */
public enum ErrorCode {
    RECEIVED_MESSAGE_INVALID("101"),
    REQUIRED_DATA_ELEMENT_MISSING("201"),
    DATA_FORMAT_INVALID("203"),
    TRANSACTION_TIMED_OUT("402"),
    SYSTEM_CONNECTION_FAILURE("405");

    public final String value;

    ErrorCode(String value) {
        this.value = value;
    }
}
