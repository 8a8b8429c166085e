/*
 * Dialog for changing an existing reply to a message. It prefills an OK/NOK radio choice and a
 * text from the message's acknowledgement. On confirm it stores the trimmed text and the OK state,
 * then notifies the host activity, which reads them back through getReplyMessage and getACK. The
 * host must implement OnClickListener, and onAttach enforces this.
 */
package eu.valtavik.sapporo.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.databinding.DialogChangeResponseBinding;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.ui.fragment.MessageFragment;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

public class ChangeResponseDialogFragment extends DialogFragment {
    private OnClickListener mListener;
    DialogChangeResponseBinding binding;
    private String mReplyMessage;
    private boolean mACK;

    public interface OnClickListener {
        void onDialogPositiveClick(ChangeResponseDialogFragment dialog);
    }

    public static ChangeResponseDialogFragment newInstance(Alarm message) {
        ChangeResponseDialogFragment f = new ChangeResponseDialogFragment();
        Bundle args = new Bundle();
        // The "message" key must match the one onCreateDialog reads.
        args.putParcelable("message", message);
        f.setArguments(args);

        return f;
    }

    /**
     * Holds null until the positive button has been pressed.
     */
    public String getReplyMessage() {
        return mReplyMessage;
    }

    public boolean getACK() {
        return mACK;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // If the host does not implement the interface, this fails with a clearer message
            // naming the host.
            mListener = (ChangeResponseDialogFragment.OnClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ChangeResponseDialogFragment.OnClickListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Alarm message = (Alarm) getArguments().get("message");

        // An acknowledgement is required, since both the radio choice and the text are taken from
        // it.
        if (message == null || message.getAck() == null) {
            throw new IllegalStateException("Gimme a message with ack!");
        }


        ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(getActivity());



        binding = DialogChangeResponseBinding.inflate(getActivity().getLayoutInflater());

        // A null acknowledged flag counts as not acknowledged, so NOK is checked.
        if (message.getAck().getAcknowledged() != null && message.getAck().getAcknowledged()) {
            binding.rbOK.setChecked(true);
        } else {
            binding.rbNOK.setChecked(true);
        }

        if (!TextUtils.isEmpty(message.getAck().getMessage())) binding.etMessage.setText(message.getAck().getMessage());
        builder.setView(binding.getRoot())
                .setTitle(R.string.action_change_response)
                .setPositiveButton(getString(R.string.change), (dialogInterface, i) -> {
                    // The reply and the OK state are captured before the host is called, so the
                    // host can read them through the getters.
                    mReplyMessage = binding.etMessage.getText().toString().trim();
                    mACK = binding.rbOK.isChecked();
                    // Send the positive button event back to the host activity
                    mListener.onDialogPositiveClick(ChangeResponseDialogFragment.this);
                })
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                    ChangeResponseDialogFragment.this.dismiss();
                });

        // Without a context, the plain title is used and the radios, field and buttons keep their
        // default colors.
        Context context = getContext();
        if (context!=null) {
            TextView title = new TextView(context);
            title.setTextSize(20f);
            title.setText(R.string.action_change_response);
            title.setTextColor(ThemeUtils.getThemeBackgroundColor(context));
            builder.setCustomTitle(title);
            binding.rbOK.setButtonTintList(ColorStateList.valueOf(ThemeUtils.getThemeBackgroundColor(context)));
            binding.rbNOK.setButtonTintList(ColorStateList.valueOf(ThemeUtils.getThemeBackgroundColor(context)));
            ThemeUtils.setThemeColorToViewWithWhiteBackground(context, binding.etMessage);
        } else {
            builder.setTitle(R.string.action_change_response);
        }

        // Add quick reply templates
        MessageFragment.initQuickResponses(getContext(), view -> {
            Button quickReplyButton = (Button) view;
            binding.etMessage.setText(quickReplyButton.getText().toString());
        }, binding.llQuickReplyContainer);


        final AlertDialog dialog = builder.create();
        if (context!=null) {
            // The buttons only exist once the dialog is shown, so they are recolored in the show
            // listener.
            dialog.setOnShowListener(dialogInterface -> {
                final Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setTextColor(ThemeUtils.getThemeBackgroundColor(context));
                final Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                saveButton.setTextColor(ThemeUtils.getThemeBackgroundColor(context));
            });
        }
        return dialog;
    }
}
