/*
 * Shows a message's acknowledgements in a RecyclerView, split by response into OK, NOK and other
 * groups that the adapter reads directly. newInstance stores the message's ids and the three group
 * counts as arguments. initViewIfUninitialized builds the adapter from those counts until real
 * acks arrive through updateAcknowledgements, which refills the shared lists and asks the adapter
 * to update. If no acks have been loaded by onResume and the host is a MessageActivity, the
 * fragment asks the host for them. Through a callback the adapter calls loadAttachments, which
 * adds one thumbnail per attachment id that opens a viewer on tap and offers saving on long press.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.model.Attachment;
import eu.valtavik.sapporo.data.model.MessageAcknowledgement;
import eu.valtavik.sapporo.databinding.FragmentAcknowledgementSummaryBinding;
import eu.valtavik.sapporo.misc.AttachmentHandler;
import eu.valtavik.sapporo.misc.CustomLinearLayoutManager;
import eu.valtavik.sapporo.misc.ImageAttachmentHandler;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.sapporo.ui.adapter.MessageAcknowledgementAdapter;
import eu.valtavik.sapporo.ui.dialogs.ImageViewerDialog;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Shows the acknowledgements of one message in OK, NOK and NA groups. The instance is retained, so
 * its fields outlive configuration changes.
 */
public class AcknowledgementSummaryFragment extends ConnectivityActionListenerFragment {
	/**
	 * Public tag string for callers that locate this fragment.
	 */
	public static final String TAG = "ack_list_fragment";

	private static final String ARGS_MESSAGE_ID = "message_id";
	private static final String ARGS_COMPANY_ID = "company_id";
	private static final String ARGS_OK_COUNT = "ok_count";
	private static final String ARGS_NOK_COUNT = "nok_count";
	private static final String ARGS_NA_COUNT = "na_count";

	/**
	 * Valid only between onCreateView and onDestroyView.
	 */
	private FragmentAcknowledgementSummaryBinding binding;

	private View _rootView;

	private MessageAcknowledgementAdapter adapter;
	/**
	 * True means the adapter and RecyclerView still need wiring for the current view; set in
	 * onCreateView and cleared once initViewIfUninitialized passes its checks.
	 */
	private boolean init = true;
	/**
	 * Set by the first non-null updateAcknowledgements; while it is false, onResume requests acks
	 * from the host.
	 */
	private boolean acksLoaded = false;
	/**
	 * -1 when the argument is missing; used only for the save-permission check in loadAttachments.
	 */
	private long mCompanyId;
	/**
	 * The adapter reads this through the callback, so a toggle takes effect on the next adapter
	 * update.
	 */
	private boolean showAdditionalInfo;

	// OK, NOK and NA acks are kept in separate lists
	private List<MessageAcknowledgement> mAckListOk = new ArrayList<>();
	private List<MessageAcknowledgement> mAckListNok = new ArrayList<>();
	private List<MessageAcknowledgement> mAckListNa = new ArrayList<>();

	/**
	 * Public factory method for this fragment.
	 *
	 * @param message message for which to display acknowledgement list
	 */
	public static AcknowledgementSummaryFragment newInstance(Alarm message) {
		AcknowledgementSummaryFragment fragment = new AcknowledgementSummaryFragment();

		Bundle args = new Bundle();
		// Only ids and counts travel in the bundle, not the Alarm itself.
		args.putLong(ARGS_MESSAGE_ID, message.getId());
		args.putLong(ARGS_COMPANY_ID, message.getCompanyId());
		args.putInt(ARGS_OK_COUNT, message.getOkAckCount());
		args.putInt(ARGS_NOK_COUNT, message.getNokAckCount());
		args.putInt(ARGS_NA_COUNT, message.getNaAckCount());
		fragment.setArguments(args);
		// Retaining keeps the ack lists alive across rotation; the root view is inflated again
		// for each new view.
		fragment.setRetainInstance(true);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Uses the same "additional_info" key that onOptionsItemSelected writes, defaulting to
		// false when never set.
		showAdditionalInfo = PreferenceManager.getDefaultSharedPreferences(getContext())
				.getBoolean("additional_info", false);

		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.acknowledgement_switch) {
			// Flips the flag, persists it with apply(), then refreshes the list through
			// reloadView.
			showAdditionalInfo = !showAdditionalInfo;
			PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
					.putBoolean("additional_info", showAdditionalInfo).apply();
			reloadView();
		}
		// Returns the superclass result even for the item handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// _rootView is cleared in onDestroyView, so each new view is inflated with the current context.
		if (_rootView == null) {
			binding = FragmentAcknowledgementSummaryBinding.inflate(inflater, container, false);
			_rootView = binding.getRoot();
		} else {
			// Binding an existing root gives a fresh binding object over the same views.
			binding = FragmentAcknowledgementSummaryBinding.bind(_rootView);
		}

