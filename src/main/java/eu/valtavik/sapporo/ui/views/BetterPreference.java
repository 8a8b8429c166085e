/*
 * Preference whose title and summary text views wrap onto as many lines as needed, and whose
 * getSummary reports an empty string. Binding runs the base binding first, then walks the bound
 * view tree to switch off single-line mode and ellipsizing.
 */
package eu.valtavik.sapporo.ui.views;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BetterPreference extends Preference {

    public BetterPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CharSequence getSummary() {
        // Returns an empty string on every call, whatever text setSummary stored through the base
        // class.
        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSummary(final CharSequence summary) {
        super.setSummary(summary);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Must come after super.onBindView, which sets up the text views that this pass then
        // changes.
        makeMultiline(view);
    }

    /**
     * Show as many lines as needed - recursively turn off single line mode and ellipsizing.
     *
     * @param view top-level view of this preference
     */
    private void makeMultiline(final View view) {
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                makeMultiline(viewGroup.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            final TextView summaryText = (TextView) view;
            summaryText.setSingleLine(false);
            summaryText.setEllipsize(null);
        }
    }
}
