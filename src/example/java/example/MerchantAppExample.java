/*
 * Drives the SDK as a merchant app would, inside a Robolectric test against an AcsStandIn. It
 * initializes the SDK with a random sdkAppId, supplies DS certificates through the certificate
 * provider, creates a transaction and prints its authentication request parameters. It then starts
 * a challenge, waits for the text challenge screen the SDK opens, types the code and presses
 * submit. The single outcome reported to the ChallengeStatusReceiver is passed from the SDK's
 * background thread to the test thread through a one-slot queue.
 */
package example;

import acs.AcsStandIn;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.emvco3ds.sdk.spec.AuthenticationRequestParameters;
import com.emvco3ds.sdk.spec.ChallengeStatusReceiver;
import com.emvco3ds.sdk.spec.CompletionEvent;
import com.emvco3ds.sdk.spec.ConfigParameters;
import com.emvco3ds.sdk.spec.ProtocolErrorEvent;
import com.emvco3ds.sdk.spec.RuntimeErrorEvent;
import com.emvco3ds.sdk.spec.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.tls.HeldCertificate;
import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.crypto.TransactionCertificates;
import ru.lorvimex.tds.sdk.service.ThreeDS2Service;
import ru.lorvimex.tds.sdk.ui.activity.TextChallengeActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the merchant's app under Robolectric: initializes the SDK, creates a transaction, runs a
 * text challenge against the ACS stand-in and types the code given as -Dcode=... (README).
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantAppExample {

    @Test
    public void pay() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // The try-with-resources block closes the AcsStandIn when the test ends, even if a step
        // throws.
        try (AcsStandIn acs = new AcsStandIn("01", "123456")) {
            ThreeDS2Service sdk = new ThreeDS2Service();
            ConfigParameters config = new ConfigParameters();
            config.addParam("common", "sdkAppId", UUID.randomUUID().toString());
            sdk.initialize(app, config, "en-US", null);

            // The DS's device-information certificate, as the app's certificate provider hands it in.
            HeldCertificate ds = new HeldCertificate.Builder().signedBy(acs.dsRoot).build();
            // The provider ignores dsId and always returns the device-information certificate
            // together with the DS root, which the transaction later uses to verify the ACS
            // certificate in the signed content.
            sdk.setCertificatesProvider(dsId -> new TransactionCertificates(ds.certificate(), acs.dsRoot.certificate()));
            // A directory server id and message version; the version comes back in the
            // authentication request parameters printed below.
            Transaction transaction = sdk.createTransaction("A000000003", "2.1.0");

            AuthenticationRequestParameters params = transaction.getAuthenticationRequestParameters();
            System.out.println("SDK transaction id: " + params.getSDKTransactionID());
            System.out.println("SDK app id:         " + params.getSDKAppID());
            System.out.println("Reference number:   " + params.getSDKReferenceNumber());
            System.out.println("Ephemeral key:      " + params.getSDKEphemeralPublicKey());
            System.out.println("Device data:        " + params.getDeviceData());
            System.out.println("Message version:    " + params.getMessageVersion());

            // The 3DS server's part: the ARes asks for a challenge.
            BlockingQueue<String> outcome = new ArrayBlockingQueue<>(1);
            // The challenge parameters are built from the SDK's ephemeral public key and reference
            // number, the same inputs the SDK uses when it derives its session key. The timeout of
            // 5 minutes is the lowest doChallenge accepts.
            transaction.doChallenge(app, acs.challengeParameters(params.getSDKEphemeralPublicKey(), params.getSDKReferenceNumber()),
                    new ChallengeStatusReceiver() {
                        // Each callback adds to the queue of capacity one; the transaction reports
                        // only one outcome per challenge, so the slot is enough.
                        public void completed(CompletionEvent e) { outcome.add("completed, transStatus " + e.getTransactionStatus()); }
                        public void cancelled() { outcome.add("cancelled"); }
                        public void timedout() { outcome.add("timed out"); }
                        public void protocolError(ProtocolErrorEvent e) { outcome.add("protocol error " + e.getErrorMessage().getErrorCode()); }
                        public void runtimeError(RuntimeErrorEvent e) { outcome.add("runtime error " + e.getErrorMessage()); }
                    }, 5);

            Intent screenIntent = null;
            // The first CReq is sent on the transaction's executor thread, so the screen Intent
            // appears later. This loop polls up to 100 times at 100 ms, about 10 seconds, and
            // leaves screenIntent null if nothing was started.
            for (int i = 0; i < 100 && screenIntent == null; i++) {
                Thread.sleep(100);
                screenIntent = shadowOf(app).getNextStartedActivity();
            }
            // The activity is built from the captured Intent so that it receives the extras, among
            // them sdkTransactionId, which it uses to find its callback.
            TextChallengeActivity screen = Robolectric.buildActivity(TextChallengeActivity.class, screenIntent).setup().get();
            System.out.println("Screen header:      " + ((TextView) screen.findViewById(R.id.challengeInfoHeader)).getText());
            System.out.println("Screen label:       " + ((TextView) screen.findViewById(R.id.challengeInfoLabel)).getText());

            ((TextView) screen.findViewById(R.id.challengeData)).setText(System.getProperty("code", "123456"));
            // The click submits the typed entry through the screen's callback, which sends the
            // next CReq.
            screen.findViewById(R.id.submitAuthenticationButton).performClick();
            // poll waits up to 30 seconds and returns null if no outcome arrived, which then
            // prints as "null".
            System.out.println("Outcome:            " + outcome.poll(30, TimeUnit.SECONDS));
            // close marks the transaction finished and releases its timer, registry entry and
            // image cache.
            transaction.close();
        }
    }
}
