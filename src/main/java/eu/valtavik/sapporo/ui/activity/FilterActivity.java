/*
 * Lets the user pick the alarm-list sort mode from three toggle buttons. A pick is held in
 * SortModeButtonGroup and only written to the shared AlarmListFilter when the save menu item is
 * pressed. After saving, AlarmDataService reloads and the screen closes. Reset to defaults instead
 * writes to the shared filter at once and re-reads it into the group. The selected button uses
 * theme-attribute active colors, and the others use gray.
 */
package eu.valtavik.sapporo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.core.widget.TextViewCompat;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.AlarmListFilter;
import eu.valtavik.sapporo.data.AlarmListFilter.SortMode;
import eu.valtavik.sapporo.data_services.AlarmDataService;
import eu.valtavik.sapporo.databinding.ActivityFilterBinding;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

public class FilterActivity extends BaseActivity<ActivityFilterBinding> {

	/**
	 * Created in onCreate after the binding exists, because its constructor reads the binding's
	 * buttons.
	 */
	private SortModeButtonGroup sortModeButtonGroup;

	public static void launch(final Context context) {
		Intent intent = new Intent(context, FilterActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a binding there are no buttons to wire, so setup stops here.
		if (viewBinding == null) return;

		sortModeButtonGroup = new SortModeButtonGroup();

		viewBinding.resetToDefaults.setOnClickListener(view -> {
			// Unlike button picks, reset changes the shared filter immediately, even if the screen
			// is then left without saving. refresh then shows the stored mode.
			AlarmListFilter.getInstance().setToDefaults();
			sortModeButtonGroup.refresh();
		});

		// Must follow super.onCreate, which installs the toolbar as the action bar; before that
		// getSupportActionBar finds none.
		setActionBarUpIcon();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_filter, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.save_filters) {
			// Stores the pending mode, reloads the data so the list reflects it, then closes the
			// screen.
			AlarmListFilter.getInstance().setActiveSortMode(
					sortModeButtonGroup.getSortMode()
			);
			AlarmDataService.getInstance().reload();
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected ActivityFilterBinding getBinding() {
		return ActivityFilterBinding.inflate(getLayoutInflater());
	}

	@Override
	protected SupportActionBarSettings getSupportActionBarSettings() {
		return new SupportActionBarSettings(
				null,
				true,
				true
		);
	}

	private void setActionBarUpIcon() {
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			// Shows a close icon in place of the Up arrow.
			actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white);
		}
	}

	/**
	 * Shows exactly one button of a group as selected. Text, compound-drawable tint and background
	 * tint come from either the active or the gray theme attributes.
	 */
	private abstract class ButtonGroup {
		protected final Button[] buttons;

		ButtonGroup(final Button[] buttons) {
			this.buttons = buttons;
		}

		protected void setButtonActiveAndDisableOthers(final Button activeButton) {
			// Compares by identity, so an activeButton that is not in the array leaves every
			// button gray.
			for (Button button : buttons) {
				if (button == activeButton)
					setButtonActive(button);
				else
					setButtonDisabled(button);
			}
		}

		protected void setButtonActive(final Button button) {
			setButtonTextColor(button, R.attr.active_rounded_button_text_color);
			setButtonBackgroundColor(button, R.attr.active_rounded_button_background_color);
		}

		protected void setButtonDisabled(final Button button) {
			setButtonTextColor(button, R.attr.gray_rounded_button_text_color);
			setButtonBackgroundColor(button, R.attr.gray_rounded_button_background_color);
		}

		private void setButtonTextColor(
				final Button button,
				final int attributeColorId
		) {
			int colorValue = ThemeUtils.getAttributeValue(
					FilterActivity.this,
					attributeColorId
			);

			button.setTextColor(colorValue);

			// Compound drawables get the same color as the text.
			TextViewCompat.setCompoundDrawableTintList(
					button,
					ColorStateList.valueOf(colorValue)
			);
		}

		private void setButtonBackgroundColor(
				final Button button,
				final int attributeColorId
		) {
			button.setBackgroundTintList(ColorStateList.valueOf(
					ThemeUtils.getAttributeValue(
							FilterActivity.this,
							attributeColorId
					)
			));
		}
	}

	private class SortModeButtonGroup extends ButtonGroup {

		/**
		 * Pending choice, which may differ from AlarmListFilter until saved.
		 */
		private SortMode sortMode;

		SortModeButtonGroup() {
			super(new Button[]{
					viewBinding.orderByDate,
					viewBinding.orderByDeadlineAsc,
					viewBinding.orderByDeadlineDesc
			});

			viewBinding.orderByDate.setOnClickListener(
					v -> handleButtonClick(viewBinding.orderByDate)
			);
			viewBinding.orderByDeadlineAsc.setOnClickListener(
					v -> handleButtonClick(viewBinding.orderByDeadlineAsc)
			);
			viewBinding.orderByDeadlineDesc.setOnClickListener(
					v -> handleButtonClick(viewBinding.orderByDeadlineDesc)
			);

			// Called in the constructor so the initial highlight matches the stored mode.
			refresh();
		}

		public SortMode getSortMode() {
			return sortMode;
		}

		public void refresh() {
			sortMode = AlarmListFilter.getInstance().getActiveSortMode();

			setButtonActiveAndDisableOthers(getCurrentActiveButton());
		}

		private void handleButtonClick(final Button button) {
			// Maps the tapped button to a mode. For example, tapping orderByDeadlineDesc sets
			// REPORT_DEADLINE_DESC and grays the other two buttons.
			if (button == viewBinding.orderByDate)
				sortMode = SortMode.DATE;
			else if (button == viewBinding.orderByDeadlineAsc)
				sortMode = SortMode.REPORT_DEADLINE_ASC;
			else if (button == viewBinding.orderByDeadlineDesc)
				sortMode = SortMode.REPORT_DEADLINE_DESC;

			setButtonActiveAndDisableOthers(button);
		}

		private Button getCurrentActiveButton() {
			switch (sortMode) {
				case REPORT_DEADLINE_ASC:
					return viewBinding.orderByDeadlineAsc;
				case REPORT_DEADLINE_DESC:
					return viewBinding.orderByDeadlineDesc;
				// default shares the DATE branch, so any other mode highlights the date button.
				default:
				case DATE:
					return viewBinding.orderByDate;
			}
		}
	}
}
