/*
 * Runs one 3DS transaction: a P-256 ephemeral key pair made in the constructor, the authentication
 * request parameters that expose its public key, and the challenge exchange with the ACS.
 * doChallenge verifies the ACS signed content, derives the session key, starts the timer,
 * registers this object in ChallengeCallbackRegistry and sends the first CReq on a single-thread
 * executor. Each CRes either completes the challenge or opens the screen for its acsUiType; that
 * screen finds this object by sdkTransactionId and calls submit, cancel or abort. doChallenge must
 * run before those calls, because it sets messageBuilder, receiver and the session key. The
 * finished flag, claimed through end(), lets only the first of completion, error, cancel or
 * timeout reach the receiver, and that first caller also releases the timer, the registry entry
 * and the image cache.
 */
package app.transaction;

import app.challenge.ChallengeCallback;
import app.challenge.ChallengeCallbackRegistry;
import app.crypto.JweCrypto;
import app.download.ImageDownloadTask;
import app.error.AcsErrorException;
import app.error.ErrorCode;
import app.error.ThreeDSException;
import app.log.LogLevel;
import app.log.Logger;
import app.model.ChallengeCancelIndicator;
import app.model.ChallengeRequest;
import app.model.ChallengeResponse;
import app.model.ImageUrls;
import app.model.ResendChallengeFlag;
import app.model.TransactionStatus;
import app.network.AcsMessenger;
import app.network.HttpSender;
import app.ui.challenge.ChallengeActivity;
import app.ui.progress.SdkProgressDialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.emvco3ds.sdk.spec.AuthenticationRequestParameters;
import com.emvco3ds.sdk.spec.ChallengeParameters;
import com.emvco3ds.sdk.spec.ChallengeStatusReceiver;
import com.emvco3ds.sdk.spec.ErrorMessage;
import com.emvco3ds.sdk.spec.InvalidInputException;
import com.emvco3ds.sdk.spec.ProtocolErrorEvent;
import com.emvco3ds.sdk.spec.RuntimeErrorEvent;
import com.emvco3ds.sdk.spec.Transaction;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.util.X509CertUtils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKey;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.crypto.TransactionCertificates;
import ru.lorvimex.tds.sdk.ui.activity.HtmlChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.MultiSelectChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.OutOfBandChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.SingleSelectChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.TextChallengeActivity;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;

/**
 * One 3DS transaction: its ephemeral key pair and authentication request parameters, and the
 * challenge that it runs with the ACS. Every challenge ends in exactly one call on its
 * ChallengeStatusReceiver.
 */
public class TransactionImpl implements Transaction, ChallengeCallback {

    /**
     * Sent in the authentication request parameters and also used as PartyVInfo in the session key
     * derivation, so the ACS must derive its key with this same value.
     */
    public static final String SDK_REFERENCE_NUMBER = "3DS_LOA_SDK_LRVX_020100_00001";
    /**
     * Broadcast by release with the sdkTransactionId extra, so receivers can tell which
     * transaction closed.
     */
    public static final String TRANSACTION_CLOSED_ACTION = "ru.lorvimex.tds.sdk.transaction.TRANSACTION_CLOSED_ACTION";

    public final String messageVersion;
    public final String deviceData;
    public final String sdkAppId;
    public final SdkUiCustomization uiCustomization;
    public final TransactionCertificates certificates;
    public final Context context;

    /**
     * A random id for each transaction; it keys the callback registry and goes into every screen
     * Intent and the closed broadcast.
     */
    public final String sdkTransactionId = UUID.randomUUID().toString();
    public final KeyPair ephemeralKeyPair;
    public final AcsMessenger acsMessenger;
    public final ImageLoader imageLoader;
    /**
     * One thread, so the CReqs of a challenge go out one after another.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Starts at 0. Every CReq, cancellations included, takes the next value, formatted by
     * nextCounter.
     */
    public final AtomicInteger sdkCounter = new AtomicInteger();
    /**
     * Set by end() or close(). Once true, a CRes that arrives later is dropped and the receiver
     * gets no further call.
     */
    public final AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * Set by doChallenge, with messageBuilder and timer. acsUrl and sessionKey are set by
     * readSignedContent, and acsUiType is taken from the last CRes that opened a screen.
     */
    public ChallengeStatusReceiver receiver;
    public MessageBuilder messageBuilder;
    public TransactionTimer timer;
    public String acsUrl;
    public SecretKey sessionKey;
    public String acsUiType;

