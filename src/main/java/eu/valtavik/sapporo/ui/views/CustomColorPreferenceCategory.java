package eu.valtavik.sapporo.ui.views;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.valtavik.sapporo.misc.utils.ThemeUtils;

/**
 * Replacement for Android's android.preference.PreferenceCategory, which this
 * app uses to divide Preferences into groups, but with the added benefit of
 * styling the section headers with the currently set theme color.
 */
public class CustomColorPreferenceCategory extends PreferenceCategory {

	private final Context context;

	@SuppressWarnings("unused")
	public CustomColorPreferenceCategory(Context context) {
		super(context);
		this.context = context;
	}

	@SuppressWarnings("unused")
	public CustomColorPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@SuppressWarnings("unused")
	public CustomColorPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The cast assumes the base class creates a TextView for the title. Any other view type
		// throws ClassCastException.
		TextView view = (TextView) super.onCreateView(parent);
		if (context != null) {
			// Recoloured on every view creation, so each newly created header uses the current
			// theme color.
			int themeBackgroundColor = ThemeUtils.getThemeBackgroundColor(context);
			view.setTextColor(themeBackgroundColor);
		}
		return view;
	}
}
