package ru.lorvimex.tds.sdk.ui.customization;

import com.emvco3ds.sdk.spec.Customization;

import java.io.Serializable;

/**
 * Text customization (colour, font name, font size); the base of the other customizations.
 * Values are stored as given; the screens parse the colour when they apply it.
 */
public class SdkTextCustomization implements Customization, Serializable {

    private String textFontName;

    private String textColor;

    private int textFontSize;

    @Override
    public void setTextFontName(final String fontName) {
        this.textFontName = fontName;
    }

    @Override
    public void setTextColor(final String hexColorCode) {
        this.textColor = hexColorCode;
    }

    @Override
    public void setTextFontSize(final int fontSize) {
        this.textFontSize = fontSize;
    }

    @Override
    public String getTextFontName() {
        return textFontName;
    }

    @Override
    public String getTextColor() {
        return textColor;
    }

    @Override
    public int getTextFontSize() {
        return textFontSize;
    }

    /**
     * @return <code>true</code> when no text colour, font name or positive font size is set.
     */
    public boolean isTextCustomizationEmpty() {
        return textColor == null && textFontName == null && textFontSize <= 0;
    }
}