    public TransactionImpl(String messageVersion, String deviceData, String sdkAppId, SdkUiCustomization uiCustomization,
                           ObjectMapper mapper, TransactionCertificates certificates, Context context) {
        this.messageVersion = messageVersion;
        this.deviceData = deviceData;
        this.sdkAppId = sdkAppId;
        this.uiCustomization = uiCustomization;
        this.certificates = certificates;
        this.context = context;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // secp256r1 is the P-256 curve that getAuthenticationRequestParameters names in the
            // JWK and that the session key derivation expects.
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            ephemeralKeyPair = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create the ephemeral key pair", e);
        }
        HttpSender httpSender = new HttpSender();
        acsMessenger = new AcsMessenger(httpSender, mapper);
        // Logos are cached under the app's cache directory and chosen for the screen's densityDpi.
        imageLoader = new ImageLoader(context.getCacheDir().getPath(),
                context.getResources().getDisplayMetrics().densityDpi, httpSender);
    }

    @Override
    public AuthenticationRequestParameters getAuthenticationRequestParameters() {
        // Only the public half is written, as a P-256 JWK JSON string, and it is rebuilt on each
        // call.
        String ephemeralPublicKey = new ECKey.Builder(Curve.P_256, (ECPublicKey) ephemeralKeyPair.getPublic())
                .build().toJSONString();
        return new AuthRequestParams(sdkTransactionId, deviceData, ephemeralPublicKey, sdkAppId,
                SDK_REFERENCE_NUMBER, messageVersion);
    }

    @Override
    public ProgressDialog getProgressView(Activity currentActivity) {
        return new SdkProgressDialog(currentActivity, R.style.SdkProgressViewTheme);
    }

    /**
     * Checks the ACS signed content, derives the session key, starts the timer and sends the first
     * CReq; the screen for the first CRes opens from currentActivity.
     *
     * @param timeOut the challenge timeout in minutes, 5 at least
     */
    @Override
    public void doChallenge(Activity currentActivity, ChallengeParameters challengeParameters,
                            ChallengeStatusReceiver challengeStatusReceiver, int timeOut) {
        if (currentActivity == null || challengeParameters == null || challengeStatusReceiver == null) {
            throw new InvalidInputException("doChallenge arguments cannot be null");
        }
        if (timeOut < 5) {
            throw new InvalidInputException("Challenge timeout must be 5 minutes at least");
        }
        // receiver and messageBuilder are set before the signed content is read, because the
        // failure path below reports through receiver.
        receiver = challengeStatusReceiver;
        messageBuilder = new MessageBuilder(challengeParameters.get3DSServerTransactionID(),
                challengeParameters.getAcsTransactionID(), sdkTransactionId, messageVersion);
        try {
            readSignedContent(challengeParameters.getAcsSignedContent());
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "ACS signed content is invalid", e);
            // At this point the timer is still null, and release skips it in that case.
            if (end()) {
                receiver.runtimeError(new RuntimeErrorEvent(null, "ACS signed content is invalid: " + e.getMessage()));
            }
            return;
        }
        timer = new TransactionTimer(sdkTransactionId, timeOut * 60 * 1000, this::onTimeout);
        timer.start();
        // The callback is registered before the first send, so the screen opened by the first CRes
        // can already find this transaction.
        ChallengeCallbackRegistry.register(sdkTransactionId, this);
        send(messageBuilder.buildChallengeRequest(), currentActivity);
    }

    /**
     * Verifies the compact JWS with its x5c certificate, that certificate with the DS root, and
     * takes acsURL and the session key from its payload.
     */
    @SuppressWarnings("unchecked")
    public void readSignedContent(String signedContent) throws Exception {
        JWSObject jws = JWSObject.parse(signedContent);
        // The first x5c certificate is taken as the ACS certificate. verify throws if it was not
        // signed by the DS root's key.
        X509Certificate acsCertificate = X509CertUtils.parse(jws.getHeader().getX509CertChain().get(0).decode());
        acsCertificate.verify(certificates.getRootCertificate().getPublicKey());
        // The verifier factory picks the algorithm from the JWS header and checks the signature
        // with the ACS certificate's key.
        if (!jws.verify(new DefaultJWSVerifierFactory().createJWSVerifier(jws.getHeader(), acsCertificate.getPublicKey()))) {
            throw new SecurityException("Signature does not match the ACS certificate");
        }
        Map<String, Object> payload = jws.getPayload().toJSONObject();
        ECPublicKey acsEphemeralKey = ECKey.parse((Map<String, Object>) payload.get("acsEphemPubKey")).toECPublicKey();
        acsUrl = (String) payload.get("acsURL");
        // The 32-byte key is split in two: JweCrypto encrypts CReqs with its first 16 bytes and
        // decrypts CRes messages with its last 16.
        sessionKey = JweCrypto.deriveSessionKey(acsEphemeralKey, (ECPrivateKey) ephemeralKeyPair.getPrivate(), SDK_REFERENCE_NUMBER);
    }

    @Override
    public void submit(Activity activity, String data, ResendChallengeFlag resendChallenge, boolean oobContinue) {
        // Each submit builds a new CReq. For an HTML screen (acsUiType "05") the entry goes into
        // challengeHTMLDataEntry, for every other type into challengeDataEntry.
        ChallengeRequest request = messageBuilder.buildChallengeRequest();
        if ("05".equals(acsUiType)) {
            request.challengeHTMLDataEntry = data;
        } else {
            request.challengeDataEntry = data;
        }
        request.resendChallenge = resendChallenge;
        // The flag is set only when true; otherwise the builder's value stays.
        if (oobContinue) {
            request.oobContinue = true;
        }
        send(request, activity);
    }

    @Override
    public void cancel() {
        // end() runs first, so a CRes or timeout that arrives at the same time cannot report too.
        // The cancel CReq is sent asynchronously, and receiver.cancelled does not wait for it.
        if (end()) {
            sendCancel(ChallengeCancelIndicator.BY_CARDHOLDER);
            receiver.cancelled();
        }
    }

    @Override
    public void abort() {
        if (end()) {
            sendCancel(ChallengeCancelIndicator.TRANSACTION_ERROR);
            receiver.runtimeError(new RuntimeErrorEvent(null, "Challenge screen cannot go on"));
        }
    }

    /**
     * Run by the timer when the challenge timeout passes.
     */
    public void onTimeout() {
        if (end()) {
            sendCancel(ChallengeCancelIndicator.SDK_TRANSACTION_TIMEOUT);
            receiver.timedout();
        }
    }

    /**
     * Closes an open challenge screen, stops the timer and deletes the downloaded logos.
     */
    @Override
    public void close() {
        // close sets finished directly instead of claiming it through end(), so no receiver call
        // follows, and a CRes that is still in flight is dropped by the check in send.
        finished.set(true);
        release();
    }

    public void sendCancel(ChallengeCancelIndicator indicator) {
        ChallengeRequest request = messageBuilder.buildChallengeRequest();
        request.challengeCancel = indicator;
        // Cancel CReqs skip the executor, so the counter is taken here rather than in send.
        request.sdkCounterStoA = nextCounter();
        acsMessenger.sendCReqAsync(acsUrl, request, sessionKey);
    }

    public String nextCounter() {
        // Three digits, zero-padded: 0 gives "000" and 7 gives "007"; 1000 and above print in
        // full.
        return String.format("%03d", sdkCounter.getAndIncrement());
    }

    /**
     * Sends the CReq in the background; a final CRes completes the challenge, any other opens its
     * screen from the given activity in place of the old one.
     */
    public void send(ChallengeRequest request, Activity activity) {
        executor.execute(() -> {
            try {
                // The counter is taken on the executor thread just before the exchange, so the
                // values follow the order in which CReqs go out.
                request.sdkCounterStoA = nextCounter();
                ChallengeResponse response = acsMessenger.exchangeChallenge(acsUrl, request, sessionKey);
                // If cancel, timeout, abort or close finished the transaction during the network
                // call, the response is ignored.
                if (finished.get()) {
                    return;
                }
                if ("Y".equals(response.challengeCompletionInd)) {
                    // The transStatus string is converted to the TransactionStatus enum through
                    // the messenger's ObjectMapper.
                    TransactionStatus status = acsMessenger.objectMapper.convertValue(response.transStatus, TransactionStatus.class);
                    if (end()) {
                        receiver.completed(new TransactionCompletion(sdkTransactionId, status));
                    }
                } else {
                    // screenIntent waits for the logo downloads and throws on an unknown
                    // acsUiType, in which case acsUiType keeps its previous value.
                    Intent intent = screenIntent(activity, response);
                    acsUiType = response.acsUiType;
                    activity.startActivity(intent);
                    // The app's own activity, which doChallenge was given, stays open.
                    if (activity instanceof ChallengeActivity) {
                        // Closing the old challenge screen after the new one starts replaces it,
                        // so only one challenge screen stays on the stack.
                        activity.finish();
                    }
                }
            } catch (AcsErrorException e) {
                // The ACS sent an error message. It is passed to the receiver with the ACS's own
                // code, and nothing is sent back.
                if (end()) {
                    receiver.protocolError(new ProtocolErrorEvent(sdkTransactionId,
                            new ErrorMessage(sdkTransactionId, e.code, e.getMessage(), e.detail)));
                }
            } catch (ThreeDSException e) {
                // A failure on the SDK side is first reported to the ACS. The receiver then gets
                // the code's value; for example, RECEIVED_MESSAGE_INVALID gives "101".
                acsMessenger.sendErrorMessage(acsUrl, messageBuilder.buildErrorMessage(e.errorCode, e.getMessage(), e.detail));
                if (end()) {
                    receiver.protocolError(new ProtocolErrorEvent(sdkTransactionId,
                            new ErrorMessage(sdkTransactionId, e.errorCode.value, e.getMessage(), e.detail)));
                }
            } catch (Exception e) {
                // Any other failure becomes a runtime error whose text is the exception's
                // toString.
                Logger.log(LogLevel.ERROR, "Challenge failed", e);
                if (end()) {
                    receiver.runtimeError(new RuntimeErrorEvent(null, String.valueOf(e)));
                }
            }
        });
    }

    /**
     * The Intent of the screen for the CRes's acsUiType, with the logos downloaded.
     */
    public Intent screenIntent(Context from, ChallengeResponse response) throws Exception {
        Class<?> screen;
        // The acsUiType values "01" to "05" select the text, single-select, multi-select,
        // out-of-band and HTML screens.
        if ("01".equals(response.acsUiType)) {
            screen = TextChallengeActivity.class;
        } else if ("02".equals(response.acsUiType)) {
            screen = SingleSelectChallengeActivity.class;
        } else if ("03".equals(response.acsUiType)) {
            screen = MultiSelectChallengeActivity.class;
        } else if ("04".equals(response.acsUiType)) {
            screen = OutOfBandChallengeActivity.class;
        } else if ("05".equals(response.acsUiType)) {
            screen = HtmlChallengeActivity.class;
        } else {
            // The send branch for ThreeDSException reports this as error 203 to both the ACS and
            // the receiver.
            throw new ThreeDSException(ErrorCode.DATA_FORMAT_INVALID, "acsUiType " + response.acsUiType + " is invalid");
        }
        // The screen reads its content from these extras. For the out-of-band type "04", the
        // submit button's label is oobContinueLabel.
        return new Intent(from, screen)
                .putExtra("sdkTransactionId", sdkTransactionId)
                .putExtra("uiCustomization", uiCustomization)
                .putExtra("messageVersion", messageVersion)
                .putExtra("challengeInfoHeader", response.challengeInfoHeader)
                .putExtra("challengeInfoText", response.challengeInfoText)
                .putExtra("challengeInfoTextIndicator", response.challengeInfoTextIndicator)
                .putExtra("challengeInfoLabel", response.challengeInfoLabel)
                .putExtra("challengeAddInfo", response.challengeAddInfo)
                .putExtra("submitAuthenticationLabel", "04".equals(response.acsUiType)
                        ? response.oobContinueLabel : response.submitAuthenticationLabel)
                .putExtra("resendInformationLabel", response.resendInformationLabel)
                .putExtra("whyInfoLabel", response.whyInfoLabel)
                .putExtra("whyInfoText", response.whyInfoText)
                .putExtra("expandInfoLabel", response.expandInfoLabel)
                .putExtra("expandInfoText", response.expandInfoText)
                .putParcelableArrayListExtra("challengeSelectInfo", response.challengeSelectInfo)
                .putExtra("issuerLogoPath", downloadLogo(response.issuerImage, ImageLoader.ImageType.ISSUER_LOGO))
                .putExtra("psLogoPath", downloadLogo(response.psImage, ImageLoader.ImageType.PS_LOGO))
                .putExtra("acsHtml", response.acsHTML)
                .putExtra("acsHTMLRefresh", response.acsHTMLRefresh);
    }

    /**
     * Downloads the logo for the screen's density; its file path, or null.
     */
    public String downloadLogo(ImageUrls urls, ImageLoader.ImageType type) throws Exception {
        // Without image URLs, or when loadImage returns no task, the path is null. Otherwise
        // task.get() blocks until the download finishes.
        ImageDownloadTask task = urls == null ? null
                : imageLoader.loadImage(imageLoader.pickUrlForDensity(urls), sdkTransactionId, type);
        return task == null ? null : task.get();
    }

    /**
     * Ends the challenge once: true for the first caller, who reports the outcome.
     */
    public boolean end() {
        // getAndSet is atomic, so among racing callers only the first sees false here and goes on.
        if (finished.getAndSet(true)) {
            return false;
        }
        // Resources are released before the caller reports, so the timer is stopped and open
        // screens are told the transaction closed before the receiver call.
        release();
        return true;
    }

    public void release() {
        // The timer is null when doChallenge failed before starting it.
        if (timer != null) {
            timer.cancel();
        }
        ChallengeCallbackRegistry.unregister(sdkTransactionId);
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(TRANSACTION_CLOSED_ACTION).putExtra("sdkTransactionId", sdkTransactionId));
        // Closing the cache ends the image loader's use for this transaction; later logo downloads
        // should not be expected to work.
        imageLoader.cache.close();
    }
}
