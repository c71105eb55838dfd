/*
 * Inflates the multi-select layout and fills it from the fragment arguments. The label text comes
 * from "challengeInfoLabel". Each NameValue in "challengeSelectInfo" becomes one CheckBox in the
 * group. Each box shows the option's value and keeps the option's name as its tag, so the name,
 * not the shown text, identifies the choice.
 */
package tds.sdk.core.internal.ui.fragment;

import app.model.NameValue;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.lorvimex.tds.sdk.R;

/**
 * Multi select challenge content: the label and a check box per option (text = value, tag = name).
 */
public class MultiSelectFragment extends Fragment {

    public MultiSelectFragment() {
        super(R.layout.multi_select_fragment);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws IllegalStateException if the fragment was created without
        // arguments.
        final Bundle arguments = requireArguments();
        ((TextView) view.findViewById(R.id.challengeInfoLabel))
                .setText(arguments.getCharSequence("challengeInfoLabel"));

        final LinearLayout group = view.findViewById(R.id.challengeSelectInfoGroup);
        final ArrayList<NameValue> options = arguments.getParcelableArrayList("challengeSelectInfo");
        // A missing option list leaves the group empty instead of failing.
        if (options != null) {
            for (final NameValue option : options) {
                // The boxes get no generated id, unlike the radio buttons in SingleSelectFragment;
                // only their tag tells them apart.
                final CheckBox checkBox = new CheckBox(requireContext());
                checkBox.setText(option.value);
                checkBox.setTag(option.name);
                group.addView(checkBox);
            }
        }
    }
}
