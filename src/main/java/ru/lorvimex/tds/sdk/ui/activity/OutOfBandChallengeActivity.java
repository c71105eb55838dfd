/*
 * Shows an out-of-band challenge. onCreate styles up to three text extras and passes them to an
 * OutOfBandFragment. The submit button sends no challenge data through challengeCallback, only the
 * final true flag.
 */
package ru.lorvimex.tds.sdk.ui.activity;

import tds.sdk.core.internal.ui.fragment.OutOfBandFragment;

import app.model.MessageVersion;
import app.model.ResendChallengeFlag;
import app.ui.challenge.ChallengeNativeActivity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.ui.customization.SdkTextCustomization;

/**
 * Экран Подтвержден
 */
public class OutOfBandChallengeActivity extends ChallengeNativeActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        // Read only to decide whether the label is attached to the fragment.
        final String messageVersion = intent.getStringExtra("messageVersion");

        //Customize UI
        CharSequence challengeInfoText = intent.getStringExtra("challengeInfoText");
        CharSequence challengeAddInfo = intent.getStringExtra("challengeAddInfo");
        CharSequence challengeInfoLabel = intent.getStringExtra("challengeInfoLabel");

        // The info text and additional info use normal weight and the label uses bold; without
        // uiCustomization the plain extras, possibly null, are used.
        if (uiCustomization != null) {
            challengeInfoText = styleText(
                    intent.getStringExtra("challengeInfoText"),
                    (SdkTextCustomization) uiCustomization
                            .getLabelCustomization(),
                    Typeface.NORMAL
            );
            challengeAddInfo = styleText(
                    intent.getStringExtra("challengeAddInfo"),
                    (SdkTextCustomization) uiCustomization
                            .getLabelCustomization(),
                    Typeface.NORMAL
            );
            challengeInfoLabel = styleText(
                    intent.getStringExtra("challengeInfoLabel"),
                    (SdkTextCustomization) uiCustomization
                            .getLabelCustomization(),
                    Typeface.BOLD
            );
        }

        Fragment fragment = new OutOfBandFragment();
        Bundle arguments = new Bundle();
        arguments.putCharSequence("challengeInfoText", challengeInfoText);
        arguments.putCharSequence("challengeAddInfo", challengeAddInfo);
        //если версия 2.1.0, то присоединять также поле challengeInfoLabel
        if (MessageVersion.V2_1_0.strValue.equals(messageVersion)) {
            arguments.putCharSequence("challengeInfoLabel", challengeInfoLabel);
        }
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.challengeFragmentContainer, fragment)
                .commit();

        // Unlike the other native screens, this one submits null data with the last argument true.
        // It has no abort branch because nothing is read from the layout.
        submitButton.setOnClickListener(view -> {
            showProgress();

            challengeCallback.submit(OutOfBandChallengeActivity.this,
                    null, ResendChallengeFlag.NO, true);
        });
    }
}
