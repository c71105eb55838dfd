/*
 * Holds the toolbar background colour string, header text and cancel button text next to the
 * inherited title text style. Each setter stores its argument as given, with no check, and an
 * unset value reads back as null. Through SdkTextCustomization it is Serializable, so it can
 * travel inside SdkUiCustomization.
 */
package ru.lorvimex.tds.sdk.ui.customization;

import com.emvco3ds.sdk.spec.ToolbarCustomization;

/**
 * Toolbar customization: background colour, header text and cancel button text, plus the title text style.
 */
public class SdkToolbarCustomization extends SdkTextCustomization implements ToolbarCustomization {

    private String backgroundColor;

    private String headerText;

    private String buttonText;

    @Override
    public void setBackgroundColor(final String hexColorCode) {
        this.backgroundColor = hexColorCode;
    }

    @Override
    public void setHeaderText(final String headerText) {
        this.headerText = headerText;
    }

    @Override
    public void setButtonText(final String buttonText) {
        this.buttonText = buttonText;
    }

    @Override
    public String getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public String getHeaderText() {
        return headerText;
    }

    @Override
    public String getButtonText() {
        return buttonText;
    }
}
