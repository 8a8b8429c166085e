/*
 * Lets the user keep a list of quick reply texts. The list is read from preferences when the view
 * is created and shown through an ArrayAdapter over that same list. It is edited in a text dialog
 * opened from the add menu item or by tapping a row, and written back to preferences on every
 * pause. addReply, editReply and deleteReply change the backing list and then tell the adapter to
 * redraw.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import java.util.List;

public class QuickResponseSettingsFragment extends ListFragment {

    /**
     * Backing list shared with the adapter, so changes here show after notifyDataSetChanged; it is
     * null until onCreateView runs.
     */
    List<String> mReplies;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_quick_replies, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_quick_reply) {
            showEditReplyDialog(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_quick_reply_settings, container, false);

        mReplies = PreferencesHelper.getQuickReplies(getContext());
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mReplies));

        return view;
    }

    public void addReply(final String newReply) {
        // Empty or whitespace-only text is ignored, so no blank reply is added.
        if (newReply != null && !newReply.trim().equals("")) {
            mReplies.add(newReply);
            ((ArrayAdapter<String>) getListAdapter()).notifyDataSetChanged();
        }
    }

    public void editReply(final String oldReply, final String newReply) {
        // Saving blank text deletes the reply instead; indexOf finds the first equal entry, so
        // with duplicates the first one is replaced.
        if (newReply != null && !newReply.trim().equals("")) {
            mReplies.set(mReplies.indexOf(oldReply), newReply);
            ((ArrayAdapter<String>) getListAdapter()).notifyDataSetChanged();
        }
        else {
            deleteReply(oldReply);
        }
    }

    public void deleteReply(final String replyToDelete) {
        // Removes only the first entry equal to the given text.
        mReplies.remove(replyToDelete);
        ((ArrayAdapter<String>) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position maps straight to a list index because the adapter shows mReplies in order.
        String replyClicked = mReplies.get(position);
        showEditReplyDialog(replyClicked);
    }

    /** A null reply adds a new one. */
    private void showEditReplyDialog(final String replyClicked) {
        ThemeColorDialogBuilder alert = new ThemeColorDialogBuilder(getActivity());

        alert.setTitle(getString(replyClicked == null ? R.string.add_quick_reply : R.string.edit_quick_reply_dialog_title));

        final EditText replyEdit = new EditText(getActivity());
        replyEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        replyEdit.setText(replyClicked);
        alert.setView(replyEdit);

        // Existing replies also get a delete button; a new reply can only be saved or cancelled.
        if (replyClicked == null) {
            alert.setPositiveButton(getString(R.string.save), (dialog, which) -> addReply(replyEdit.getText().toString()));
        } else {
            alert.setPositiveButton(getString(R.string.save), (dialog, which) -> editReply(replyClicked, replyEdit.getText().toString()));

            alert.setNeutralButton(getString(R.string.delete_chat_messages), (dialog, which) -> deleteReply(replyClicked));
        }

        alert.setNegativeButton(getString(R.string.cancel), (dialog, whichButton) -> dialog.cancel());

        alert.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so edits persist even if the fragment is not destroyed afterwards.
        PreferencesHelper.saveQuickReplies(getContext(), mReplies);
    }
}
