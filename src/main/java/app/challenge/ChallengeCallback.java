package app.challenge;

import android.app.Activity;

import app.model.ResendChallengeFlag;

/**
 * What a challenge screen calls to move its transaction on; found through ChallengeCallbackRegistry.
 */
public interface ChallengeCallback {

    /**
     * Sends the next CReq with the cardholder's entry (null for none) and the screen's flags.
     *
     * @param activity       the screen that submits; it closes when the next CRes is shown
     * @param data           the entry: typed text, chosen names, or the HTML form data
     * @param resendChallenge YES for a resend of the challenge information
     * @param oobContinue    true when the out-of-band Continue button was pressed
     */
    void submit(Activity activity, String data, ResendChallengeFlag resendChallenge, boolean oobContinue);

    /**
     * The cardholder cancelled the challenge.
     */
    void cancel();

    /**
     * The screen cannot go on; the challenge ends with a runtime error.
     */
    void abort();
}