		// get company id from args
		Bundle args = getArguments();
		if (args != null) {
			mCompanyId = args.getLong(ARGS_COMPANY_ID, -1);
		}

		// Forcing init to true makes the adapter get attached to this new RecyclerView, even if
		// one existed for an earlier view.
		init = true;
		initViewIfUninitialized();
		return binding.getRoot();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		binding = null;
		_rootView = null;
	}

	public void updateAcknowledgements(List<MessageAcknowledgement> acks) {
		// A null list leaves the previous groups and acksLoaded unchanged.
		if (acks == null) {
			return;
		}

		acksLoaded = true;

		// filter acknowledgements based on their content and
		// add to correct lists
		mAckListOk.clear();
		mAckListNok.clear();
		mAckListNa.clear();

		for (MessageAcknowledgement ack : acks) {
			// The comparison runs on the constant, so a null response does not throw and lands in
			// the NA group; "ok" and "Ok" also count as OK.
			if ("OK".equalsIgnoreCase(ack.getResponse())) {
				mAckListOk.add(ack);
			} else if ("NOK".equalsIgnoreCase(ack.getResponse())) {
				mAckListNok.add(ack);
			} else {
				mAckListNa.add(ack);
			}
		}

		// The adapter was given these same list objects, so update only has to re-read them;
		// without an adapter, the lists wait until the view is initialised.
		if (adapter != null) {
			adapter.update();
		} else {
			initViewIfUninitialized();
		}
	}

	@Override
	void onConnectionLost() {
		Toast.makeText(getActivity(), getString(R.string.error_connection_lost), Toast.LENGTH_SHORT).show();
		binding.offlineLabel.setVisibility(View.VISIBLE);
	}

	@Override
	void onConnectionRestored() {
		binding.offlineLabel.setVisibility(View.GONE);
	}

	private void reloadView() {
		// Before the view is initialised there is nothing to redraw; the flag is read once the
		// adapter is built.
		if (adapter == null) {
			return;
		}

		adapter.update();
	}

	private void initViewIfUninitialized() {
		FragmentActivity activity = getActivity();

		// Runs once per onCreateView. It is retried from onResume and updateAcknowledgements when
		// no activity was attached or no view was created yet.
		if (!init || activity == null || binding == null) {
			return;
		}

		init = false;

		LayoutInflater inflater = LayoutInflater.from(activity);
		Resources resources = getResources();
		MessageAcknowledgementAdapter.Callback callback = new MessageAcknowledgementAdapter.Callback() {
			@Override
			public boolean showAdditionalInformation() {
				return showAdditionalInfo;
			}

			@Override
			public void loadAttachments(MessageAcknowledgement ack, LinearLayout photoContainer) {
				// Routes the adapter's attachment requests to the fragment's own method.
				AcknowledgementSummaryFragment.this.loadAttachments(ack, photoContainer);
			}
		};

		// get acknowledgement counts from args
		int countOk = 0;
		int countNok = 0;
		int countNa = 0;
		Bundle args = getArguments();
		if (args != null) {
			countOk = args.getInt(ARGS_OK_COUNT, 0);
			countNok = args.getInt(ARGS_NOK_COUNT, 0);
			countNa = args.getInt(ARGS_NA_COUNT, 0);
		}

		CustomLinearLayoutManager recyclerViewLayoutManager = new CustomLinearLayoutManager(activity);

		adapter = new MessageAcknowledgementAdapter(mAckListOk, mAckListNok, mAckListNa, inflater,
				resources, callback);
		// Seeds the adapter with the counts carried in the arguments, before the ack lists are
		// filled.
		adapter.update(countOk, countNok, countNa);

		binding.recyclerView.setLayoutManager(recyclerViewLayoutManager);
		binding.recyclerView.setAdapter(adapter);

		// Hides the loading overlay once the adapter is attached, even if the ack lists are still
		// empty.
		binding.loadingScreen.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Covers the case where onCreateView ran with no activity attached.
		initViewIfUninitialized();
		// Brings the offline label in line with the current connection state, since connectivity
		// may have changed while the fragment was paused.
		if (networkWatcher != null) {
			if (binding != null) {
				if (networkWatcher.isConnected()) {
					binding.offlineLabel.setVisibility(View.GONE);
				} else {
					binding.offlineLabel.setVisibility(View.VISIBLE);
				}
			}
		}

		// Only a MessageActivity host is asked for acks; under any other host the list shows only
		// the counts from the arguments.
		if (!acksLoaded && getActivity() instanceof MessageActivity)
			loadAcknowledgements();
	}

	private void loadAcknowledgements() {
		Activity activity = getActivity();
		if (activity instanceof MessageActivity) {
			((MessageActivity) activity).getMessageAcknowledgements(true);
		}
	}

	/**
	 * These stay referenced while the viewer is open; the cancel listener clears both.
	 */
	private Dialog mImageViewerDialog;
	private Attachment mAttachment;

	private void loadAttachments(final MessageAcknowledgement ack, final LinearLayout llPhotoContainer) {
		// Adds one ImageView per attachment id, appended after whatever the container already
		// holds.
		for (long id : ack.getAttachment_ids()) {
			// the real file name is not known here, so a placeholder name is used
			final Attachment attachment = new Attachment(id, "thisIsNotTheRealFileName.jpg");
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The margins are in pixels.
			lp.setMargins(8, 8, 8, 8);

			final ImageView imageView = new ImageView(getActivity());
			imageView.setLayoutParams(lp);
			imageView.setImageResource(R.drawable.ic_photo_placeholder_48dp);
			final Activity activity = getActivity();
			// Evaluated once when the thumbnail is built, not at the moment of the long press.
			final boolean isSaveAllowed = PermissionUtils.isSavingToPublicStorageAllowedForItem(getActivity(), mCompanyId);
			imageView.setOnClickListener(v -> {
                    mAttachment = attachment;
                    mImageViewerDialog = ImageViewerDialog.create(activity, attachment, isSaveAllowed);
                    mImageViewerDialog.setOnCancelListener(dialog -> {
                            // clear possible reference so GC can clean these objects
                            mAttachment = null;
                            mImageViewerDialog = null;
                    });
                    mImageViewerDialog.show();
			});
			imageView.setOnLongClickListener(v -> {
                    final Context context = getContext();
                    // check for permissions and user allowed saving images to user storage for this company
                    if (!isSaveAllowed) {
                            Toast.makeText(context, R.string.dialog_image_saving_offline_saving_disabled, Toast.LENGTH_SHORT).show();
                            return true;
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                               ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Before Android Q, saving needs WRITE_EXTERNAL_STORAGE. When it is
                            // missing, the permission is requested and the press ends without
                            // saving, so the user has to long-press again after granting.
                            if (activity != null) {
                                    activity.requestPermissions(
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            7777);
                            }
                    } else {
                            // ask user if he really wants to save the image
                            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                                    switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                            // Saving goes through the singleton handler, and its
                                            // ready or error callback shows the matching toast.
                                            AttachmentHandler
                                                    .getInstance()
                                                    .saveImageToPublicStorage(getContext(), attachment, new AttachmentHandler.Callback() {
                                                                @Override
                                                                public void ready(File file) {
                                                                        Toast.makeText(getContext(), R.string.dialog_image_saving_saved, Toast.LENGTH_SHORT).show();
                                                                }

                                                                @Override
                                                                public void error(Throwable t) {
                                                                        Toast.makeText(getContext(), R.string.dialog_image_saving_save_failed, Toast.LENGTH_SHORT).show();
                                                                }
                                                    });
                                            Timber.d("AttachmentHandler: image saved");
                                            break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                            //No button clicked
                                            break;
                                    }
                            };
                            // With no activity to host the confirmation dialog, the press is
                            // consumed without saving.
                            if (activity == null) return true;
                            ThemeColorDialogBuilder builder = new ThemeColorDialogBuilder(activity);
                            builder
                                    .setMessage(R.string.dialog_save_image)
                                    .setPositiveButton(R.string.yes, dialogClickListener)
                                    .setNegativeButton(R.string.cancel, dialogClickListener)
                                    .show();
                    }
                    // Returning true marks the long press as handled, so no click follows it.
                    return true;
			});
			imageView.setVisibility(View.VISIBLE);
			llPhotoContainer.addView(imageView);
			// Loading into the view starts only after the placeholder is set and the view is
			// already in the container.
			ImageAttachmentHandler.loadFile(activity, attachment, imageView, true);
		}
	}
}
