package app.error;

import ru.lorvimex.tds.sdk.common.SdkException;

/**
 * An error message (messageType "Erro") received from the ACS.
 */
public class AcsErrorException extends SdkException {

    /**
     * The ACS's errorCode, as sent.
     */
    public final String code;

    public AcsErrorException(String description, String code, String detail) {
        super(description, detail);
        this.code = code;
    }
}
