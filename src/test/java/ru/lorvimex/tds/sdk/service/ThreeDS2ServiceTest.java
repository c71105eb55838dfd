/*
 * Robolectric tests of ThreeDS2Service. They check what initialize collects as device data and
 * warnings, and that initialize must come before getWarnings and createTransaction and cannot
 * repeat until cleanup. They also check that createTransaction encrypts the device data for the DS
 * certificate's key, whether EC or RSA, and what the transaction's authentication request
 * parameters hold. The initialize helper uses a fixed app id and no UI customization. The
 * createTransaction helper installs a provider that returns the given certificate as both the DS
 * certificate and the root, for any DS id.
 */
package ru.lorvimex.tds.sdk.service;

import android.content.Context;

import app.transaction.TransactionImpl;

import com.emvco3ds.sdk.spec.AuthenticationRequestParameters;
import com.emvco3ds.sdk.spec.ConfigParameters;
import com.emvco3ds.sdk.spec.InvalidInputException;
import com.emvco3ds.sdk.spec.SDKAlreadyInitializedException;
import com.emvco3ds.sdk.spec.SDKNotInitializedException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.ECDHDecrypter;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.util.Base64URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.interfaces.ECPrivateKey;

import okhttp3.tls.HeldCertificate;
import ru.lorvimex.tds.sdk.crypto.TransactionCertificates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * Initialize, createTransaction and the authentication request parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreeDS2ServiceTest {

    final Context context = RuntimeEnvironment.getApplication();
    final ThreeDS2Service sdk = new ThreeDS2Service();

    void initialize() {
        ConfigParameters config = new ConfigParameters();
        config.addParam("common", "sdkAppId", "app-id-1");
        sdk.initialize(context, config, "en-US", null);
    }

    TransactionImpl createTransaction(HeldCertificate ds) {
        // The same self-signed certificate serves as DS certificate and root, so no separate chain
        // is needed.
        sdk.setCertificatesProvider(dsId -> new TransactionCertificates(ds.certificate(), ds.certificate()));
        return sdk.createTransaction("A000000003", "2.1.0");
    }

    @Test
    public void initializeRunsChecksAndCollectsDeviceData() throws Exception {
        initialize();
        // deviceData holds the JSON that initialize collected, before any encryption.
        JsonNode deviceData = new ObjectMapper().readTree(sdk.deviceData);
        assertEquals("Android", deviceData.get("DD").get("C001").asText());
        assertEquals("RE03", deviceData.get("DPNA").get("C011").asText());
        assertEquals("SW03", deviceData.get("SW").get(0).asText());
        // The warning id placed in the device data's SW list is the same one getWarnings reports.
        assertEquals("SW03", sdk.getWarnings().get(0).getID());
    }

    @Test
    public void initializeIsRequiredOnceUntilCleanup() {
        assertThrows(SDKNotInitializedException.class, sdk::getWarnings);
        assertThrows(SDKNotInitializedException.class, () -> sdk.createTransaction("A000000003", "2.1.0"));
        initialize();
        // A second initialize without cleanup throws SDKAlreadyInitializedException.
        assertThrows(SDKAlreadyInitializedException.class, this::initialize);
        sdk.cleanup(context);
        assertThrows(SDKNotInitializedException.class, sdk::getWarnings);
        initialize();
        // After cleanup and a new initialize there is one warning again, not two, so warnings do
        // not pile up across initializations.
        assertEquals(1, sdk.getWarnings().size());
    }

    @Test
    public void createTransactionEncryptsDeviceDataForTheDsKey() throws Exception {
        initialize();
        // With an EC key the device data is encrypted by ECDH key agreement. The agreement's
        // PartyVInfo is the Base64URL of the DS id, A000000003.
        HeldCertificate ec = new HeldCertificate.Builder().ecdsa256().build();
        JWEObject jwe = JWEObject.parse(createTransaction(ec).getAuthenticationRequestParameters().getDeviceData());
        assertEquals(Base64URL.encode("A000000003"), jwe.getHeader().getAgreementPartyVInfo());
        jwe.decrypt(new ECDHDecrypter((ECPrivateKey) ec.keyPair().getPrivate()));
        // The decrypted payload is exactly the device data JSON collected at initialize.
        assertEquals(sdk.deviceData, jwe.getPayload().toString());

        // An RSA DS key is handled by RSA decryption of the same payload.
        HeldCertificate rsa = new HeldCertificate.Builder().rsa2048().build();
        jwe = JWEObject.parse(createTransaction(rsa).getAuthenticationRequestParameters().getDeviceData());
        jwe.decrypt(new RSADecrypter(rsa.keyPair().getPrivate()));
        assertEquals(sdk.deviceData, jwe.getPayload().toString());

        // Message version 2.2.0 is refused, while 2.1.0 is accepted.
        assertThrows(InvalidInputException.class, () -> sdk.createTransaction("A000000003", "2.2.0"));
    }

    @Test
    public void authenticationRequestParametersDescribeTheTransaction() throws Exception {
        initialize();
        TransactionImpl transaction = createTransaction(new HeldCertificate.Builder().build());
        AuthenticationRequestParameters params = transaction.getAuthenticationRequestParameters();
        assertEquals(transaction.sdkTransactionId, params.getSDKTransactionID());
        // 36 characters is the length of a UUID in its hyphenated text form.
        assertEquals(36, params.getSDKTransactionID().length());
        assertEquals("app-id-1", params.getSDKAppID());
        assertEquals(TransactionImpl.SDK_REFERENCE_NUMBER, params.getSDKReferenceNumber());
        // The JWK in the parameters must parse back to the very public key of the transaction's
        // ephemeral key pair.
        assertArrayEquals(transaction.ephemeralKeyPair.getPublic().getEncoded(),
                ECKey.parse(params.getSDKEphemeralPublicKey()).toECPublicKey().getEncoded());
        assertEquals(transaction.deviceData, params.getDeviceData());
        assertEquals("2.1.0", params.getMessageVersion());
    }
}
