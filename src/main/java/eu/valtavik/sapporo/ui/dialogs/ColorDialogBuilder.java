/*
 * AlertDialog builder that colors its buttons with one fixed color and can show a multi-choice
 * list backed by a caller-owned boolean array. create installs a show listener that tints the
 * positive, negative and neutral buttons and then calls any listener given to setOnShowListener.
 * When a multi-choice adapter was set, taps toggle the shared array and redraw the list before the
 * selection listener is called.
 */
package eu.valtavik.sapporo.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;

import androidx.appcompat.app.AlertDialog;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.ui.utils.CheckedTextViewUtility;

public class ColorDialogBuilder extends AlertDialog.Builder {
    private final int customColor;
    private boolean[] selectedItems;
    private AdapterView.OnItemClickListener onItemClickListener;
    private OnShowListener onShowListener;

    public ColorDialogBuilder(Context context, int themeResId, int color) {
        super(context, themeResId);
        this.customColor = color;
    }

    /**
     * The dialog's own show listener is taken for the button tinting, so callers chain theirs
     * through this builder's setOnShowListener.
     */
    public AlertDialog create() {
        final AlertDialog dialog = super.create();
        dialog.setOnShowListener(dialogInterface -> {
            setButton(dialog, DialogInterface.BUTTON_POSITIVE); //  -1 or AlertDialog.BUTTON1
            setButton(dialog, DialogInterface.BUTTON_NEGATIVE); //  -2 or AlertDialog.BUTTON2
            setButton(dialog, DialogInterface.BUTTON_NEUTRAL);  //  -3 or AlertDialog.BUTTON3

            if (onShowListener != null) {
                onShowListener.onShow(dialog);
            }
        });

        // Adds a new on item click listener, in addition to the adapter one, if there are special
        // items that we must watch for.
        if (selectedItems != null) {
            // Each tap flips the entry at that position, for example false to true at position 2,
            // so the array stays the source of truth that getView reads.
            dialog.getListView().setOnItemClickListener((parent, view, position, id) -> {
                selectedItems[position] = !selectedItems[position];
                dialog.getListView().invalidateViews();

                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(parent, view, position, id);
                }
            });
        }

        return dialog;
    }

    public ColorDialogBuilder setOnSelectionListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
        return this;
    }

    /**
     * The array is kept, not copied, and must have at least as many entries as items. setAdapter
     * gets a null click listener because create handles the clicks.
     */
    public ColorDialogBuilder setCustomColorMultiChoiceAdapter(Context context, CharSequence[] items, final boolean[] selectedItems) {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context,
                R.layout.multi_choice_item, items) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                View v = super.getView(position, view, parent);
                if (v instanceof CheckedTextView) {
                    CheckedTextView textView = (CheckedTextView) v;
                    textView.setCheckMarkTintList(ColorStateList.valueOf(customColor));
                    // Each redraw takes the check state from the array, so changes made elsewhere
                    // show after invalidateViews.
                    textView.setChecked(selectedItems[position]);
                    CheckedTextViewUtility.setGravity(textView);// set gravity for a multi_choice_item.xml custom view
                }
                return v;
            }
        };

        setAdapter(adapter, null);
        this.selectedItems = selectedItems;
        return this;
    }

    public AlertDialog.Builder setOnShowListener(OnShowListener onShowListener) {
        this.onShowListener = onShowListener;
        return this;
    }

    private void setButton(AlertDialog dialog, int buttonId) {
        // getButton gives null for buttons the dialog was built without, and those are skipped.
        if (dialog != null) {
            Button button = dialog.getButton(buttonId);
            if (button != null) {
                button.setTextColor(customColor);
            }
        }
    }

    public interface OnShowListener {
        void onShow(AlertDialog alertDialog);
    }
}
