/*
 * Holds the text box border width, border colour string and corner radius next to the inherited
 * entry text style. Each setter stores its value as given, with no range or colour-format check,
 * and each getter returns it unchanged. An unset int reads as 0 and an unset colour as null.
 */
package ru.lorvimex.tds.sdk.ui.customization;

import com.emvco3ds.sdk.spec.TextBoxCustomization;

/**
 * Text box customization: border width, border colour and corner radius, plus the entry text style.
 */
public class SdkTextBoxCustomization extends SdkTextCustomization implements TextBoxCustomization {

    private int borderWidth;

    private String borderColor;

    private int cornerRadius;

    @Override
    public void setBorderWidth(final int borderWidth) {
        this.borderWidth = borderWidth;
    }

    @Override
    public void setBorderColor(final String hexColorCode) {
        this.borderColor = hexColorCode;
    }

    @Override
    public void setCornerRadius(final int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    @Override
    public int getBorderWidth() {
        return borderWidth;
    }

    @Override
    public String getBorderColor() {
        return borderColor;
    }

    @Override
    public int getCornerRadius() {
        return cornerRadius;
    }
}
