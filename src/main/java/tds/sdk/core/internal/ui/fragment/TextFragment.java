/*
 * Inflates the text-entry layout and sets only its label, from the "challengeInfoLabel" argument.
 * The entry field R.id.challengeData comes from the layout and is not touched here.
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
 * Text challenge content: the label and the entry field (R.id.challengeData).
 */
public class TextFragment extends Fragment {

    public TextFragment() {
        super(R.layout.text_fragment);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.challengeInfoLabel))
                .setText(requireArguments().getCharSequence("challengeInfoLabel"));
    }
}
