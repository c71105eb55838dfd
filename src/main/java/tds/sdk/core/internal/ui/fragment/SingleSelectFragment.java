/*
 * Inflates the single-select layout and sets the label from "challengeInfoLabel". It then adds one
 * RadioButton to the RadioGroup for each NameValue in "challengeSelectInfo". Each button shows the
 * option's value and keeps the option's name as its tag. Because the buttons share one RadioGroup,
 * checking one button unchecks the others.
 */
package tds.sdk.core.internal.ui.fragment;

import app.model.NameValue;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.lorvimex.tds.sdk.R;

/**
 * Single select challenge content: the label and a radio button per option (text = value, tag = name).
 */
public class SingleSelectFragment extends Fragment {

    public SingleSelectFragment() {
        super(R.layout.single_select_fragment);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle arguments = requireArguments();
        ((TextView) view.findViewById(R.id.challengeInfoLabel))
                .setText(arguments.getCharSequence("challengeInfoLabel"));

        final RadioGroup group = view.findViewById(R.id.challengeSelectInfoRadioGroup);
        // A missing option list leaves the group with no buttons.
        final ArrayList<NameValue> options = arguments.getParcelableArrayList("challengeSelectInfo");
        if (options != null) {
            for (final NameValue option : options) {
                final RadioButton button = new RadioButton(requireContext());
                // The activity finds the checked button by this id.
                button.setId(View.generateViewId());
                // The value is only for display; the name in the tag is what identifies the
                // selected option.
                button.setText(option.value);
                button.setTag(option.name);
                group.addView(button);
            }
        }
    }
}
