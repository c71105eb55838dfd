// Stand-in for the issuer's ACS (Access Control Server), which can't be had here: an HTTPS server on 127.0.0.1
// (okhttp mockwebserver, okhttp-tls certificate) that follows the wire rules of shared/PROJECT.md. It makes the signed
// content for a transaction's ephemeral key, decrypts each CReq and answers from what it received. Test-time code only.
package acs;

import com.emvco3ds.sdk.spec.ChallengeParameters;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.impl.ConcatKDF;
import com.nimbusds.jose.crypto.impl.ECDH;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class AcsStandIn extends Dispatcher implements AutoCloseable {

    /**
     * The server's TLS certificate, one for the JVM, which trusts it through javax.net.ssl.trustStore.
     */
    public static final HeldCertificate TLS = new HeldCertificate.Builder()
            .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build();

    static {
        try {
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("acs", TLS.certificate());
            File file = File.createTempFile("acs-trust", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                trustStore.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public final ObjectMapper mapper = new ObjectMapper();
    public final MockWebServer server = new MockWebServer();
    /**
     * The DS root, which signs the ACS's certificate; the SDK gets it in TransactionCertificates.
     */
    public final HeldCertificate dsRoot = new HeldCertificate.Builder().certificateAuthority(0).commonName("DS root").build();
    public final HeldCertificate acsCertificate = new HeldCertificate.Builder().commonName("ACS").signedBy(dsRoot).build();

    public final String uiType;
    public final String answer;
    /**
     * The challenge's header; a test may make it break the CRes rules.
     */
    public String header = "Payment confirmation";

    /**
     * Every CReq and error message received, as JSON maps, in order.
     */
    public final List<Map<String, Object>> received = new CopyOnWriteArrayList<>();
    public final String acsTransID = UUID.randomUUID().toString();
    public KeyPair ephemeralKeyPair;
    public SecretKey sessionKey;
    public int acsCounter;
    public int resends;

    /**
     * @param uiType the acsUiType of the challenge, "01" to "05"
     * @param answer the entry that authenticates: the code, the option name(s), or the HTML form's otp
     */
    public AcsStandIn(String uiType, String answer) throws Exception {
        this.uiType = uiType;
        this.answer = answer;
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(TLS).build().sslSocketFactory(), false);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String url(String path) {
        return "https://127.0.0.1:" + server.getPort() + path;
    }

    /**
     * What the 3DS server gets in the ARes for the SDK's ephemeral key (the JWK JSON of the
     * authentication request parameters): the ChallengeParameters the app hands to doChallenge.
     */
    public ChallengeParameters challengeParameters(String sdkEphemeralPublicKey, String sdkReferenceNumber) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        ephemeralKeyPair = generator.generateKeyPair();

        ECPublicKey sdkKey = ECKey.parse(sdkEphemeralPublicKey).toECPublicKey();
        SecretKey shared = ECDH.deriveSharedSecret(sdkKey, ephemeralKeyPair.getPrivate(), null);
        byte[] none = ConcatKDF.encodeDataWithLength(new byte[0]);
        sessionKey = new ConcatKDF("SHA-256").deriveKey(shared, 256, none, none,
                ConcatKDF.encodeDataWithLength(sdkReferenceNumber.getBytes(StandardCharsets.UTF_8)),
                ConcatKDF.encodeIntData(256), ConcatKDF.encodeNoData());

        Map<String, Object> content = new LinkedHashMap<>();
        content.put("acsURL", url("/challenge"));
        content.put("acsEphemPubKey", new ECKey.Builder(Curve.P_256, (ECPublicKey) ephemeralKeyPair.getPublic()).build().toJSONObject());
        JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.ES256)
                .x509CertChain(Collections.singletonList(Base64.encode(acsCertificate.certificate().getEncoded()))).build(),
                new Payload(content));
        jws.sign(new ECDSASigner((ECPrivateKey) acsCertificate.keyPair().getPrivate()));

        ChallengeParameters parameters = new ChallengeParameters();
        parameters.set3DSServerTransactionID(UUID.randomUUID().toString());
        parameters.setAcsTransactionID(acsTransID);
        parameters.setAcsSignedContent(jws.serialize());
        return parameters;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            if (request.getPath().startsWith("/logo/")) {
                return new MockResponse().setBody(new okio.Buffer().write(logo(request.getPath())));
            }
            String body = request.getBody().readUtf8();
            if (body.startsWith("{")) {
                // The SDK's error message: plain JSON, recorded and acknowledged.
                received.add(mapper.readValue(body, Map.class));
                return new MockResponse();
            }
            Map<String, Object> creq;
            try {
                creq = read(body);
            } catch (Exception e) {
                return error("101", "CReq cannot be read", e.getMessage());
            }
            received.add(creq);
            return new MockResponse().setHeader("Content-Type", "application/jose; charset=UTF-8").setBody(encrypt(answer(creq)));
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    /**
     * Decrypts a CReq: A128GCM with the first half of the session key, IV 11 bytes 0x00 and the
     * sdkCounterStoA byte, kid the ACS transaction id.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> read(String body) throws Exception {
        JWEObject jwe = JWEObject.parse(body);
        JWEHeader header = jwe.getHeader();
        if (!JWEAlgorithm.DIR.equals(header.getAlgorithm()) || !EncryptionMethod.A128GCM.equals(header.getEncryptionMethod())
                || !acsTransID.equals(header.getKeyID())) {
            throw new IllegalArgumentException("Unexpected JWE header " + header);
        }
        jwe.decrypt(new DirectDecrypter(new SecretKeySpec(Arrays.copyOfRange(sessionKey.getEncoded(), 0, 16), "AES")));
        Map<String, Object> creq = mapper.readValue(jwe.getPayload().toString(), Map.class);
        byte[] iv = jwe.getIV().decode();
        byte[] expected = new byte[12];
        expected[11] = Byte.parseByte((String) creq.get("sdkCounterStoA"));
        if (!Arrays.equals(iv, expected)) {
            throw new IllegalArgumentException("IV does not match sdkCounterStoA");
        }
        return creq;
    }

    /**
     * The CRes for a CReq: the first screen, a new one on resend, a final one for an entry or a
     * cancel.
     */
    public Map<String, Object> answer(Map<String, Object> creq) {
        Map<String, Object> cres = new LinkedHashMap<>();
        cres.put("threeDSServerTransID", creq.get("threeDSServerTransID"));
        cres.put("acsTransID", acsTransID);
        cres.put("sdkTransID", creq.get("sdkTransID"));
        cres.put("messageType", "CRes");
        cres.put("messageVersion", creq.get("messageVersion"));
        cres.put("acsCounterAtoS", String.format("%03d", acsCounter));

        String entry = (String) creq.get("challengeDataEntry");
        if (creq.containsKey("challengeHTMLDataEntry")) {
            String form = (String) creq.get("challengeHTMLDataEntry");
            entry = form.startsWith("otp=") ? form.substring(4) : form;
        }
        boolean oobContinue = Boolean.TRUE.equals(creq.get("oobContinue"));
        if (creq.containsKey("challengeCancel")) {
            cres.put("challengeCompletionInd", "Y");
            cres.put("transStatus", "N");
        } else if ("Y".equals(creq.get("resendChallenge"))) {
            // A resend only raises this count and changes the info text; nothing is sent to the
            // cardholder here, whereas an issuer's ACS sends the challenge information again.
            resends++;
            screen(cres, "A new code was sent (" + resends + ")");
        } else if (entry != null || oobContinue) {
            cres.put("challengeCompletionInd", "Y");
            // Any oobContinue gives transStatus Y here, and any other entry is only compared with
            // the one fixed answer. An issuer's ACS instead decides from the cardholder's actual
            // out-of-band or code authentication.
            cres.put("transStatus", (oobContinue || answer.equals(entry)) ? "Y" : "N");
        } else {
            screen(cres, "Enter the code sent to your phone");
        }
        return cres;
    }

    public void screen(Map<String, Object> cres, String infoText) {
        cres.put("challengeCompletionInd", "N");
        cres.put("acsUiType", uiType);
        cres.put("challengeInfoHeader", header);
        cres.put("challengeInfoText", infoText);
        cres.put("challengeInfoTextIndicator", "Y");
        cres.put("challengeInfoLabel", "Code");
        cres.put("submitAuthenticationLabel", "Submit");
        cres.put("oobContinueLabel", "Continue");
        cres.put("resendInformationLabel", "Send again");
        cres.put("whyInfoLabel", "Why this step?");
        cres.put("whyInfoText", "Your bank confirms that it is you.");
        cres.put("expandInfoLabel", "Help");
        cres.put("expandInfoText", "Call your bank if the code does not come.");
        cres.put("issuerImage", images("issuer"));
        cres.put("psImage", images("ps"));
        if ("02".equals(uiType) || "03".equals(uiType)) {
            cres.put("challengeSelectInfo", Arrays.asList(
                    Collections.singletonMap("phone", "SMS to the phone"),
                    Collections.singletonMap("email", "E-mail"),
                    Collections.singletonMap("push", "Push to the bank app")));
        }
        if ("05".equals(uiType)) {
            String html = "<html><body><p>" + infoText + "</p><form action=\"https://emv3ds/challenge\" method=\"get\">"
                    + "<input type=\"text\" name=\"otp\"/><input type=\"submit\" value=\"Submit\"/></form></body></html>";
            cres.put("acsHTML", Base64URL.encode(html).toString());
        }
    }

    public Map<String, Object> images(String name) {
        Map<String, Object> urls = new LinkedHashMap<>();
        for (String density : new String[]{"medium", "high", "extraHigh"}) {
            urls.put(density, url("/logo/" + name + "-" + density + ".png"));
        }
        return urls;
    }

    /**
     * A CRes: A128GCM with the second half of the session key, IV 11 bytes 0xFF and the
     * acsCounterAtoS byte.
     */
    public String encrypt(Map<String, Object> cres) throws Exception {
        String header = new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128GCM).keyID(acsTransID).build()
                .toBase64URL().toString();
        byte[] iv = new byte[12];
        Arrays.fill(iv, (byte) 0xFF);
        iv[11] = (byte) acsCounter++;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(sessionKey.getEncoded(), 16, 32), "AES"),
                new GCMParameterSpec(128, iv));
        cipher.updateAAD(header.getBytes(StandardCharsets.US_ASCII));
        byte[] sealed = cipher.doFinal(mapper.writeValueAsBytes(cres));
        return header + ".." + Base64URL.encode(iv) + "." + Base64URL.encode(Arrays.copyOf(sealed, sealed.length - 16))
                + "." + Base64URL.encode(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length));
    }

    public MockResponse error(String code, String description, String detail) throws Exception {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("messageType", "Erro");
        error.put("messageVersion", "2.1.0");
        error.put("acsTransID", acsTransID);
        error.put("errorComponent", "A");
        error.put("errorCode", code);
        error.put("errorDescription", description);
        error.put("errorDetail", detail);
        error.put("errorMessageType", "CReq");
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(mapper.writeValueAsString(error));
    }

    /**
     * A small solid PNG, a colour for each logo.
     */
    public byte[] logo(String path) throws Exception {
        BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        int colour = path.contains("issuer") ? 0x1565C0 : 0xE65100;
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Override
    public void close() throws Exception {
        server.shutdown();
    }
}
