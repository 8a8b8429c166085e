/*
 * Shows a text preference whose summary is its current value and whose row text can wrap over
 * several lines. Each time Android binds the row, every TextView in the row's view tree is made
 * multi-line.
 */
package eu.valtavik.sapporo.data.model;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A custom {@link android.preference.EditTextPreference} extension that allows for
 * multi-line entries to be used as the preference value
 */
public class BetterEditTextPreference extends EditTextPreference
{
	public BetterEditTextPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);

        // Pushes the newly saved text into the summary, because getSummary returns the text rather
        // than a stored summary.
        setSummary(getSummary());
	}

	@Override
	public CharSequence getSummary()
	{
		return getText();
	}

	@Override
	public void setSummary(CharSequence summary)
	{
		super.setSummary(summary);
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);

		makeMultiline(view);
	}

	/**
	 * Walks the view tree depth-first, so TextViews nested inside any level of ViewGroup are
	 * reached.
	 */
	private void makeMultiline(final View view)
	{
		if (view instanceof ViewGroup)
		{
			final ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++)
			{
				makeMultiline(vg.getChildAt(i));
			}
		}
		else if (view instanceof TextView)
		{
			final TextView textView = (TextView)view;
			textView.setSingleLine(false);
			// Clearing ellipsize stops long values being cut off with an ellipsis.
			textView.setEllipsize(null);
		}
	}
}
