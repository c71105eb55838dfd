// Stand-in for the EMVCo 3DS SDK API (com.emvco3ds.sdk.spec), which no registry serves: only the members that the SDK, the example and the tests call.
package com.emvco3ds.sdk.spec;

import android.app.Activity;
import android.app.ProgressDialog;

public interface Transaction {

    AuthenticationRequestParameters getAuthenticationRequestParameters();

    void doChallenge(Activity currentActivity, ChallengeParameters challengeParameters,
                     ChallengeStatusReceiver challengeStatusReceiver, int timeOut);

    ProgressDialog getProgressView(Activity currentActivity);

    void close();
}
