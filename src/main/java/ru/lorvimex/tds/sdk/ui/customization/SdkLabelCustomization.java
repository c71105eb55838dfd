package ru.lorvimex.tds.sdk.ui.customization;

import com.emvco3ds.sdk.spec.LabelCustomization;

/**
 * Label customization: heading text colour, font name and font size, plus the text style of the other labels.
 */
public class SdkLabelCustomization extends SdkTextCustomization implements LabelCustomization {

    private String headingTextColor;

    private String headingTextFontName;

    private int headingTextFontSize;

    @Override
    public void setHeadingTextColor(final String hexColorCode) {
        this.headingTextColor = hexColorCode;
    }

    @Override
    public void setHeadingTextFontName(final String fontName) {
        this.headingTextFontName = fontName;
    }

    @Override
    public void setHeadingTextFontSize(final int fontSize) {
        this.headingTextFontSize = fontSize;
    }

    @Override
    public String getHeadingTextColor() {
        return headingTextColor;
    }

    @Override
    public String getHeadingTextFontName() {
        return headingTextFontName;
    }

    @Override
    public int getHeadingTextFontSize() {
        return headingTextFontSize;
    }

    /**
     * @return <code>true</code> when no heading colour, font name or positive font size is set.
     */
    public boolean isHeadingTextCustomizationEmpty() {
        return headingTextColor == null && headingTextFontName == null && headingTextFontSize <= 0;
    }
}
