/*
 * Sends challenge requests and error messages to an ACS URL through HttpSender and turns replies
 * into ChallengeResponse objects. A blocking exchange runs these steps in order: sendCReq,
 * readChallengeResponse, JweCrypto.decrypt, Jackson parsing and FieldRules.check. Transport and
 * format failures become ThreeDSException codes, and ACS error messages become AcsErrorException.
 * The two async methods hand the same sends to ImageExecutor.executor and only log the outcome.
 * One ObjectMapper and one HttpSender are shared by every call, including calls running on the
 * executor.
 */
package app.network;

import app.download.ImageExecutor;
import app.crypto.JweCrypto;
import app.error.AcsErrorException;
import app.error.ErrorCode;
import app.error.ThreeDSException;
import app.log.LogLevel;
import app.log.Logger;
import app.model.ChallengeRequest;
import app.model.ChallengeResponse;
import app.model.ErrorMessage;
import app.model.MessageType;
import app.parse.FieldRules;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.crypto.SecretKey;

import okhttp3.MediaType;
import okhttp3.Response;

/**
 * Exchanges challenge messages with the ACS. The request is JWE-encrypted with the session key,
 * and the response is either a plain JSON error or a JWE.
 */
public final class AcsMessenger {

    /**
     * JOSE_TYPE labels encrypted CReq bodies and JSON_TYPE labels plain error messages.
     */
    public static final MediaType JOSE_TYPE = MediaType.parse("application/jose;charset=UTF-8");
    public static final MediaType JSON_TYPE = MediaType.parse("application/json;charset=UTF-8");

    public final HttpSender httpSender;
    public final ObjectMapper objectMapper;

    public AcsMessenger(HttpSender httpSender, ObjectMapper objectMapper) {
        this.httpSender = httpSender;
        this.objectMapper = objectMapper;
    }

