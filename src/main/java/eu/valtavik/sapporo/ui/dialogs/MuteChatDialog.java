/*
 * Lets the user choose how long to mute a chat, using five preset durations or a custom date and
 * time from DateTimePickerDialog. Each radio button carries a millisecond value as its tag. On
 * Mute, getSelectedValue turns the checked tag into an absolute epoch time and Callback.didSilence
 * receives it as a Date. Instances must come from the static show method so that chat and callback
 * are set, and an instance recreated by the system, which has no callback, dismisses itself.
 */
package eu.valtavik.sapporo.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.data.model.mdo.Task;
import eu.valtavik.sapporo.databinding.DialogMuteConversationBinding;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MuteChatDialog extends DialogFragment {

    DialogMuteConversationBinding binding;

    /**
     * The durations are in milliseconds: one hour is 60*60*1000 = 3,600,000 and eight hours is
     * 28,800,000. A week is 604,800,000, a "month" is a fixed 31 days (2,678,400,000) and a "year"
     * is 365 days.
     */
    private final long tagOneHour = 60L*60*1000;
    private final long tagEightHours = tagOneHour * 8;
    private final long tagOneWeek = tagOneHour * 24 * 7;
    private final long tagOneMonth = tagOneHour * 24 * 31;
    private final long tagOneYear = tagOneHour * 24 * 365;
    private final long tagCustom = -1;
    //in case we have to restore radiobuttons selection
    private int lastSelection = R.id.radioButton1OneHour;

    private Chat chat;
    private Callback callback;

    /**
     * The only way to create a usable instance, because the constructor that sets chat and
     * callback is private.
     */
    public static void show(AppCompatActivity context, Chat chat, Callback callback) {
        MuteChatDialog dialog = new MuteChatDialog(chat, callback);
        dialog.show(context.getSupportFragmentManager(), null);
    }

    /**
     * Used by the system to recreate the dialog, e.g. after a rotation; the chat and callback
     * are then gone, so onCreateDialog closes it.
     */
    public MuteChatDialog() {
    }

    private MuteChatDialog(Chat chat, Callback callback) {
        this.chat = chat;
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity == null) {
            // Without an attached activity a plain default dialog is returned.
            return super.onCreateDialog(savedInstanceState);
        }
        // Recreated by the system without a callback: closed instead of shown.
        if (callback == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(activity);
        binding = DialogMuteConversationBinding.inflate(activity.getLayoutInflater());
        setThemeColorToRadioButtons(activity);

        binding.radioButton1OneHour.setTag(tagOneHour);
        binding.radioButton2EightHours.setTag(tagEightHours);
        binding.radioButton3OneWeek.setTag(tagOneWeek);
        binding.radioButton4OneMonth.setTag(tagOneMonth);
        binding.radioButton5OneYear.setTag(tagOneYear);
        // The custom button's tag is a placeholder until onDateTimeSet replaces it with the picked
        // epoch time.
        binding.radioButton6Custom.setTag(1L);

        AlertDialog dialog = builder
            .setView(binding.getRoot())
            .setTitle(R.string.mute_conversation)
            .setPositiveButton(getString(R.string.mute),(DialogInterface i, int j) -> {
                Long result = getSelectedValue();
                Date date = new Date(result);
                // The date comes from getSelectedValue, an absolute time built from the checked
                // button's tag.
                this.callback.didSilence(date);
            })
            .setNegativeButton(R.string.cancel, (DialogInterface i, int j) -> {
                this.dismiss();
            })
            .create();

        // The initial selection is checked before the listener is attached, so opening the dialog
        // does not pop up the date picker.
        binding.radioGroup.check(lastSelection);

        binding.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedRadioId) {
                // Any change of selection re-enables Mute, which undoes the disabling done when
                // the picker is cancelled.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                if(checkedRadioId == binding.radioButton6Custom.getId())
                {
                    // Opens the picker each time the custom button becomes checked. The picked
                    // time is stored as the tag (absolute milliseconds) and shown in the default
                    // locale and time zone. Cancelling disables Mute until another option is
                    // checked.
                    new DateTimePickerDialog(activity, new DateTimePickerDialog.DateTimeCallback() {
                        @Override
                        public void onDateTimeSet(Task task, long timeInMillis) {
                                Date date = new Date(timeInMillis);
                                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
                                df.setTimeZone(TimeZone.getDefault());
                                binding.radioButton6Custom.setTag(timeInMillis);
                                binding.radioButton6Custom.setText(df.format(date));
                        }

                        @Override
                        public void onCancel() {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        }
                    }, null).show();
                }
                else {
                    // Choosing a preset resets the custom label but leaves its last tag in place.
                    // That tag is only read while the custom button is checked.
                    binding.radioButton6Custom.setText(R.string.select);
                }
            }
        });

        return dialog;
    }

    /**
     * Reads the checked button's Long tag. Presets are added to the current time, so one hour
     * checked at time T gives T + 3,600,000, while a custom tag is returned unchanged as it is
     * already absolute. A checked button always exists because onCreateDialog checks
     * lastSelection.
     */
    private long getSelectedValue() {
        int selectedID = binding.radioGroup.getCheckedRadioButtonId();
        RadioButton selected = binding.getRoot().findViewById(selectedID);
        long result = (long)selected.getTag();
        // preset durations are relative to now, a custom selection is already an absolute time
        if (selectedID != binding.radioButton6Custom.getId()) {
            result = result + new Date().getTime();
        }
        return result;
    }

    /**
     * Applies the theme color to the check mark of each of the six radio buttons.
     */
    private void setThemeColorToRadioButtons(Context context) {
        int themeColor = ThemeUtils.getThemeBackgroundColor(context);
        binding.radioButton1OneHour.setButtonTintList(ColorStateList.valueOf(themeColor));
        binding.radioButton2EightHours.setButtonTintList(ColorStateList.valueOf(themeColor));
        binding.radioButton3OneWeek.setButtonTintList(ColorStateList.valueOf(themeColor));
        binding.radioButton4OneMonth.setButtonTintList(ColorStateList.valueOf(themeColor));
        binding.radioButton5OneYear.setButtonTintList(ColorStateList.valueOf(themeColor));
        binding.radioButton6Custom.setButtonTintList(ColorStateList.valueOf(themeColor));
    }

    /**
     * Receives the absolute time until which the chat should stay muted.
     */
    public interface Callback {

        public void didSilence(Date time);
    }

}
