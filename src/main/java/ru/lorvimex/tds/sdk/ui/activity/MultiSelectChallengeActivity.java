/*
 * Shows a multi-select challenge. onCreate hands the optionally styled label and the
 * challengeSelectInfo list to a MultiSelectFragment. The submit button gathers the tags of the
 * checked boxes, encodes them with ChallengeDataEncoder and submits them.
 */
package ru.lorvimex.tds.sdk.ui.activity;

import tds.sdk.core.internal.ui.fragment.MultiSelectFragment;
import app.util.ChallengeDataEncoder;

import app.model.ResendChallengeFlag;
import app.ui.challenge.ChallengeNativeActivity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.ui.customization.SdkTextCustomization;

/**
 * Экран выборов нескольких вариантов
 */
public class MultiSelectChallengeActivity extends ChallengeNativeActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        //Customize UI
        CharSequence challengeInfoLabel = intent.getStringExtra("challengeInfoLabel");
        // Without uiCustomization, the raw extra is passed unstyled; with it, the label
        // customization must be an SdkTextCustomization.
        if (uiCustomization != null) {
            challengeInfoLabel = styleText(
                    intent.getStringExtra("challengeInfoLabel"),
                    (SdkTextCustomization) uiCustomization
                            .getLabelCustomization(),
                    Typeface.NORMAL
            );
        }

        Bundle arguments = new Bundle();

        arguments.putCharSequence("challengeInfoLabel", challengeInfoLabel);
        arguments.putParcelableArrayList(
                "challengeSelectInfo",
                intent.getParcelableArrayListExtra("challengeSelectInfo")
        );

        Fragment fragment = new MultiSelectFragment();
        fragment.setArguments(arguments);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.challengeFragmentContainer, fragment)
                .commit();

        submitButton.setOnClickListener(view -> {
            // The group is looked up at click time because it lives in the fragment's layout; if
            // it is absent, the challenge is aborted instead.
            final LinearLayout group = findViewById(R.id.challengeSelectInfoGroup);
            if (group != null) {
                final List<String> selectedValues = new ArrayList<>();
                // Every child is cast to CheckBox and each tag to String, and tags are gathered in
                // layout order. Example: three boxes with the first and third checked give a
                // two-element list. With none checked, an empty list is still submitted.
                for (int i = 0; i < group.getChildCount(); i++) {
                    final CheckBox checkBox = (CheckBox) group.getChildAt(i);
                    if (checkBox.isChecked()) {
                        selectedValues.add((String) checkBox.getTag());
                    }
                }

                showProgress();

                final String data = ChallengeDataEncoder.encode(selectedValues);

                challengeCallback.submit(MultiSelectChallengeActivity.this,
                        data, ResendChallengeFlag.NO, false);
            } else {
                challengeCallback.abort();
            }
        });
    }
}
