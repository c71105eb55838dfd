/*
 * Gathers the toolbar, label, text box and per-button customizations in one Serializable object
 * for the challenge screens. Each setter replaces the reference it holds. Each getter returns that
 * reference as the spec interface type, or null if it was never set. Button customizations are
 * keyed by ButtonType, so each type holds at most one, and a later setButtonCustomization for the
 * same type replaces the earlier one.
 */
package ru.lorvimex.tds.sdk.ui.customization;

import com.emvco3ds.sdk.spec.ButtonCustomization;
import com.emvco3ds.sdk.spec.LabelCustomization;
import com.emvco3ds.sdk.spec.TextBoxCustomization;
import com.emvco3ds.sdk.spec.ToolbarCustomization;
import com.emvco3ds.sdk.spec.UiCustomization;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * The app's customization of the challenge screens; passed to the screens as the "uiCustomization" Intent extra.
 */
public class SdkUiCustomization implements UiCustomization, Serializable {

    private SdkToolbarCustomization toolbarCustomization;

    private SdkLabelCustomization labelCustomization;

    private SdkTextBoxCustomization textBoxCustomization;

    /**
     * EnumMap is Serializable and keeps at most one entry per ButtonType; a null key makes put
     * throw NullPointerException.
     */
    private final Map<ButtonType, SdkButtonCustomization> buttonCustomizations = new EnumMap<>(ButtonType.class);

    public void setToolbarCustomization(final SdkToolbarCustomization toolbarCustomization) {
        this.toolbarCustomization = toolbarCustomization;
    }

    public void setLabelCustomization(final SdkLabelCustomization labelCustomization) {
        this.labelCustomization = labelCustomization;
    }

    public void setTextBoxCustomization(final SdkTextBoxCustomization textBoxCustomization) {
        this.textBoxCustomization = textBoxCustomization;
    }

    public void setButtonCustomization(final SdkButtonCustomization buttonCustomization, final ButtonType buttonType) {
        buttonCustomizations.put(buttonType, buttonCustomization);
    }

    @Override
    public ButtonCustomization getButtonCustomization(final ButtonType buttonType) {
        // Gives null for a button type that was never set, so callers must handle that case.
        return buttonCustomizations.get(buttonType);
    }

    @Override
    public ToolbarCustomization getToolbarCustomization() {
        return toolbarCustomization;
    }

    @Override
    public LabelCustomization getLabelCustomization() {
        return labelCustomization;
    }

    @Override
    public TextBoxCustomization getTextBoxCustomization() {
        return textBoxCustomization;
    }
}
