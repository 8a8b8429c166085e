/*
 * Shows a generic multi-choice AlertDialog in which each displayed name matches the item with the
 * same index. The checkedItems array is passed to the builder's multi-choice adapter, and
 * onSelectionChanged reads it after each selection change to decide whether the positive button is
 * enabled. The positive button starts disabled when shown and, on click, collects the items at the
 * checked indices for the callback. setTitle and setCanSelectAll must be called before show,
 * because show creates the dialog from the builder.
 */
package eu.valtavik.sapporo.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class SimpleMultiSelectionDialog<T> {

    public interface Callback<T> {
        void onResult(List<T> selectedItems);
    }

    private final Callback<T> callback;
    private final ThemeColorDialogBuilder builder;
    private final CharSequence[] names;
    private final boolean[] checkedItems;
    private final List<T> items;
    private boolean canSelectAll = true;
    private int enabledColor;
    private int disabledColor;
    private AlertDialog dialog;

    /**
     * names and items must line up by index, and items must be at least as long as names, because
     * checkedItems is sized from names and indexes into items.
     */
    public SimpleMultiSelectionDialog(Context context, @NonNull List<T> items, @NonNull CharSequence[] names, Callback<T> callback) {
        this.checkedItems = new boolean[names.length];
        this.names = names;
        this.items = items;
        this.callback = callback;
        this.enabledColor = ThemeUtils.getThemeBackgroundColor(context);
        this.disabledColor = 0xFF888888;
        this.builder = new ThemeColorDialogBuilder(context);
        // The same checkedItems array goes to the adapter and is later read by onSelectionChanged
        // and onPositiveButtonClicked.
        this.builder
            .setCustomColorMultiChoiceAdapter(context, names, this.checkedItems)
            .setOnSelectionListener(this::onSelectionChanged)
            .setPositiveButton(R.string.yes, this::onPositiveButtonClicked)
            .setNegativeButton(R.string.cancel, null)
            ;
    }

    /**
     * When false, checking every entry disables the positive button, so at least one entry must
     * stay unchecked.
     */
    public void setCanSelectAll(boolean canSelectAll) {
        this.canSelectAll = canSelectAll;
    }

    public void setTitle(String title) {
        this.builder.setTitle(title);
    }

    public void show() {
        // Nothing is checked at first, so the positive button starts disabled and in
        // disabledColor.
        this.builder.setOnShowListener(dialog -> {
            SimpleMultiSelectionDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            SimpleMultiSelectionDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(this.disabledColor);
        });
        // The dialog field is set before show, so the show listener and onSelectionChanged can
        // reach its buttons.
        this.dialog = this.builder.create();
        this.dialog.show();
    }

    private void onPositiveButtonClicked(DialogInterface dialogInterface, int which) {
        List<T> selectedItems = new ArrayList<>();
        // Items are collected in index order. A null callback means the result is dropped.
        for (int x = 0; x < this.names.length; x++) {
            if (this.checkedItems[x]) {
                selectedItems.add(this.items.get(x));
            }
        }
        if(this.callback != null) {
            this.callback.onResult(selectedItems);
        }
    }

    private void onSelectionChanged(AdapterView<?> parent, View view, int position, long id) {
        boolean enablePositive = true;
        boolean noneSelected = true;
        boolean allSelected = true;
        for (boolean checkedItem : this.checkedItems) {
            allSelected &= checkedItem;
            noneSelected &= !checkedItem;
        }
        // For example, with three entries all checked and canSelectAll false, allSelected is true,
        // so enablePositive is false. With none checked it is always false, and any partial
        // selection enables the button.
        enablePositive = !noneSelected && (!allSelected || this.canSelectAll);

        Button button = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The null check covers a selection change arriving when the dialog has no positive button
        // to return.
        if (button != null) {
            button.setEnabled(enablePositive);
            button.setTextColor(enablePositive ? this.enabledColor : this.disabledColor);
        }
    }

}
