/*
 * Shows a free-text challenge. onCreate passes the optionally styled label to a TextFragment and
 * wires submit to send the typed text, while onStart applies the text-box customization to the
 * input field.
 */
package ru.lorvimex.tds.sdk.ui.activity;

import tds.sdk.core.internal.ui.fragment.TextFragment;

import app.model.ResendChallengeFlag;
import app.ui.challenge.ChallengeNativeActivity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.ui.customization.SdkTextBoxCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkTextCustomization;
import ru.lorvimex.tds.sdk.ui.view.SdkEditText;

/**
 * Экран ввода текста
 */
public class TextChallengeActivity extends ChallengeNativeActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        //Customize UI
        CharSequence challengeInfoLabel = intent.getStringExtra("challengeInfoLabel");

        // Without uiCustomization, the label extra is passed unstyled.
        if (uiCustomization != null) {
            challengeInfoLabel = styleText(
                    intent.getStringExtra("challengeInfoLabel"),
                    (SdkTextCustomization) uiCustomization
                            .getLabelCustomization(),
                    Typeface.NORMAL
            );
        }

        Fragment fragment = new TextFragment();
        Bundle arguments = new Bundle();
        arguments.putCharSequence("challengeInfoLabel", challengeInfoLabel);
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.challengeFragmentContainer, fragment)
                .commit();

        submitButton.setOnClickListener(view -> {
            // Found at click time in the fragment's layout. A missing field or null text aborts
            // the challenge, while empty text is still submitted as an empty string.
            final SdkEditText editText = findViewById(R.id.challengeData);
            if (editText != null && editText.getText() != null) {
                showProgress();

                challengeCallback.submit(TextChallengeActivity.this,
                        editText.getText().toString(), ResendChallengeFlag.NO, false);
            } else {
                challengeCallback.abort();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        EditText editText = findViewById(R.id.challengeData);
        // Runs on every start. It is skipped when the field, uiCustomization or its text-box
        // customization is absent, and that customization must be an SdkTextBoxCustomization.
        if (editText != null && uiCustomization != null && uiCustomization.getTextBoxCustomization() != null) {
            SdkTextBoxCustomization textBoxCustomization = (SdkTextBoxCustomization) uiCustomization.getTextBoxCustomization();
            // The border color tints the background, and a null color leaves the tint unchanged.
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            if (textBoxCustomization.getBorderColor() != null) {
                editText.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(textBoxCustomization.getBorderColor())));
            }
            // Text styling is applied whether or not a border color is set.
            styleTextView(editText, textBoxCustomization);
        }
    }
}
