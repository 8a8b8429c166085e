/*
 * Preference drawn as a highlighted action row. On each bind the title turns bold and wraps, the
 * icon is tinted brand red and the row gets the light brand-red background. Both colours are
 * resolved once, in the constructor.
 */
package eu.valtavik.sapporo.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import eu.valtavik.sapporo.R;

public class ClickablePreference extends Preference {
    final int red;
    final int red_20;

    public ClickablePreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        red = context.getColor(R.color.brand_red);
        red_20 = context.getColor(R.color.brand_red_20);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView titleView = view.findViewById(android.R.id.title);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setSingleLine(false);

        // Tints the drawable returned by getIcon, so this preference relies on an icon being set.
        DrawableCompat.setTint(getIcon(), red);

        view.setBackgroundColor(red_20);
    }
}
