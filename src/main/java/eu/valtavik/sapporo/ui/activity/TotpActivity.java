/*
 * Collects a one-time code across six input cells and returns it, joined in cell order, under
 * EXTRA_TOTP_CODE with RESULT_OK; the back button returns RESULT_CANCELED. One TextWatcher serves
 * all cells: after a single-character change it moves focus to the first empty cell or hides the
 * keyboard, and when a cell gets several characters at once, as in a paste, it spreads them over
 * the cells. The login button is enabled and themed only while every cell has text.
 * skipNextTextChange lets the spreading code set cell text without the watcher handling that
 * change again.
 */
package eu.valtavik.sapporo.ui.activity;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatEditText;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.databinding.ActivityTotpRequiredBinding;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

import java.util.Arrays;
import java.util.List;

public class TotpActivity extends BaseActivity<ActivityTotpRequiredBinding> {
    /**
     * Key under which the joined code is put on the returned intent.
     */
    public static String EXTRA_TOTP_CODE = "totp_code";

    /**
     * Set just before a setText made by the code itself, so the watcher's next afterTextChanged
     * returns at once; the watcher clears it again.
     */
    private boolean skipNextTextChange = false;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void afterTextChanged(Editable editable) {
            if(skipNextTextChange) {
                skipNextTextChange = false;
                return;
            }
            // User has input something, editable will hold the first input character
            if(editable.length() > 0) {
                // When pasting, there is just one change event that updates the whole field. We have to divide
                // it to the fields if the content is more than one character long
                if(editable.length() > 1) {
                    // Returning skips the button update here. The split updates the button itself
                    // once all cells have been set.
                    splitInputToMultipleFields();
                    return;
                }
                else {
                    // Focus goes to the first empty cell counted from input1, not to the cell
                    // after the current one, so gaps left by deletions are filled first.
                    View next = findNextEmptyView();
                    if (next != null) {
                        next.requestFocus();
                    } else {
                        // No more empty views, so just hide the keyboard
                        hideKeyboard(viewBinding.buttonLogin.getWindowToken());
                    }
                }
            }
            // Also runs when a cell is cleared (empty editable), so deleting a character disables
            // the button again.
            updateLoginButtonState();
        }
    };

    @Override
    protected ActivityTotpRequiredBinding getBinding() {
        return ActivityTotpRequiredBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        // The button starts disabled; only updateLoginButtonState enables it, once all six cells
        // have text.
        setButtonDisabled(viewBinding.buttonLogin);
    }

    private void hideKeyboard(IBinder windowToken) {
        InputMethodManager inputManager =  (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(windowToken, 0);
    }

    private String readTotpCode() {
        // Cells are read from input1 to input6, and an empty cell adds nothing, so the result is
        // shorter than six characters if any cell is empty.
        StringBuilder totp = new StringBuilder();
        for (AppCompatEditText input : getInputFields()) {
            totp.append(readCodeFromEditText(input));
        }
        return totp.toString();
    }

    private void setupViews() {
        for (AppCompatEditText input : getInputFields()) {
            input.addTextChangedListener(textWatcher);
        }
        viewBinding.buttonLogin.setOnClickListener((v)->{
            String totpCode = readTotpCode();
            // The code is added to the activity's own starting intent, which is then returned as
            // the result.
            setResult(RESULT_OK, getIntent().putExtra(EXTRA_TOTP_CODE, totpCode));
            finish();
        });
        viewBinding.buttonBack.setOnClickListener((v) -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    private void updateLoginButtonState() {
        if(allTextFieldsHaveText()) {
            setButtonActive(viewBinding.buttonLogin);
        }
        else {
            setButtonDisabled(viewBinding.buttonLogin);
        }
    }

    private boolean allTextFieldsHaveText() {
        for(AppCompatEditText input : getInputFields()) {
            if(!textViewHasText(input))
                return false;
        }
        return true;
    }

    private boolean textViewHasText(AppCompatEditText textView) {
        return textView.getText() != null && textView.getText().length() > 0;
    }

    private String readCodeFromEditText(AppCompatEditText editText) {
        if(editText.getText() != null)
            return editText.getText().toString();
        else
            return "";
    }

    private void setButtonActive(final Button button) {
        button.setEnabled(true);
        // Active look is white text on the theme background color, against gray on light gray when
        // disabled.
        button.setTextColor(getColor(R.color.white));
        button.setBackgroundTintList(ColorStateList
                .valueOf(ThemeUtils.getThemeBackgroundColor(this)));
    }

    private void setButtonDisabled(final Button button) {
        button.setEnabled(false);
        button.setTextColor(Color.GRAY);
        button.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
    }

    private View findNextEmptyView() {
        for(AppCompatEditText input : getInputFields()) {
            if(!textViewHasText(input))
                return input;
        }
        return null;
    }

    private List<AppCompatEditText> getInputFields() {
        // Built fresh on each call; this fixed order decides the code order and where focus and
        // pasted characters go.
        return Arrays.asList(
                viewBinding.input1,
                viewBinding.input2,
                viewBinding.input3,
                viewBinding.input4,
                viewBinding.input5,
                viewBinding.input6
        );
    }

    private void splitInputToMultipleFields() {
        // null means nothing is carried over; each cell keeps the first character of a longer text
        // and carries the rest to the next cell.
        String charactersLeft = null;

        // The text input is longer than one character cell can hold, so it is spread over the cells one
        // character each; characters that do not fit into the last cell are dropped.
        for(AppCompatEditText inputField : getInputFields()) {
            String codePart;
            if(charactersLeft != null) {
                // A carry of several characters would start a nested split in the watcher, so the
                // flag makes it return; a single carried character is let through, so the watcher
                // moves focus and updates the button as for a typed one.
                skipNextTextChange = charactersLeft.length() > 1;
                inputField.setText(charactersLeft);
                codePart = charactersLeft;
            }
            else {
                // Without a carry the cell's own text is used, which for the pasted-into cell is
                // the whole pasted string.
                codePart = readCodeFromEditText(inputField);
            }
            // Example: pasting 123456 into input1 keeps 1 and carries 23456; input2 keeps 2 and
            // carries 3456, and so on until input6 gets 6. Pasting 12345678 leaves input6 with 6
            // and a carry of 78, which is dropped when the loop ends.
            if(codePart.length() > 1) {
                // Go to next cell
                String leftover = String.valueOf(codePart.charAt(0));
                charactersLeft = codePart.substring(1);

                // We don't want to do this code again on the next text change event
                skipNextTextChange = true;
                inputField.setText(leftover);
            }
            else {
                // A cell with one character or none ends the carry, so later cells are only read
                // again, not overwritten.
                charactersLeft = null;
            }
        }
        updateLoginButtonState();
    }
}
