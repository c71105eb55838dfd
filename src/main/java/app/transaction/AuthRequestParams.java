package app.transaction;

import com.emvco3ds.sdk.spec.AuthenticationRequestParameters;

/**
 * Provides all the parameters and data that are necessary for the SDK to generate the authentication request of the
 * device information gathered.
 * Implementation of the interface AuthenticationRequestParameters
 */
public final class AuthRequestParams implements AuthenticationRequestParameters {

    /**
     * Values are stored as given, with no null or format checks, and each getter returns its field
     * unchanged.
     */
    public final String ephemeralPublicKey;
    public final String deviceData;
    public final String sdkTransactionId;
    public final String sdkAppId;
    public final String sdkReferenceNumber;
    public final String messageVersion;

    /**
     * Creates an instance of AuthRequestParams
     *
     * @param sdkTransactionId     the SDK transaction id defined by EMVCo
     * @param deviceData           the device information gathered
     * @param ephemeralPublicKey   the public key based on ephemeral keys
     * @param sdkApplicationId     the SDK application id
     * @param sdkReferenceNumber   the SDK reference id
     * @param messageVersion       the Message version
     */
    public AuthRequestParams(String sdkTransactionId, String deviceData, String ephemeralPublicKey,
                             String sdkApplicationId, String sdkReferenceNumber, String messageVersion) {
        // Argument order (transaction id, device data, key, app id, reference number, version)
        // differs from field order. All six are Strings, so a swapped argument still compiles and
        // silently lands in the wrong getter.
        this.deviceData = deviceData;
        this.sdkTransactionId = sdkTransactionId;
        this.sdkAppId = sdkApplicationId;
        this.sdkReferenceNumber = sdkReferenceNumber;
        this.ephemeralPublicKey = ephemeralPublicKey;
        this.messageVersion = messageVersion;
    }

    @Override
    public String getDeviceData() {
        return deviceData;
    }

    @Override
    public String getSDKTransactionID() {
        return sdkTransactionId;
    }

    @Override
    public String getSDKAppID() {
        return sdkAppId;
    }

    @Override
    public String getSDKReferenceNumber() {
        return sdkReferenceNumber;
    }

    @Override
    public String getSDKEphemeralPublicKey() {
        return ephemeralPublicKey;
    }

    @Override
    public String getMessageVersion() {
        return messageVersion;
    }

}
