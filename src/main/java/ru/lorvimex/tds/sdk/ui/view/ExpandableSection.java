package ru.lorvimex.tds.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A label that shows and hides its text on a tap; the text is hidden at first.
 */
public class ExpandableSection extends LinearLayout {

    /**
     * The label that is tapped.
     */
    public final TextView buttonView;

    /**
     * The text shown and hidden by a tap on the label.
     */
    public final TextView textView;

    public ExpandableSection(final Context context) {
        this(context, null);
    }

    public ExpandableSection(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        textView = new TextView(context);
        textView.setVisibility(GONE);

        buttonView = new TextView(context);
        buttonView.setOnClickListener(view ->
                textView.setVisibility(textView.getVisibility() == VISIBLE ? GONE : VISIBLE));

        addView(buttonView);
        addView(textView);
    }

    public void setButtonText(final CharSequence text) {
        buttonView.setText(text);
    }

    public void setExpandableText(final CharSequence text) {
        textView.setText(text);
    }
}
