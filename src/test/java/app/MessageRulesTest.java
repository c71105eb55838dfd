/*
 * Robolectric tests of message handling. They cover FieldRules.check on a ChallengeResponse, how
 * Jackson reads challengeSelectInfo and writes whitelistingDataEntry, the comma join of
 * ChallengeDataEncoder.encode, and a JWE round trip with AcsStandIn. The rule tests start from a
 * CRes that passes, change one field, and expect a ThreeDSException with a given ErrorCode. The
 * JWE test first checks that the SDK and AcsStandIn derive the same session key, then encrypts and
 * decrypts in both directions.
 */
package app;

import acs.AcsStandIn;

import app.crypto.JweCrypto;
import app.error.ErrorCode;
import app.error.ThreeDSException;
import app.model.ChallengeRequest;
import app.model.ChallengeResponse;
import app.model.WhitelistingFlag;
import app.parse.FieldRules;
import app.util.ChallengeDataEncoder;

import com.emvco3ds.sdk.spec.ChallengeParameters;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/**
 * The CRes rules, the challengeSelectInfo and multi-select encodings, and the CReq/CRes JWE wire
 * rules checked against the ACS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

    /** A CRes with every @Sensitive field, its lengths at the bounds. */
    private static ChallengeResponse cres() {
        ChallengeResponse cres = new ChallengeResponse();
        // Three characters pass; the tooShort case shows that two characters give
        // DATA_FORMAT_INVALID.
        cres.acsCounterAtoS = "000";
        cres.threeDSServerTransID = UUID.randomUUID().toString();
        cres.acsTransID = UUID.randomUUID().toString();
        cres.sdkTransID = UUID.randomUUID().toString();
        cres.messageVersion = "2.1.0";
        cres.messageType = "CRes";
        cres.challengeCompletionInd = "N";
        // Exactly 45 characters, a length that passes; cresRules appends one character to make 46
        // and get a format error.
        cres.challengeInfoHeader = String.join("", Collections.nCopies(45, "h"));
        return cres;
    }

    private static ErrorCode errorOf(ChallengeResponse cres) {
        // assertThrows fails the test if check returns normally; otherwise the caught exception's
        // errorCode is returned for comparison.
        return assertThrows(ThreeDSException.class, () -> FieldRules.check(cres)).errorCode;
    }

    @Test
    public void cresRules() throws Exception {
        // The unchanged CRes must pass first. Otherwise the failures below would not prove
        // anything about the one field each case changes.
        FieldRules.check(cres());

        ChallengeResponse missing = cres();
        missing.challengeCompletionInd = null;
        // A null required field is reported as missing, not as a format error.
        assertEquals(ErrorCode.REQUIRED_DATA_ELEMENT_MISSING, errorOf(missing));

        ChallengeResponse tooLong = cres();
        tooLong.challengeInfoHeader += "h";
        assertEquals(ErrorCode.DATA_FORMAT_INVALID, errorOf(tooLong));

        ChallengeResponse tooShort = cres();
        tooShort.acsCounterAtoS = "01";
        assertEquals(ErrorCode.DATA_FORMAT_INVALID, errorOf(tooShort));
    }

    @Test
    public void selectInfoEntries() throws Exception {
        // challengeSelectInfo mixes an object with two keys and a plain string.
        ChallengeResponse cres = new ObjectMapper().readValue(
                "{\"challengeSelectInfo\":[{\"phone\":\"SMS\",\"email\":\"E-mail\"},\"push\"]}", ChallengeResponse.class);
        // From the two-key object the entry keeps the last pair, "email" with "E-mail"; the first
        // pair is not kept.
        assertEquals("email", cres.challengeSelectInfo.get(0).name);
        assertEquals("E-mail", cres.challengeSelectInfo.get(0).value);
        // A bare string entry is read as null instead of failing the parse.
        assertNull(cres.challengeSelectInfo.get(1));
    }

    @Test
    public void creqSendsWhitelistingUnderItsKey() throws Exception {
        ChallengeRequest creq = new ChallengeRequest();
        creq.whitelistingDataEntry = WhitelistingFlag.YES;
        // Reading the written JSON back as a tree checks both the key name whitelistingDataEntry
        // and the "Y" that WhitelistingFlag.YES becomes.
        assertEquals("Y", new ObjectMapper().readTree(new ObjectMapper().writeValueAsString(creq)).path("whitelistingDataEntry").asText());
    }

    @Test
    public void multiSelectEntryIsCommaSeparated() {
        // The values are joined with no space after the comma.
        assertEquals("phone,push", ChallengeDataEncoder.encode(Arrays.asList("phone", "push")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void jweWireRules() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // secp256r1 is the P-256 curve, matching the Curve.P_256 used for the JWK below.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair sdk = generator.generateKeyPair();
        // Both sides feed this reference number into the key derivation, so the keys match only if
        // both use the same value.
        String reference = "3DS_LOA_SDK_TEST_0001";
        // AcsStandIn is AutoCloseable, so try-with-resources closes it even when an assertion
        // fails.
        try (AcsStandIn acs = new AcsStandIn("01", "123456")) {
            // The SDK public key goes to AcsStandIn as JWK JSON. The returned acsSignedContent is
            // a JWS whose payload carries the ACS ephemeral key.
            ChallengeParameters parameters = acs.challengeParameters(
                    new ECKey.Builder(Curve.P_256, (ECPublicKey) sdk.getPublic()).build().toJSONString(), reference);
            Map<String, Object> payload = JWSObject.parse(parameters.getAcsSignedContent()).getPayload().toJSONObject();
            // acsEphemPubKey is a JWK object inside the payload map; this cast is why the method
            // suppresses unchecked warnings.
            ECPublicKey acsKey = ECKey.parse((Map<String, Object>) payload.get("acsEphemPubKey")).toECPublicKey();
            SecretKey key = JweCrypto.deriveSessionKey(acsKey, (ECPrivateKey) sdk.getPrivate(), reference);
            // Equal encoded bytes show that both sides derived the same session key, each from its
            // own private key and the other side's public key.
            assertArrayEquals(acs.sessionKey.getEncoded(), key.getEncoded());

            // The stand-in checks the kid, the key half and that the IV ends in the counter byte.
            String creq = JweCrypto.encrypt("{\"sdkCounterStoA\":\"003\"}", acs.acsTransID, key, (byte) 3);
            // Counter byte 3 agrees with the payload's "003", and read gives back the decrypted
            // fields.
            assertEquals("003", acs.read(creq).get("sdkCounterStoA"));

            // The reverse direction: AcsStandIn encrypts a CRes map, and decrypt must return
            // exactly this JSON text.
            String cres = acs.encrypt(Collections.singletonMap("transStatus", "Y"));
            assertEquals("{\"transStatus\":\"Y\"}", JweCrypto.decrypt(cres, key));

            // One changed character of the cipher text breaks the GCM tag.
            String[] parts = cres.split("\\.");
            // parts[3] is the fourth part of the compact JWE, the cipher text. Its first character
            // is swapped between A and B, so it always changes.
            parts[3] = (parts[3].charAt(0) == 'A' ? "B" : "A") + parts[3].substring(1);
            String tampered = String.join(".", parts);
            // A failed tag check comes out as RECEIVED_MESSAGE_INVALID, not as a raw crypto
            // exception.
            assertEquals(ErrorCode.RECEIVED_MESSAGE_INVALID,
                    assertThrows(ThreeDSException.class, () -> JweCrypto.decrypt(tampered, key)).errorCode);
        }
    }
}
