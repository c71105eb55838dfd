package app.transaction;

import acs.AcsStandIn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ui.challenge.ChallengeActivity;

import com.emvco3ds.sdk.spec.AuthenticationRequestParameters;
import com.emvco3ds.sdk.spec.ChallengeParameters;
import com.emvco3ds.sdk.spec.ChallengeStatusReceiver;
import com.emvco3ds.sdk.spec.CompletionEvent;
import com.emvco3ds.sdk.spec.ConfigParameters;
import com.emvco3ds.sdk.spec.InvalidInputException;
import com.emvco3ds.sdk.spec.ProtocolErrorEvent;
import com.emvco3ds.sdk.spec.RuntimeErrorEvent;
import com.emvco3ds.sdk.spec.UiCustomization;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.tls.HeldCertificate;
import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.crypto.TransactionCertificates;
import ru.lorvimex.tds.sdk.service.ThreeDS2Service;
import ru.lorvimex.tds.sdk.ui.activity.HtmlChallengeActivity;
import ru.lorvimex.tds.sdk.ui.customization.SdkButtonCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkLabelCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkTextBoxCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkToolbarCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;
import ru.lorvimex.tds.sdk.ui.view.ExpandableSection;
import tds.sdk.core.internal.ui.web.SdkWebViewClient;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The challenge as an app runs it, against the ACS stand-in over HTTPS.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeFlowTest {

    /**
     * A blocking queue lets the test thread wait in outcome() for a callback made on any thread;
     * each callback adds exactly one string.
     */
    final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
    /**
     * Each event becomes one comparable string, such as "completed Y" for a transStatus of Y or
     * "protocolError 203" for that error code, so a test checks the whole outcome with a single
     * assertEquals.
     */
    final ChallengeStatusReceiver receiver = new ChallengeStatusReceiver() {
        public void completed(CompletionEvent e) { outcomes.add("completed " + e.getTransactionStatus()); }
        public void cancelled() { outcomes.add("cancelled"); }
        public void timedout() { outcomes.add("timedout"); }
        public void protocolError(ProtocolErrorEvent e) { outcomes.add("protocolError " + e.getErrorMessage().getErrorCode()); }
        public void runtimeError(RuntimeErrorEvent e) { outcomes.add("runtimeError"); }
    };
    /**
     * A plain, fully set-up Activity plays the merchant app; it is the context passed to
     * initialize, getProgressView and doChallenge.
     */
    final Activity app = Robolectric.buildActivity(Activity.class).setup().get();
    AcsStandIn acs;
    TransactionImpl transaction;

    @After
    public void tearDown() throws Exception {
        if (acs != null) {
            acs.close();
        }
    }

    /**
     * Initializes the SDK and creates a transaction, as the app does; the ACS plays the issuer.
     */
    ChallengeParameters begin(String uiType, String answer, SdkUiCustomization customization) throws Exception {
        acs = new AcsStandIn(uiType, answer);
        ThreeDS2Service sdk = new ThreeDS2Service();
        ConfigParameters config = new ConfigParameters();
        config.addParam("common", "sdkAppId", "app-id-1");
        // The customization may be null, as the two-argument start passes.
        sdk.initialize(app, config, "en-US", customization);
        HeldCertificate ds = new HeldCertificate.Builder().signedBy(acs.dsRoot).build();
        // The provider ignores dsId and returns the same certificates for any directory server id.
        sdk.setCertificatesProvider(dsId -> new TransactionCertificates(ds.certificate(), acs.dsRoot.certificate()));
        // Message version 2.1.0 is accepted; ThreeDS2ServiceTest shows 2.2.0 refused.
        transaction = sdk.createTransaction("A000000003", "2.1.0");
        AuthenticationRequestParameters params = transaction.getAuthenticationRequestParameters();
        return acs.challengeParameters(params.getSDKEphemeralPublicKey(), params.getSDKReferenceNumber());
    }

    ChallengeActivity start(String uiType, String answer, SdkUiCustomization customization) throws Exception {
        ChallengeParameters parameters = begin(uiType, answer, customization);
        // A timeout of 5 is accepted here, while errorsEndInProtocolOrRuntimeError shows 4
        // refused.
        transaction.doChallenge(app, parameters, receiver, 5);
        return nextScreen();
    }

    ChallengeActivity start(String uiType, String answer) throws Exception {
        return start(uiType, answer, null);
    }

    /**
     * The screen the SDK started, created as Android would.
     */
    ChallengeActivity nextScreen() throws Exception {
        // The first CReq/CRes exchange runs off the test thread, so this polls up to 200 times at
        // 50 ms, about 10 seconds, before giving up.
        Intent intent = null;
        for (int i = 0; i < 200 && intent == null; i++) {
            Thread.sleep(50);
            // getNextStartedActivity consumes the Intent it returns, so consecutive calls see
            // successive screens, such as the one after a resend.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("no screen started", intent);
        // asSubclass throws if the started class is not a ChallengeActivity. Passing the Intent
        // gives the screen its extras, and setup takes it through create, start and resume.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(ChallengeActivity.class), intent).setup().get();
    }

    String outcome() throws Exception {
        // poll gives null after 20 seconds, so a missing callback fails the following assertEquals
        // instead of hanging the test.
        return outcomes.poll(20, TimeUnit.SECONDS);
    }

    /**
     * The n-th message the ACS received, once it has arrived.
     */
    Map<String, Object> received(int n) throws Exception {
        // The server thread appends to acs.received while this waits up to about 10 seconds for
        // more than n entries. If the list is still too short, get(n) throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < 200 && acs.received.size() <= n; i++) {
            Thread.sleep(50);
        }
        return acs.received.get(n);
    }

    void submit(ChallengeActivity screen) {
        // The same button submits every UI type; for out-of-band it carries the Continue label.
        screen.findViewById(R.id.submitAuthenticationButton).performClick();
    }

    String text(ChallengeActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void progressViewShowsAndDismisses() throws Exception {
        // Only begin is needed here, because the progress view comes from the transaction and no
        // challenge has to start.
        begin("01", "123456", null);
        ProgressDialog progress = transaction.getProgressView(app);
        progress.show();
        assertTrue(progress.isShowing());
        assertNotNull(progress.findViewById(R.id.sdk_progress_image));
        progress.dismiss();
        assertFalse(progress.isShowing());
        // A second show and dismiss checks that the dialog can be reused after being dismissed.
        progress.show();
        progress.dismiss();
        assertFalse(progress.isShowing());
    }

    @Test
    public void textChallengeSendsTheTypedCode() throws Exception {
        ChallengeActivity screen = start("01", "123456");
        assertEquals("Payment confirmation", text(screen, R.id.challengeInfoHeader));
        assertEquals("Code", text(screen, R.id.challengeInfoLabel));
        ((TextView) screen.findViewById(R.id.challengeData)).setText("123456");
        submit(screen);
        assertEquals("completed Y", outcome());
        assertEquals("123456", received(1).get("challengeDataEntry"));
        assertEquals("001", received(1).get("sdkCounterStoA"));
    }

    @Test
    public void singleSelectSendsTheChosenName() throws Exception {
        ChallengeActivity screen = start("02", "email");
        RadioGroup group = screen.findViewById(R.id.challengeSelectInfoRadioGroup);
        assertEquals(3, group.getChildCount());
        RadioButton email = group.findViewWithTag("email");
        assertEquals("E-mail", email.getText().toString());
        email.setChecked(true);
        submit(screen);
        assertEquals("completed Y", outcome());
        assertEquals("email", received(1).get("challengeDataEntry"));
    }

    @Test
    public void multiSelectSendsTheCheckedNames() throws Exception {
        ChallengeActivity screen = start("03", "phone,push");
        LinearLayout group = screen.findViewById(R.id.challengeSelectInfoGroup);
        ((CheckBox) group.findViewWithTag("phone")).setChecked(true);
        ((CheckBox) group.findViewWithTag("push")).setChecked(true);
        submit(screen);
        assertEquals("completed Y", outcome());
        assertEquals("phone,push", received(1).get("challengeDataEntry"));
    }

    @Test
    public void outOfBandContinueSendsOobContinue() throws Exception {
        ChallengeActivity screen = start("04", "");
        assertEquals("Continue", ((Button) screen.findViewById(R.id.submitAuthenticationButton)).getText().toString());
        submit(screen);
        assertEquals("completed Y", outcome());
        assertEquals(true, received(1).get("oobContinue"));
    }

    @Test
    public void htmlFormDataIsSentAsHtmlDataEntry() throws Exception {
        // UI type 05 makes the SDK start HtmlChallengeActivity, hence the cast.
        HtmlChallengeActivity screen = (HtmlChallengeActivity) start("05", "4321");
        assertTrue(shadowOf(screen.webView).getLastLoadDataWithBaseURL().data.contains("https://emv3ds/challenge"));
        SdkWebViewClient client = (SdkWebViewClient) shadowOf(screen.webView).getWebViewClient();
        // Navigating to the form's action URL with its query imitates a GET submit of the form. A
        // return of true means the client took over the navigation.
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, request("https://emv3ds/challenge?otp=4321")));
        // Running the main looper lets the work the client posted go ahead and send the CReq.
        shadowOf(getMainLooper()).idle();
        assertEquals("completed Y", outcome());
        assertEquals("otp=4321", received(1).get("challengeHTMLDataEntry"));
    }

    /**
     * A minimal WebResourceRequest for a main-frame GET with a gesture, carrying only the URL that
     * shouldOverrideUrlLoading needs; headers are null.
     */
    WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void resendShowsTheNewChallenge() throws Exception {
        ChallengeActivity screen = start("01", "123456");
        screen.findViewById(R.id.resendInformationButton).performClick();
        ChallengeActivity next = nextScreen();
        assertEquals("Y", received(1).get("resendChallenge"));
        assertEquals("A new code was sent (1)", text(next, R.id.challengeInfoText));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void toolbarCancelSendsChallengeCancel() throws Exception {
        ChallengeActivity screen = start("01", "123456");
        // Running the posted main-thread work before the toolbar's menu is searched for the cancel
        // item.
        shadowOf(getMainLooper()).idle();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The cancel item's action view is the button that is clicked.
        toolbar.getMenu().findItem(R.id.cancelTitleButton).getActionView().performClick();
        assertEquals("cancelled", outcome());
        // A cancel from the toolbar is sent as challengeCancel 01.
        assertEquals("01", received(1).get("challengeCancel"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void timeoutSendsCancelAndClosesTheScreen() throws Exception {
        ChallengeActivity screen = start("01", "123456");
        assertTrue(transaction.timer.running);
        // onTimeout is called directly instead of waiting out the timer that doChallenge started.
        transaction.onTimeout();
        assertEquals("timedout", outcome());
        // A timeout is sent as challengeCancel 08 and reported as timedout.
        assertEquals("08", received(1).get("challengeCancel"));
        // The screen is finished through main-thread work, which runs only when the looper idles.
        shadowOf(getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void errorsEndInProtocolOrRuntimeError() throws Exception {
        // The ACS cannot read a CReq for another ACS transaction id and answers an error message.
        ChallengeParameters parameters = begin("01", "123456", null);
        parameters.setAcsTransactionID("8a880dc0-d2d2-4067-bcb1-b08d1690b26e");
        transaction.doChallenge(app, parameters, receiver, 5);
        assertEquals("protocolError 101", outcome());
        // Closing now, because the next begin replaces acs.
        acs.close();

        // A CRes that breaks the rules: the SDK reports it to the ACS too.
        parameters = begin("01", "123456", null);
        acs.header = "A header that is longer than forty-five characters";
        transaction.doChallenge(app, parameters, receiver, 5);
        assertEquals("protocolError 203", outcome());
        assertEquals("Erro", received(1).get("messageType"));
        assertEquals("203", received(1).get("errorCode"));
        acs.close();

        // Signed content whose certificate does not chain to the DS root.
        begin("01", "123456", null);
        try (AcsStandIn other = new AcsStandIn("01", "123456")) {
            AuthenticationRequestParameters params = transaction.getAuthenticationRequestParameters();
            transaction.doChallenge(app, other.challengeParameters(params.getSDKEphemeralPublicKey(),
                    params.getSDKReferenceNumber()), receiver, 5);
        }
        assertEquals("runtimeError", outcome());

        // These calls throw at once instead of reporting through the receiver. The second one
        // shows that null parameters alone are refused even with an accepted timeout.
        assertThrows(InvalidInputException.class, () -> transaction.doChallenge(app, new ChallengeParameters(), receiver, 4));
        assertThrows(InvalidInputException.class, () -> transaction.doChallenge(app, null, receiver, 5));
    }

    @Test
    public void closeClosesTheScreenAndDeletesTheLogos() throws Exception {
        ChallengeActivity screen = start("01", "123456");
        // The screen receives the downloaded issuer logo as a file path.
        File logo = new File(screen.getIntent().getStringExtra("issuerLogoPath"));
        assertTrue(logo.exists());
        // close finishes the screen on the main thread and removes the logo file.
        transaction.close();
        shadowOf(getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertFalse(logo.exists());
    }

    @Test
    public void customizationShowsOnTheScreen() throws Exception {
        SdkUiCustomization customization = new SdkUiCustomization();
        SdkToolbarCustomization toolbar = new SdkToolbarCustomization();
        // Each hex colour here equals a Color constant: #FF0000 is RED, #00FF00 GREEN, #0000FF
        // BLUE and #FF00FF MAGENTA.
        toolbar.setBackgroundColor("#FF0000");
        toolbar.setHeaderText("Secure payment");
        toolbar.setButtonText("Stop");
        toolbar.setTextColor("#FFFFFF");
        customization.setToolbarCustomization(toolbar);
        SdkLabelCustomization label = new SdkLabelCustomization();
        label.setTextColor("#00FF00");
        customization.setLabelCustomization(label);
        SdkButtonCustomization submit = new SdkButtonCustomization();
        submit.setBackgroundColor("#0000FF");
        customization.setButtonCustomization(submit, UiCustomization.ButtonType.SUBMIT);
        SdkTextBoxCustomization textBox = new SdkTextBoxCustomization();
        textBox.setBorderColor("#FF00FF");
        customization.setTextBoxCustomization(textBox);

        ChallengeActivity screen = start("01", "123456", customization);
        shadowOf(getMainLooper()).idle();
        assertEquals("Secure payment", screen.getSupportActionBar().getTitle().toString());
        // A colour-only toolbar customization keeps the title's own text size.
        TextPaint title = new TextPaint();
        title.setTextSize(40);
        ((Spanned) screen.getSupportActionBar().getTitle()).getSpans(0, 1, TextAppearanceSpan.class)[0].updateMeasureState(title);
        assertEquals(40, title.getTextSize(), 0);
        Toolbar bar = screen.findViewById(R.id.toolbar);
        assertEquals(Color.RED, ((PaintDrawable) bar.getBackground()).getPaint().getColor());
        assertEquals("Stop", ((Button) bar.getMenu().findItem(R.id.cancelTitleButton).getActionView()).getText().toString());
        // The label customization shows on the info text, while the label's own text stays Code.
        assertEquals(Color.GREEN, ((TextView) screen.findViewById(R.id.challengeInfoText)).getCurrentTextColor());
        assertEquals("Code", text(screen, R.id.challengeInfoLabel));
        View button = screen.findViewById(R.id.submitAuthenticationButton);
        assertEquals(Color.BLUE, ((PaintDrawable) button.getBackground()).getPaint().getColor());
        // The text box border colour appears as the entry field's background tint.
        assertEquals(Color.MAGENTA, screen.findViewById(R.id.challengeData).getBackgroundTintList().getDefaultColor());
    }

    /**
     * At xhdpi the SDK picks the extraHigh logo URLs, which the request paths below confirm.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void logosAndInfoSectionsShow() throws Exception {
        ChallengeActivity screen = start("01", "123456");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bankLogo).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.paymentSystemLogo).getVisibility());
        List<String> paths = new ArrayList<>();
        // takeRequest blocks, so draining is bounded by the count already recorded. The paths
        // include the CReq posts as well as the logos.
        while (acs.server.getRequestCount() > paths.size()) {
            paths.add(acs.server.takeRequest().getPath());
        }
        assertTrue(paths.contains("/logo/issuer-extraHigh.png"));
        assertTrue(paths.contains("/logo/ps-extraHigh.png"));

        ExpandableSection why = screen.findViewById(R.id.whyInformationSection);
        assertEquals("Why this step?", why.buttonView.getText().toString());
        // Both sections start collapsed and open when their button is clicked.
        assertEquals(View.GONE, why.textView.getVisibility());
        why.buttonView.performClick();
        assertEquals(View.VISIBLE, why.textView.getVisibility());
        ExpandableSection expand = screen.findViewById(R.id.expandInformationSection);
        expand.buttonView.performClick();
        assertEquals(View.VISIBLE, expand.textView.getVisibility());
    }
}
