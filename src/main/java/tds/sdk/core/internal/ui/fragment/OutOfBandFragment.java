/*
 * Inflates the out-of-band layout and copies three CharSequence arguments into its text views.
 * "challengeInfoLabel" fills the label, "challengeInfoText" fills outOfBandInfoText, and
 * "challengeAddInfo" fills the additional info. The screen has no input field; it only displays
 * text.
 */
package tds.sdk.core.internal.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.lorvimex.tds.sdk.R;

/**
 * Out of band challenge content: the label, the info text and the additional info.
 */
public class OutOfBandFragment extends Fragment {

    public OutOfBandFragment() {
        super(R.layout.out_of_band_fragment);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing key gives null, which setText shows as empty text.
        final Bundle arguments = requireArguments();
        ((TextView) view.findViewById(R.id.challengeInfoLabel))
                .setText(arguments.getCharSequence("challengeInfoLabel"));
        ((TextView) view.findViewById(R.id.outOfBandInfoText))
                .setText(arguments.getCharSequence("challengeInfoText"));
        ((TextView) view.findViewById(R.id.challengeAddInfo))
                .setText(arguments.getCharSequence("challengeAddInfo"));
    }
}
