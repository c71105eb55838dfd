package ru.lorvimex.tds.sdk.ui.customization;

import com.emvco3ds.sdk.spec.ButtonCustomization;

/**
 * Button customization: background colour and corner radius (dp), plus the text style.
 */
public class SdkButtonCustomization extends SdkTextCustomization implements ButtonCustomization {

    private String backgroundColor;

    private int cornerRadius;

    @Override
    public void setBackgroundColor(final String hexColorCode) {
        this.backgroundColor = hexColorCode;
    }

    @Override
    public void setCornerRadius(final int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    @Override
    public String getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public int getCornerRadius() {
        return cornerRadius;
    }

    /**
     * @return <code>true</code> when neither a background colour nor a positive corner radius is set
     * (the text style is not considered: it does not change the button background).
     */
    public boolean isEmpty() {
        return backgroundColor == null && cornerRadius <= 0;
    }
}
