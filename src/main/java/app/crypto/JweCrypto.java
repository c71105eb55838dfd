package app.crypto;

import app.error.ErrorCode;
import app.error.ThreeDSException;
import app.log.LogLevel;
import app.log.Logger;

import com.emvco3ds.sdk.spec.SDKRuntimeException;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.ECDHEncrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.impl.ConcatKDF;
import com.nimbusds.jose.crypto.impl.ECDH;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * JWE encryption of the challenge messages (CReq/CRes) and the device data, and the session key
 * derivation.
 */
public final class JweCrypto {

    /**
     * Encrypts a CReq: compact JWE {"alg":"dir","enc":"A128GCM","kid":kid} with the first 16 bytes
     * of the session key and the IV 11 bytes 0x00 then the counter byte.
     */
    public static String encrypt(String body, String kid, SecretKey sessionKey, byte counter) {
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", "dir");
        header.put("enc", "A128GCM");
        header.put("kid", kid);
        Base64URL protectedHeader = Base64URL.encode(JSONObjectUtils.toJSONString(header));

        byte[] key = Arrays.copyOfRange(sessionKey.getEncoded(), 0, 16);
        byte[] iv = new byte[12];
        iv[11] = counter;

        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(protectedHeader.toString().getBytes(StandardCharsets.US_ASCII));
            // The JDK appends the 16-byte tag to the cipher text.
            byte[] out = cipher.doFinal(body.getBytes(StandardCharsets.UTF_8));
            byte[] cipherText = Arrays.copyOfRange(out, 0, out.length - 16);
            byte[] tag = Arrays.copyOfRange(out, out.length - 16, out.length);

            return protectedHeader + ".." + Base64URL.encode(iv) + "." + Base64URL.encode(cipherText) + "." + Base64URL.encode(tag);
        } catch (GeneralSecurityException e) {
            Logger.log(LogLevel.ERROR, "CReq encryption error", e);
            throw new SDKRuntimeException(e);
        }
    }

    /**
     * Decrypts a CRes (compact JWE, dir/A128GCM) with the last 16 bytes of the session key.
     */
    public static String decrypt(String jwe, SecretKey sessionKey) throws ThreeDSException {
        byte[] encoded = sessionKey.getEncoded();
        byte[] key = Arrays.copyOfRange(encoded, encoded.length - 16, encoded.length);
        try {
            JWEObject jweObject = JWEObject.parse(jwe);
            jweObject.decrypt(new DirectDecrypter(key));
            return jweObject.getPayload().toString();
        } catch (ParseException | JOSEException e) {
            Logger.log(LogLevel.ERROR, "CRes decryption error", e);
            throw new ThreeDSException(ErrorCode.RECEIVED_MESSAGE_INVALID, "CRes decryption error");
        }
    }

    /**
     * Encrypts the device data for an EC DS key: ECDH-ES, A128CBC-HS256, apv = base64url(dsId).
     */
    public static String encryptWithEcKey(String payload, ECPublicKey dsKey, String dsId) {
        JWEHeader header = new JWEHeader.Builder(JWEAlgorithm.ECDH_ES, EncryptionMethod.A128CBC_HS256)
                .agreementPartyVInfo(Base64URL.encode(dsId))
                .build();
        try {
            JWEObject jweObject = new JWEObject(header, new Payload(payload));
            jweObject.encrypt(new ECDHEncrypter(dsKey));
            return jweObject.serialize();
        } catch (JOSEException e) {
            Logger.log(LogLevel.ERROR, "Device data encryption error", e);
            throw new SDKRuntimeException(e);
        }
    }

    /**
     * Encrypts the device data for an RSA DS key: RSA-OAEP-256, A128CBC-HS256.
     */
    public static String encryptWithRsaKey(String payload, RSAPublicKey dsKey) {
        JWEHeader header = new JWEHeader(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128CBC_HS256);
        try {
            JWEObject jweObject = new JWEObject(header, new Payload(payload));
            jweObject.encrypt(new RSAEncrypter(dsKey));
            return jweObject.serialize();
        } catch (JOSEException e) {
            Logger.log(LogLevel.ERROR, "Device data encryption error", e);
            throw new SDKRuntimeException(e);
        }
    }

    /**
     * Derives the 32-byte session key: ECDH on P-256, then Concat KDF (SHA-256) as in JWE's
     * ECDH-ES with an empty algorithm id and PartyUInfo and PartyVInfo = the SDK reference number.
     */
    public static SecretKey deriveSessionKey(ECPublicKey acsEphemeralPublicKey, ECPrivateKey sdkEphemeralPrivateKey, String sdkReferenceNumber) {
        try {
            SecretKey sharedSecret = ECDH.deriveSharedSecret(acsEphemeralPublicKey, sdkEphemeralPrivateKey, null);
            return new ConcatKDF("SHA-256").deriveKey(
                    sharedSecret,
                    256,
                    ConcatKDF.encodeDataWithLength(new byte[0]),
                    ConcatKDF.encodeDataWithLength(new byte[0]),
                    ConcatKDF.encodeDataWithLength(sdkReferenceNumber.getBytes(StandardCharsets.UTF_8)),
                    ConcatKDF.encodeIntData(256),
                    ConcatKDF.encodeNoData());
        } catch (JOSEException e) {
            Logger.log(LogLevel.ERROR, "Session key derivation error", e);
            throw new SDKRuntimeException(e);
        }
    }
}
