/*
 * Fluent builder for the betterpickers hours-minutes-seconds picker dialog, with optional custom
 * text for its done and cancel buttons. The setters only store values. show() creates a
 * TitledHmsPickerDialogFragment and passes it the reference, style, target fragment, handlers,
 * initial time and button texts. It then shows the fragment under a fixed tag, which replaces any
 * earlier picker. The fragment applies the button texts and theme-coloured text once its view is
 * created.
 */
package eu.valtavik.sapporo.ui.views;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

import java.util.Vector;

public class TitledHmsPickerBuilder {
    private Vector<HmsPickerDialogFragment.HmsPickerDialogHandlerV2> mHmsPickerDialogHandlers = new Vector<>();
    private int mReference;
    private int mHours;
    private int mMinutes;
    private int mSeconds;
    private FragmentManager manager;
    private Integer styleResId;
    private Fragment targetFragment;
    private Integer mTitleResource;
    private Integer mCancelResource;

    public TitledHmsPickerBuilder setFragmentManager(FragmentManager manager) {
        this.manager = manager;
        return this;
    }

    public TitledHmsPickerBuilder setStyleResId(@StyleRes int styleResId) {
        this.styleResId = styleResId;
        return this;
    }

    public TitledHmsPickerBuilder setTargetFragment(Fragment targetFragment) {
        this.targetFragment = targetFragment;
        return this;
    }

    public TitledHmsPickerBuilder setReference(int reference) {
        this.mReference = reference;
        return this;
    }

    public TitledHmsPickerBuilder addHmsPickerDialogHandler(HmsPickerDialogFragment.HmsPickerDialogHandlerV2 hmsPickerDialogHandler) {
        this.mHmsPickerDialogHandlers.add(hmsPickerDialogHandler);
        return this;
    }

    public TitledHmsPickerBuilder removeHmsPickerDialogHandler(HmsPickerDialogFragment.HmsPickerDialogHandlerV2 hmsPickerDialogHandler) {
        this.mHmsPickerDialogHandlers.remove(hmsPickerDialogHandler);
        return this;
    }

    public TitledHmsPickerBuilder setTime(int hours, int minutes, int seconds) {
        // Each field is clamped to 0..99, so setTime(150, -5, 30) stores 99, 0 and 30.
        this.mHours = bounded(hours, 0, 99);
        this.mMinutes = bounded(minutes, 0, 99);
        this.mSeconds = bounded(seconds, 0, 99);
        return this;
    }

    public TitledHmsPickerBuilder setTimeInSeconds(int seconds) {
        // Splits a total into hours, minutes and seconds: 3725 gives 1 h, the 125 s left give 2
        // min, and 5 s remain. Totals of 100 hours or more are clamped to 99 hours by setTime.
        int hours = seconds / 3600;
        int minutes = (seconds -= hours * 3600) / 60;
        seconds -= minutes * 60;
        return this.setTime(hours, minutes, seconds);
    }

    public TitledHmsPickerBuilder setTimeInMilliseconds(long milliseconds) {
        // Integer division drops any part below one second before the split, so 61999 ms becomes
        // 61 s.
        return this.setTimeInSeconds((int)(milliseconds / 1000L));
    }

    public void show() {
        // Both a fragment manager and a style are required; without them nothing is shown and only
        // an error is logged.
        if (this.manager != null && this.styleResId != null) {
            FragmentTransaction ft = this.manager.beginTransaction();
            // Any picker already shown under the same tag is removed in the same transaction, so a
            // second show() replaces the earlier picker instead of stacking on it.
            Fragment prev = this.manager.findFragmentByTag("hms_dialog");
            if (prev != null) {
                ft.remove(prev);
            }

            ft.addToBackStack((String)null);
            TitledHmsPickerDialogFragment hmsPickerDialogFragment = TitledHmsPickerDialogFragment.newInstance(this.mReference, this.styleResId);
            if (this.targetFragment != null) {
                hmsPickerDialogFragment.setTargetFragment(this.targetFragment, 0);
            }

            hmsPickerDialogFragment.setHmsPickerDialogHandlersV2(this.mHmsPickerDialogHandlers);
            // The OR is zero only when all three fields are zero, so a zero time leaves the picker
            // at its own default instead of setting 0:00:00.
            if ((this.mHours | this.mMinutes | this.mSeconds) != 0) {
                hmsPickerDialogFragment.setTime(this.mHours, this.mMinutes, this.mSeconds);
            }

            // The custom texts are stored on the fragment before it is shown and applied later in
            // onViewCreated.
            if (this.mTitleResource != null)
                hmsPickerDialogFragment.mOkTitleResource = this.mTitleResource;

            if (this.mCancelResource != null)
                hmsPickerDialogFragment.mCancelTitleResource = this.mCancelResource;

            hmsPickerDialogFragment.show(ft, "hms_dialog");
        } else {
            Log.e("HmsPickerBuilder", "setFragmentManager() and setStyleResId() must be called.");
        }
    }

    private static int bounded(int amount, int low, int high) {
        return Math.min(Math.max(amount, low), high);
    }

    public TitledHmsPickerBuilder setTitleResource(@StringRes int resource) {
        mTitleResource = resource;
        return this;
    }

    public TitledHmsPickerBuilder setCancelResource(@StringRes int resource) {
        mCancelResource = resource;
        return this;
    }

    public static class TitledHmsPickerDialogFragment extends HmsPickerDialogFragment {
        private static final String THEME_RES_ID_KEY = "HmsPickerDialogFragment_ThemeResIdKey";
        private static final String REFERENCE_KEY = "HmsPickerDialogFragment_ReferenceKey";

        private Integer mOkTitleResource;
        private Integer mCancelTitleResource;

        /**
         * Puts the reference and theme into the arguments under the same key strings as the two
         * constants above.
         */
        public static TitledHmsPickerDialogFragment newInstance(int reference, @StyleRes int themeResId) {
            TitledHmsPickerDialogFragment frag = new TitledHmsPickerDialogFragment();
            Bundle args = new Bundle();
            args.putInt("HmsPickerDialogFragment_ReferenceKey", reference);
            args.putInt("HmsPickerDialogFragment_ThemeResIdKey", themeResId);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Context context = getContext();
            Button doneButton = view.findViewById(R.id.done_button);
            Button cancelButton = view.findViewById(R.id.cancel_button);
            // The text overrides apply only when set through the builder. Both buttons get the
            // theme background colour as their text colour when a context is available.
            if(mOkTitleResource != null)
                doneButton.setText(mOkTitleResource);
            if(mCancelTitleResource != null)
                cancelButton.setText(mCancelTitleResource);
            if(context != null) {
                doneButton.setTextColor(ThemeUtils.getThemeBackgroundColor(getContext()));
                cancelButton.setTextColor(ThemeUtils.getThemeBackgroundColor(getContext()));
            }
        }
    }
}
