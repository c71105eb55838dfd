// Stand-in for the EMVCo 3DS SDK API (com.emvco3ds.sdk.spec), which no registry serves: only the members that the SDK, the example and the tests call.
package com.emvco3ds.sdk.spec;

public interface ToolbarCustomization extends Customization {

    void setBackgroundColor(String hexColorCode);

    void setHeaderText(String headerText);

    void setButtonText(String buttonText);

    String getBackgroundColor();

    String getHeaderText();

    String getButtonText();
}
