// Stand-in for the EMVCo 3DS SDK API (com.emvco3ds.sdk.spec), which no registry serves: only the members that the SDK, the example and the tests call.
package com.emvco3ds.sdk.spec;

import android.content.Context;

import java.util.List;

public interface ThreeDS2Service {

    void initialize(Context context, ConfigParameters configParameters, String locale, UiCustomization uiCustomization);

    Transaction createTransaction(String directoryServerID, String messageVersion);

    void cleanup(Context context);

    String getSDKVersion();

    List<Warning> getWarnings();
}
