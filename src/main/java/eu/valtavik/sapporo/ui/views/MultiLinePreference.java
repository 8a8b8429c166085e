/*
 * A list preference whose title may wrap onto several lines when the settings screen binds its
 * row.
 */
package eu.valtavik.sapporo.ui.views;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MultiLinePreference extends ListPreference {

  public MultiLinePreference(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public MultiLinePreference(final Context context) {
    super(context);
  }

  @Override
  protected void onBindView(final View view) {
    super.onBindView(view);

    final TextView titleView = (TextView) view.findViewById(android.R.id.title);
    // Runs after the base binding; layouts without a standard title view are left alone.
    if (titleView != null) {
      titleView.setSingleLine(false);
    }
  }
}
