/*
 * Keeps a user-edited list of phone numbers for an SMS filter and stores it through
 * PreferencesHelper. On creation it loads the saved numbers. Each one is shown as a contact name
 * when READ_CONTACTS is granted and a lookup finds a match, and as the raw number otherwise.
 * Numbers are added by typing or through the contacts picker, and removed by tapping a row. Every
 * change writes the whole list back and switches which heading is visible. Two parallel lists are
 * kept: mContactList feeds the adapter for display, mPhoneNumberList holds what is stored, and the
 * two must stay index-aligned.
 */
package eu.valtavik.sapporo.ui.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.databinding.ActivitySmsfilterBinding;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.ui.activity.BaseActivity;

import java.util.ArrayList;

public class SmsFilterDialog extends BaseActivity<ActivitySmsfilterBinding> {

	/**
	 * Request code that onActivityResult matches to recognise the contact picker's reply.
	 */
	private final int PICK_CONTACT_REQUEST = 5;
	/**
	 * Display strings bound to the adapter; entry i labels the number at index i of
	 * mPhoneNumberList.
	 */
	ArrayList<String> mContactList;
	/**
	 * Numbers that are actually persisted, in the same length and order as mContactList.
	 */
	ArrayList<String> mPhoneNumberList = new ArrayList<>();
	ArrayAdapter<String> adapter;
	/**
	 * Holds the last looked-up name; when permission is missing it stays null, so each saved
	 * number falls back to showing itself.
	 */
	String contactName;

	@Override
	protected ActivitySmsfilterBinding getBinding() {
		return ActivitySmsfilterBinding.inflate(getLayoutInflater());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(getResources().getString(R.string.dialog_sms_filter_preference_title));
		mContactList = new ArrayList<>();

		String[] savedPhoneNumbers = PreferencesHelper.getEnabledSmsNumbers(getApplicationContext());

		if (savedPhoneNumbers.length > 0) {
			// Checked once before the loop rather than once per number.
			final int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
					Manifest.permission.READ_CONTACTS);

			// Loading of persisted numbers
			for (String savedPhoneNumber : savedPhoneNumbers) {
				mPhoneNumberList.add(savedPhoneNumber);
				if (permissionCheck == PackageManager.PERMISSION_GRANTED)
					contactName = getContactName(savedPhoneNumber, getApplicationContext());
				// getContactName returns "" when no contact matches, so an unknown "+358401234567"
				// is listed as the number itself.
				if (contactName != null && !contactName.equals(""))
					mContactList.add(contactName);
				else
					mContactList.add(savedPhoneNumber);
			}
		}

		adapter = new ArrayAdapter<>(this, R.layout.list_item_contact, mContactList);
		viewBinding.numbersListView.setAdapter(adapter);

		changeAddedNumbersTextView();

		viewBinding.numbersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Removing the same position from both lists keeps display and stored numbers
				// aligned; the tapped row is deleted without confirmation.
				mContactList.remove(position);
				mPhoneNumberList.remove(position);

				adapter.notifyDataSetChanged();

				saveNumbers();
			}
		});

		viewBinding.contactsButton.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_PICK);
                // Limiting the picker to phone-number entries makes the returned URI point at a
                // phone row, which onActivityResult reads for a number column.
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(intent, PICK_CONTACT_REQUEST);
		});

		viewBinding.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String numberToAdd = viewBinding.manualNumberAdding
						.getText().toString().replaceAll("\\s+","");
				if (!numberToAdd.equals("")) {
					mContactList.add(numberToAdd);
					mPhoneNumberList.add(numberToAdd);

					adapter.notifyDataSetChanged();
					viewBinding.manualNumberAdding.setText("");

					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

					saveNumbers();
				} else {
					Toast.makeText(getApplicationContext(), getResources().
							getString(R.string.dialog_sms_filter_preference_toast_add_number), Toast.LENGTH_SHORT).show();
					// Clears whitespace-only input left in the field.
					viewBinding.manualNumberAdding.setText("");
				}
			}
		});

	}

	/**
	 * When returning from the contact picker we process the result; the numbers are saved in any case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or another request code skips parsing but still reaches saveNumbers
		// below.
		if (requestCode == PICK_CONTACT_REQUEST && resultCode == Activity.RESULT_OK) {
			Uri contactData = data.getData();
			Cursor c = getContentResolver().query(contactData, null, null, null, null);
			// dumpCursorToString walks every row into the log before moveToFirst repositions the
			// cursor.
			Log.d("Cursor dump: ", "onActivityResult: " + DatabaseUtils.dumpCursorToString(c));
			if (c != null && c.moveToFirst()) {
				String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				String hasNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				// For a phone row, DATA1 holds the number; only the first row is read.
				String num = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
				// The entry is added only when the contact reports a phone number: the name goes
				// on display and the whitespace-stripped number into storage.
				if (hasNumber.equals("1")) {
					mContactList.add(name);
					num = num.replaceAll("\\s+", "");
					mPhoneNumberList.add(num);
					adapter.notifyDataSetChanged();
				}
			}
			if (c != null)
				c.close();
		}
		saveNumbers();
	}

	/**
	 * Method for changing UI layout on configuration change - when device is
	 * rotated.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Landscape hides the instruction text to leave room for the list; other orientation
		// values leave it unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			viewBinding.instructionText.setVisibility(View.GONE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			viewBinding.instructionText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Custom method for getting contact name from number.
	 *
	 * @param phoneNumber number to look up
	 * @param context context used for the content resolver
	 * @return the contact's display name, or an empty string if none was found
	 */
	public String getContactName(final String phoneNumber, Context context) {
		// PhoneLookup matches the number against stored contacts; Uri.encode keeps characters such
		// as '+' or '#' from breaking the path.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		String[] projection = new String[]{PhoneLookup.DISPLAY_NAME};

		String contactName = "";
		Cursor cursor = context.getContentResolver().query(uri, projection,
				null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			// When several contacts share the number, only the first match's display name is used.
			contactName = cursor.getString(0);
		}

		if (cursor != null) {
			cursor.close();
		}

		return contactName;
	}

	/**
	 * Storing new numbers to SP.
	 */
	private void saveNumbers() {
		// The whole list replaces what was stored, so removals persist as well as additions.
		String[] phoneNumberArray = mPhoneNumberList.toArray(new String[0]);

		PreferencesHelper.setEnabledSmsNumbers(getApplicationContext(), phoneNumberArray);

		changeAddedNumbersTextView();
	}

	/**
	 * Changes state of textviews depending on number of added numbers.
	 */
	private void changeAddedNumbersTextView() {
		// Change from instruction text to added text if there are any added numbers to filter by
		if (mPhoneNumberList.size() > 0) {
			viewBinding.noAddedNumbers.setVisibility(View.GONE);
			viewBinding.addedNumbers.setVisibility(View.VISIBLE);
		} else {
			viewBinding.noAddedNumbers.setVisibility(View.VISIBLE);
			viewBinding.addedNumbers.setVisibility(View.GONE);
		}
	}
}
