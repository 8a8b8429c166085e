/*
 * Shows a single-choice list of company names with the entry matching the given id preselected. OK
 * reports the chosen company, and the dismissed callback runs whenever the dialog closes,
 * including after OK.
 */
package eu.valtavik.sapporo.ui.dialogs;

import android.content.Context;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.ListCompany;
import eu.valtavik.sapporo.ui.adapter.CustomColorSingleChoiceAdapter;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

public class CompanySelectorDialog {

    public interface Callback {
        void selected(ListCompany company);
        void dismissed();
    }

    public static void show(Context context, ListCompany[] companies, long selected, int title, Callback callback) {
        int len = companies.length;
        String[] names = new String[len];
        // Kept in a one-element array so the click lambdas can change it. It stays -1 when no id
        // matches. For example, ids [4, 9] with selected 9 give index 1.
        final int[] selectedId = {-1};
        for (int i = 0; i < len; i++) {
            names[i] = companies[i].name;
            if (selected == companies[i].getId()) selectedId[0] = i;
        }
        CustomColorSingleChoiceAdapter adapter = new CustomColorSingleChoiceAdapter(context, names);

        ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(context);
        builder.setTitle(title)
                .setSingleChoiceItems(adapter, selectedId[0], (dialogInterface, which) -> selectedId[0] = which)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    // nothing chosen yet when no company matched the initial selection
                    if (selectedId[0] >= 0) {
                        callback.selected(companies[selectedId[0]]);
                    }
                })
                .setOnDismissListener(dialogInterface -> callback.dismissed())
                .create()
                .show();
    }
}
