/*
 * Shows a single-choice challenge. The optionally styled label and the challengeSelectInfo list go
 * to a SingleSelectFragment, and on submit the tag of the checked radio button is sent through
 * challengeCallback.
 */
package ru.lorvimex.tds.sdk.ui.activity;

import tds.sdk.core.internal.ui.fragment.SingleSelectFragment;

import app.model.ResendChallengeFlag;
import app.ui.challenge.ChallengeNativeActivity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.ui.customization.SdkTextCustomization;

/**
 * Экран выбора варианта (радио-кнопки)
 */
public class SingleSelectChallengeActivity extends ChallengeNativeActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        //Customize UI
        CharSequence challengeInfoLabel = intent.getStringExtra("challengeInfoLabel");
        // Without uiCustomization, the raw label extra is used unstyled.
        if (uiCustomization != null) {
            challengeInfoLabel = styleText(
                    intent.getStringExtra("challengeInfoLabel"),
                    (SdkTextCustomization) uiCustomization
                            .getLabelCustomization(),
                    Typeface.NORMAL
            );
        }

        Fragment fragment = new SingleSelectFragment();
        Bundle arguments = new Bundle();
        arguments.putCharSequence("challengeInfoLabel", challengeInfoLabel);
        arguments.putParcelableArrayList(
                "challengeSelectInfo",
                intent.getParcelableArrayListExtra("challengeSelectInfo")
        );
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.challengeFragmentContainer, fragment)
                .commit();

        submitButton.setOnClickListener(view -> {
            // Looked up at click time from the fragment's layout; when the group is missing, the
            // challenge is aborted.
            final RadioGroup group = findViewById(R.id.challengeSelectInfoRadioGroup);
            if (group != null) {
                String selectedValue = null;
                // RadioGroup returns -1 when nothing is checked, so selectedValue stays null and
                // null is submitted. The same happens if the id finds no button.
                final int selectedId = group.getCheckedRadioButtonId();
                if (selectedId >= 0) {
                    RadioButton button = findViewById(selectedId);
                    if (button != null) {
                        // The tag must be a String, or the cast throws.
                        selectedValue = (String) button.getTag();
                    }
                }

                // Progress is shown before submitting in both the chosen and the empty case.
                showProgress();

                challengeCallback.submit(SingleSelectChallengeActivity.this,
                        selectedValue, ResendChallengeFlag.NO, false);
            } else {
                challengeCallback.abort();
            }
        });
    }
}
