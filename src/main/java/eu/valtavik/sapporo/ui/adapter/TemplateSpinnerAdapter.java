/*
 * Spinner adapter for message templates. It shows each template's title instead of its toString,
 * both in the closed spinner and in the drop-down list.
 */
package eu.valtavik.sapporo.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.MessageTemplate;

import java.util.List;

/**
 * Shows the templates by title, in spinner_templates_toplevel when closed and
 * spinner_templates_dropdown_item in the list.
 */
public class TemplateSpinnerAdapter extends ArrayAdapter<MessageTemplate> {

    public TemplateSpinnerAdapter(Context context, List<MessageTemplate> templates) {
        super(context, R.layout.spinner_templates_toplevel, templates);
        setDropDownViewResource(R.layout.spinner_templates_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return withTitle(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return withTitle(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * Both layouts must have a TextView as their root view, because the inflated view itself is
     * cast. The text ArrayAdapter set is replaced with the title.
     */
    private View withTitle(int position, View view) {
        ((TextView) view).setText(getItem(position).getTitle());
        return view;
    }
}
