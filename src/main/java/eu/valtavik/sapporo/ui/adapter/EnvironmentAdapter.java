/*
 * Feeds a spinner of login environments from a fixed array, using one layout for both the closed
 * spinner and its drop-down rows. The shared getView shows each environment's name as resolved
 * with the context. The two modes differ only in icon and padding: the closed view shows the icon
 * with side padding only, while drop-down rows hide it and pad all sides.
 */
package eu.valtavik.sapporo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.enums.LoginEnvironment;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;

public class EnvironmentAdapter extends BaseAdapter {

    private final int PADDING_DP = 6;
    private final int padding_px;
    private Context context;
    private LoginEnvironment[] environments;

    public EnvironmentAdapter(Context context, LoginEnvironment[] environments) {
        this.context = context;
        this.environments = environments;
        // Converted once at construction from 6 dp to pixels for the device density.
        padding_px = DeviceUtils.dpToPx(PADDING_DP);
    }

    @Override
    public int getCount() {
        return environments.length;
    }

    @Override
    public LoginEnvironment getItem(int position) {
        return environments[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since the array items carry none.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, true);
    }

    private View getView(int position, View convertView, ViewGroup parent, boolean inDropDown) {
        // A recycled view is reused as it is. Text, icon visibility and padding are all set below,
        // so nothing carries over from the mode it was last used in.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.spinner_environment_picker, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.spinnerText);
        ImageView icon = (ImageView) convertView.findViewById(R.id.spinnerIcon);

        text.setText(getItem(position).name(context));

        icon.setVisibility(inDropDown ? View.GONE : View.VISIBLE);

        if (inDropDown)
            convertView.setPadding(padding_px, padding_px, padding_px, padding_px);
        else
            convertView.setPadding(padding_px, 0, padding_px, 0);

        return convertView;
    }
}
