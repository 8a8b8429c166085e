/*
 * Builds a modal list dialog with a search box that filters the entries as the user types, in
 * single-choice or multi-choice mode. The filtered list holds the caller's own Item objects and is
 * the data behind the ArrayAdapter, so each text change rebuilds it in place and notifies the
 * adapter. In single-choice mode, tapping a row reports that row through the Callback and closes
 * the dialog. In multi-choice mode, taps flip the selected flags, and the OK button reports every
 * selected item; OK stays enabled only while at least one item is selected. Each button and the Go
 * key hide the soft keyboard.
 */
package eu.valtavik.sapporo.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.List;

public class SearchableDialog {

    public interface Callback {
        /**
         * In multi-choice mode, value is the selected values joined by "|" in the order of the
         * original list, and ids holds their ids in the same order. In single-choice mode, value
         * is the tapped item's value and ids has exactly one element.
         */
        void results(String value, List<Long> ids);
    }

    /**
     * The dialog reads and flips the selected flag in place, so after a multi-choice dialog the
     * caller's items hold the user's last taps, even when the dialog was cancelled.
     */
    public static class Item {

        public Item(long id, String value, boolean selected) {
            this.id = id;
            this.value = value;
            this.selected = selected;
        }

        @Override
        public String toString() {
            // ArrayAdapter draws each row from toString, so this is the text shown in the row's
            // textView.
            return this.value;
        }

        public boolean getSelected() {
            return selected;
        }

        private long id;
        private String value;
        private boolean selected;
    }

    public static Dialog build(Context context, String title, List<Item> items, boolean multiselect, Callback callback) {

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_searchable, null, false);
        ListView listView = dialogView.findViewById(R.id.listView);
        AppCompatEditText editText = dialogView.findViewById(R.id.search);
        ThemeUtils.setThemeColorToViewWithWhiteBackground(context, editText);
        AlertDialog.Builder alertDialogBuilder = new ThemeColorDialogBuilder(context);

        alertDialogBuilder.setTitle(title)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                });

        AlertDialog dialog;
        // This copies the list, not the items: both lists hold the same Item objects, so a toggle
        // made while filtered is also seen when the OK handler scans items.
        List<Item> filteredList = new ArrayList<>(items);

        if(multiselect)
            alertDialogBuilder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                StringBuilder str = new StringBuilder();
                List<Long> ids = new ArrayList<>();
                for(SearchableDialog.Item x : items) {
                    // The scan covers the full list, not the filtered one, so items hidden by the
                    // current search still count. For example, with Red and Blue selected out of
                    // Red, Green and Blue, the callback gets "Red|Blue" and their two ids.
                    if(x.selected) {
                        ids.add(x.id);
                        if(str.length() > 0)
                            str.append("|");
                        str.append(x.value);
                    }
                }
                callback.results(str.toString(), ids);
            });

        dialog = alertDialogBuilder.create();

        if(multiselect) {
            // Enable the positive button only while at least one item is selected
            dialog.setOnShowListener(dialogInterface ->
                    Observable.fromIterable(items)
                            .filter(item -> item.selected)
                            .count()
                            .subscribe(countObj -> {
                                // Counts the selected items across the full list when the dialog
                                // appears, so a caller's preselection enables OK from the start
                                // and an empty selection leaves it disabled.
                                long count = countObj;
                Button writeButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
                if (writeButton != null)
                    writeButton.setEnabled(count > 0);
            }));
        }

        ColorStateList buttonColorsList = ColorStateList.valueOf(ThemeUtils.getThemeBackgroundColor(context));

        ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(context, R.layout.listitem_dialog_searchable, R.id.textView, filteredList) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                CheckBox checkBox = view.findViewById(R.id.checkBox);
                RadioButton radioButton = view.findViewById(R.id.radioButton);
                radioButton.setButtonTintList(buttonColorsList);
                checkBox.setButtonTintList(buttonColorsList);
                // position indexes filteredList, which is the adapter's own data, so this is the
                // item shown in this row.
                Item item = filteredList.get(position);

                if(multiselect) {
                    checkBox.setVisibility(View.VISIBLE);
                    radioButton.setVisibility(View.GONE);
                    checkBox.setChecked(item.selected);
                }
                else {
                    radioButton.setVisibility(View.VISIBLE);
                    checkBox.setVisibility(View.GONE);
                    radioButton.setChecked(item.selected);
                }

                // A new listener is set on every bind, so a recycled row view always acts on the
                // item it currently shows.
                view.setOnClickListener(v -> {
                    if(multiselect) {
                        boolean preSelected = item.selected;
                        checkBox.setChecked(!preSelected);
                        item.selected = !item.selected;
                        Button writeButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
                        if (writeButton != null) {
                            // Selecting an item can only raise the count above zero, so the button
                            // is enabled without a scan.
                            if (!preSelected) {
                                writeButton.setEnabled(true);
                                return;
                            }
                            // After a deselection, the whole list is scanned, including items
                            // hidden by the filter, and the button is disabled only when none
                            // remain selected.
                            for (SearchableDialog.Item x : items)
                                if (x.selected)
                                    return;
                            writeButton.setEnabled(false);
                        }

                    }
                    else {
                        // In single-choice mode, the keyboard is hidden, this one item is reported
                        // and the dialog closes; the item's selected flag is left unchanged.
                        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        List<Long> id = new ArrayList<>();
                        id.add(item.id);
                        callback.results(item.value, id);
                        dialog.dismiss();
                    }
                });
                return view;
            }
        };

        listView.setAdapter(adapter);

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds the result from the full list in its original order; because contains
                // matches an empty string, clearing the search box restores every item. Typing
                // "ED" becomes "ed", which keeps "Red" and drops "Blue".
                filteredList.clear();
                String filter = s.toString().toLowerCase();
                for (Item item : items) {
                    if (item.value.toLowerCase().contains(filter)) {
                        filteredList.add(item);
                    }
                }
                // The adapter holds filteredList itself, so notifying it is enough to redraw the
                // new contents.
                adapter.notifyDataSetChanged();
            }
        });

        editText.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_GO) {
                InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                return true;
            }
            return false;
        });

        return dialog;
    }
}