    /**
     * Fire-and-forget: the error is serialized and posted on the shared executor, and any failure,
     * whether in serialization or on the network, is only logged as a warning and never reaches
     * the caller.
     */
    public void sendErrorMessage(String acsUrl, ErrorMessage error) {
        ImageExecutor.executor.execute(() -> {
            try {
                String body = objectMapper.writeValueAsString(error);
                httpSender.post(acsUrl, body, JSON_TYPE);
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING, "Error on async sending error message", e);
            }
        });
    }

    /**
     * Same send as exchangeChallenge but on the executor; the decrypted reply is only logged at
     * DEBUG and dropped, and every exception, AcsErrorException included, is caught and logged.
     */
    public void sendCReqAsync(String acsUrl, ChallengeRequest challengeRequest, SecretKey sessionKey) {
        ImageExecutor.executor.execute(() -> {
            try {
                // A counter of null or "300" throws NumberFormatException inside the task, and the
                // catch below logs it; "000" parses to 0.
                Response acsResponse = sendCReq(acsUrl, challengeRequest, Byte.parseByte(challengeRequest.sdkCounterStoA), sessionKey);
                String jweCRes = readChallengeResponse(acsResponse);
                String body = JweCrypto.decrypt(jweCRes, sessionKey);

                Logger.log(LogLevel.DEBUG, "CRes: " + body);
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING, "Error on async sending CReq", e);
            }
        });
    }

    /**
     * Blocking round trip on the calling thread: an ACS error message surfaces as
     * AcsErrorException, transport or read problems as ThreeDSException from the helpers, and a
     * decrypted body that doesn't map to ChallengeResponse as DATA_FORMAT_INVALID.
     */
    public ChallengeResponse exchangeChallenge(String acsUrl, ChallengeRequest challengeRequest, SecretKey sessionKey) throws ThreeDSException, AcsErrorException {
        // Nothing in this method catches NumberFormatException, so a counter that doesn't fit a
        // byte reaches the caller unchecked.
        Response httpResponse = sendCReq(acsUrl, challengeRequest, Byte.parseByte(challengeRequest.sdkCounterStoA), sessionKey);
        String jweCRes = readChallengeResponse(httpResponse);
        // Decryption happens only after readChallengeResponse has ruled out a plain JSON error
        // message.
        String body = JweCrypto.decrypt(jweCRes, sessionKey);

        Logger.log(LogLevel.DEBUG, "CRes: " + body);

        try {
            ChallengeResponse challengeResponse = objectMapper.readValue(body, ChallengeResponse.class);
            // Validation runs only after a successful parse; whatever FieldRules.check throws
            // passes up unchanged, because only JsonProcessingException is caught here.
            FieldRules.check(challengeResponse);
            return challengeResponse;
        } catch (JsonProcessingException e) {
            throw new ThreeDSException(ErrorCode.DATA_FORMAT_INVALID, "Error on parse JWE object");
        }
    }

    /**
     * Returns the raw body text, which callers then decrypt; a null response or null body gives
     * RECEIVED_MESSAGE_INVALID.
     */
    public String readChallengeResponse(Response acsResponse) throws ThreeDSException, AcsErrorException {
        String body;
        if (acsResponse != null && acsResponse.body() != null) {
            try {
                // string() consumes the body, so it is read once here and the same text serves
                // both the error check and the return value.
                body = acsResponse.body().string();

                Logger.log(LogLevel.DEBUG, "RAW CRes: " + body);

                // parse error message if exists
                try {
                    // A compact JWE string is not valid JSON, so parsing it fails and lands in the
                    // ignored catch; a JSON object whose messageType is "Erro" is turned into
                    // AcsErrorException.
                    ErrorMessage error = objectMapper.readValue(body, ErrorMessage.class);
                    if (MessageType.ERROR.toString().equals(error.messageType)) {
                        throw new AcsErrorException(error.errorDescription, error.errorCode, error.errorDetail);
                    }
                } catch (JsonProcessingException e) {
                    // no error message. ignoring
                }
            } catch (IOException e) {
                // JsonProcessingException is also an IOException, but the inner catch takes it
                // first, so only a failed body read ends up here.
                Logger.log(LogLevel.ERROR, "CRes reading error", e);
                throw new ThreeDSException(ErrorCode.RECEIVED_MESSAGE_INVALID, "CRes reading error");
            }
        } else {
            Logger.log(LogLevel.ERROR, "CRes is empty or no response from ACS");
            throw new ThreeDSException(ErrorCode.RECEIVED_MESSAGE_INVALID, "CRes is empty or no response from ACS");
        }
        return body;
    }

    /**
     * Serializes req, encrypts it with req.acsTransID, the session key and the counter argument,
     * and posts it as application/jose; the Response is returned unread.
     */
    public Response sendCReq(String acsUrl, ChallengeRequest req, byte sdkCounterStoA, SecretKey sessionKey) throws ThreeDSException {
        try {
            String body = objectMapper.writeValueAsString(req);
            Logger.log(LogLevel.DEBUG, "CReq: " + body);

            // JweCrypto gets the counter argument, not req.sdkCounterStoA; both callers pass the
            // parsed form of that same field.
            String encData = JweCrypto.encrypt(body, req.acsTransID, sessionKey, sdkCounterStoA);

            return httpSender.post(acsUrl, encData, JOSE_TYPE);
        } catch (JsonProcessingException e) {
            Logger.log(LogLevel.ERROR, "CReq serialization error", e);
            throw new ThreeDSException(ErrorCode.DATA_FORMAT_INVALID, "CReq serialization error");
        } catch (SocketTimeoutException e) {
            Logger.log(LogLevel.ERROR, "ACS timeout error", e);
            throw new ThreeDSException(ErrorCode.TRANSACTION_TIMED_OUT, "ACS timeout error");
        } catch (IOException e) {
            Logger.log(LogLevel.ERROR, "ACS communication error", e);
            throw new ThreeDSException(ErrorCode.SYSTEM_CONNECTION_FAILURE, "ACS communication error");
        }
    }
}
