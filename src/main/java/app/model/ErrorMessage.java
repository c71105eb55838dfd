/*
 * Error message body exchanged with the ACS: AcsMessenger sends it as plain JSON and also tries to
 * parse each raw response as one. Type fields default to "Erro" and "CRes", and the component
 * defaults to "C".
 */
package app.model;

public class ErrorMessage {

    public String threeDSServerTransID;

    public String acsTransID;

    public String sdkTransID;

    public String dsTransID;

    public String messageVersion;
    public final String messageType = MessageType.ERROR.toString();
    public String errorMessageType = MessageType.CRES.toString();
    public String errorComponent = ErrorComponent.SDK.toString();
    public String errorCode;
    public String errorDescription;
    public String errorDetail;
}
