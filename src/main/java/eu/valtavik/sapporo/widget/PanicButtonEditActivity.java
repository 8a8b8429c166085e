/*
 * Lets the user choose how many panic buttons appear and which button sits in each slot, drawing a
 * preview through SapporoWidgetProvider.createVerticalView. onCreate loads the stored buttons and
 * count, wires the count field and the Update and Save buttons, then fetches the user from the
 * API; whether the request succeeds or fails, setupView hides the spinner, reloads from
 * preferences and draws the buttons. Tapping a button opens a picker that swaps its order with the
 * chosen one. Edits live only in the buttons and buttonCount fields until Save stores them and
 * refreshes the one-click widgets.
 */
package eu.valtavik.sapporo.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.UserResponse;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.ColorUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.misc.utils.widget.WidgetUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

import timber.log.Timber;

public class PanicButtonEditActivity extends AppCompatActivity {
	
	@Override
	protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_edit);
		bigProgressBar = (ProgressBar) findViewById(R.id.activity_edit_widget_progress_bar);
		// The spinner stays up until the user request finishes either way.
		bigProgressBar.setVisibility(View.VISIBLE);
		rootHolder = findViewById(R.id.activity_edit_widget_panic_button_container);
		editText = findViewById(R.id.activity_edit_widget_count);
		
		// Loaded here so the count field and the Update and Save handlers have data before the
		// request returns; setupView reloads both afterwards, replacing any count typed in the
		// meantime.
		buttons = PreferencesHelper.getPanicButtons(this, true);
		buttonCount = PreferencesHelper.getPanicButtonCount(this);
		
		// Shared by the Update button and the keyboard action. Example: entering 4 sets
		// buttonCount to 4, hides the keyboard and redraws; nothing is stored until Save.
		View.OnClickListener updateRunnable = (view) -> {
			String meh = editText.getText().toString();
			if (TextUtils.isEmpty(meh)) {
				Toast.makeText(this, R.string.panic_button_edit_count_empty, Toast.LENGTH_SHORT)
					.show();
			} else {
				buttonCount = Integer.parseInt(meh);
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
				createView();
			}
		};
		editText.setText(String.valueOf(buttonCount));
		// Either an Enter key-down or the Done action applies the count; returning false lets the
		// default editor handling continue.
		editText.setOnEditorActionListener((view, id, e) -> {
			if ((e != null) && (e.getAction() == KeyEvent.ACTION_DOWN) && (e.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				updateRunnable.onClick(null);
			} else if (id == EditorInfo.IME_ACTION_DONE) {
				updateRunnable.onClick(null);
			}
			return false;
		});
        ThemeUtils.setThemeColorToViewWithWhiteBackground(this, editText);
		Button updateButton = findViewById(R.id.activity_edit_widget_update);
		updateButton.setOnClickListener(updateRunnable);
        
        int themeColor = ThemeUtils.getThemeBackgroundColor(this);
        int themeTextColor = ColorUtils.getContrastingColorForBackground(themeColor);
        updateButton.setBackgroundTintList(ColorStateList.valueOf(themeColor));
        updateButton.setTextColor(themeTextColor);
		
		Button saveButton = findViewById(R.id.activity_edit_widget_save);
		saveButton.setOnClickListener((view) -> {
			// Save is the only place the edited count and order are persisted.
			PreferencesHelper.setPanicButtonCount(this, buttonCount);
			PreferencesHelper.setPanicButtons(this, buttons);
			WidgetUtils.updateOneClickWidgets(this);
			finish();
		});
        saveButton.setBackgroundTintList(ColorStateList.valueOf(themeColor));
        saveButton.setTextColor(themeTextColor);
		// user.save runs inside map on the io scheduler, so storing happens off the main thread
		// and before setupView reads preferences on the main thread.
		userDisposable = RetrofitClient
				.getInstance(this)
				.getApi()
				.getUser()
				.subscribeOn(Schedulers.io())
				.map((user) -> {
					user.save(this);
					return user;
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						(user) -> {
							Timber.d("Got user info, initializing view with updated buttons");
							setupView();
						},
						(e) -> {
							// A failed request still builds the view, using what was already
							// stored.
							Timber.w("Failed to get user info, initializing old widget buttons");
							setupView();
						}
				);
	}
	
	private void setupView() {
		bigProgressBar.setVisibility(View.GONE);
		
		buttons = PreferencesHelper.getPanicButtons(this, true);
		buttonCount = PreferencesHelper.getPanicButtonCount(this);
		
		createView();
	}
	
	/**
	 * Working copies changed by the count field and the swap dialog; they replace stored values
	 * only on Save.
	 */
	private LinearLayout rootHolder;
	private List<UserResponse.PanicButton> buttons;
	private int buttonCount;
	private EditText editText;
	private ProgressBar bigProgressBar;
	private Disposable userDisposable;
	
	@Override
	protected void onDestroy() {
		// Disposing keeps the request from calling setupView after the activity is destroyed.
		if (userDisposable != null) {
			userDisposable.dispose();
		}
		super.onDestroy();
	}

	/**
	 * Rebuilds the preview from buttons and buttonCount on each call, handing createVerticalView
	 * callbacks that clear rootHolder and add rows and buttons to it.
	 */
	private void createView(){
		LayoutInflater inflater = LayoutInflater.from(this);
		SapporoWidgetProvider.createVerticalView(
			new SapporoWidgetProvider.PanicButtonBuilder<LinearLayout, Button>() {
				@Override
				public void clearAllViews(LinearLayout viewGroup) {
					viewGroup.removeAllViews();
				}
	
				@Override
				public int buttonCount() {
					return buttonCount;
				}
	
				@Override
				public List<UserResponse.PanicButton> buttons() {
					return buttons;
				}
	
				@Override
				public LinearLayout createRow() {
					// inflate with a non-null root attaches the new row and returns the root, so
					// the row is fetched as the root's last child.
					inflater.inflate(R.layout.widget_panic_button_holder, rootHolder);
					int children = rootHolder.getChildCount();
					return (LinearLayout) rootHolder.getChildAt(children - 1);
				}
	
				@Override
				public Button createAndAddItem(LinearLayout holder) {
					// Same pattern: the newly inflated button is the holder's last child.
					inflater.inflate(R.layout.widget_panic_button, holder);
					int children = holder.getChildCount();
					return (Button) holder.getChildAt(children - 1);
				}
	
				@Override
				public void setData(Button button, int position, int button_color, String button_text) {
					button.setBackgroundColor(button_color);
					button.setText(button_text);
                    // The text colour is picked for contrast against each button's own background
                    // colour.
                    button.setTextColor(ColorUtils.getContrastingColorForBackground(button_color));
				}
	
				@Override
				public void setOnClick(Button button, final int position, UserResponse.PanicButton panicButton) {
					button.setOnClickListener((v) -> {
						showSelectionDialog(position);
					});
				}
	
				@Override
				public void reloadView() {
					rootHolder.requestLayout();
				}
			}, rootHolder
		);
	}
	
	public void showSelectionDialog(final int position) {
		ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(this);
		builder.setTitle(getString(R.string.panic_button_edit_selection_title));
		// ArrayAdapter shows each PanicButton through its toString in a single-choice list.
		ArrayAdapter<UserResponse.PanicButton> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
		adapter.addAll(buttons);
		builder.setAdapter(adapter, (di, which) -> {
			// Swaps orders between the tapped slot and the chosen list index. Example: tapping
			// position 0 and picking index 2 sets button 0's order to 2 and button 2's order to 0,
			// then UserResponse.PanicButton.order returns the list used for the redraw. Picking
			// the same index leaves its order equal to position.
			buttons.get(position).setOrder(which);
			buttons.get(which).setOrder(position);
			buttons = UserResponse.PanicButton.order(buttons);
			createView();
		});
		builder.setNegativeButton(R.string.cancel, (di, i) -> di.dismiss());
        builder.show();
	}
}
