/*
 * Screen that hosts CreateSOSMessageFragment under a toolbar with home-as-up enabled, opened
 * through launch. On first creation it adds the fragment under its TAG. After recreation, the
 * FragmentManager restores the fragment, so no second copy is added. Up behaves like Back instead
 * of BaseActivity's parent-stack navigation.
 */
package eu.valtavik.sapporo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.databinding.ActivityCreateAlarmBinding;
import eu.valtavik.sapporo.ui.fragment.CreateSOSMessageFragment;

public class CreateMessageActivity extends BaseActivity<ActivityCreateAlarmBinding> {

	public static final String TAG = "secapp.CreateMessageActivity";

	public static void launch(Context c) {
		Intent i = new Intent(c, CreateMessageActivity.class);
		c.startActivity(i);
	}

	@Override
	protected ActivityCreateAlarmBinding getBinding() {
		// BaseActivity.onCreate makes this inflated binding the content view.
		return ActivityCreateAlarmBinding.inflate(getLayoutInflater());
	}

	@Override
	protected SupportActionBarSettings getSupportActionBarSettings() {
		// A null title keeps the layout's title, and both home flags set to true show the Up
		// arrow.
		return new SupportActionBarSettings(
				null,
				true,
				true
		);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final FragmentManager fm = getSupportFragmentManager();
		// A non-null savedInstanceState means recreation, where the FragmentManager restores the
		// earlier fragment; adding another here would put two in the container.
		if (savedInstanceState == null) {
			CreateSOSMessageFragment newFrag = new CreateSOSMessageFragment();
			fm.beginTransaction()
					.add(R.id.container, newFrag, CreateSOSMessageFragment.TAG)
					.commit();
		} else {
			CreateSOSMessageFragment alarmFragment = (CreateSOSMessageFragment)
					fm.findFragmentByTag(CreateSOSMessageFragment.TAG);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up finishes this activity with BaseActivity's back transition instead of
				// rebuilding a parent stack.
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items inflated leaves the options menu empty.
		return true;
	}
}
