/*
 * Android screen that walks the user from permission and Bluetooth checks, through a scan for
 * nearby devices, to connecting one of them as a button. Once the service connects, setUp picks a
 * mode that rewires the single action button to request permissions, open the app settings page,
 * enable Bluetooth or start a scan. Scan results fill a RecyclerView whose trailing null entry
 * draws as a spinner. Tapping a device calls connectTo, which attaches stateListener to the
 * returned button and shows step progress until READY opens the listing and edit screens and
 * finishes. A bond-state receiver, registered in onCreate and unregistered in onDestroy,
 * disconnects the pending button when pairing fails.
 */
package eu.valtavik.sapporo.bluetooth_buttons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.databinding.ActivityBluetoothButtonsConnectBinding;
import eu.valtavik.sapporo.databinding.ListItemBluetoothButtonsConnectBinding;
import eu.valtavik.sapporo.misc.utils.IntentUtils;
import eu.valtavik.sapporo.misc.utils.PermissionUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.ui.utils.InsetsUtils;

import io.reactivex.rxjava3.subscribers.DisposableSubscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class BluetoothButtonsConnectActivity extends BluetoothButtonsServiceActivity<ActivityBluetoothButtonsConnectBinding> {

    /**
     * Passed to requestPermissions and checked in onRequestPermissionsResult, so only answers to
     * this screen's Bluetooth request update permissionBlocked.
     */
    private final static int BLUETOOTH_PERMISSIONS_REQUEST_CODE = 5;
    /**
     * Extra keys written by intent(...) and read once in onCreate; an absent extra reads as false.
     */
    private static final String EXTRA_SKIP_LANDING_PAGE = "skip_landing_page";
    private static final String EXTRA_RETURN_AFTER_PERMISSION_GRANT = "return_after_permission";

    /**
     * The adapter holds this same list instance, so additions made in onNext appear through
     * notifyItemInserted without rebuilding the adapter.
     */
    private final List<BluetoothDevice> foundDevices = new ArrayList<>();
    /**
     * Set by connectTo; stateListener, showState and the bond receiver all read it, and the
     * receiver clears it when pairing fails.
     */
    private BluetoothButton buttonToConnect;

    /**
     * Only RESULT_OK re-runs setUp; if the user declines to enable Bluetooth, the disabled mode
     * and its button stay as they were.
     */
    private final ActivityResultLauncher<Intent> enableBluetoothResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            setUp();
                        }
                    }
            );

    /**
     * Maps connection and device states to progress steps 1 to 4 for showState; the total of 4 is
     * fixed in showState, so adding a step means changing both places.
     */
    private final BluetoothButton.StateListener stateListener = new BluetoothButton.StateListener() {

        @Override
        public void connectionStateChanged(BluetoothButton.ConnectionState newState) {
            if (newState == BluetoothButton.ConnectionState.BONDING) {
                showState(1);
            } else if (newState == BluetoothButton.ConnectionState.CONNECTING) {
                showState(2);
            } else if (newState == BluetoothButton.ConnectionState.DISCONNECTED) {
                // Hiding the overlay leaves the device list visible, so the user can tap another
                // device or the same one again.
                Toast.makeText(BluetoothButtonsConnectActivity.this, getString(R.string.connecting_error), Toast.LENGTH_LONG).show();
                hideLoading();
            }
        }

        @Override
        public void deviceStateChanged(BluetoothButton.DeviceState newState) {
            if (newState == BluetoothButton.DeviceState.DISCOVERING_SERVICES) {
                showState(3);
            } else if (newState == BluetoothButton.DeviceState.SETTING_UP_DEVICE) {
                showState(4);
            } else if (newState == BluetoothButton.DeviceState.READY) {
                // Starting the listing first and the edit screen second leaves the edit screen on
                // top, with the listing beneath it once it closes. The service is then told the
                // connection succeeded, and this screen finishes.
                Intent intent = BluetoothButtonsListingActivity.intent(BluetoothButtonsConnectActivity.this);
                startActivity(intent);
                buttonToConnect.launchEditActivity(BluetoothButtonsConnectActivity.this);
                service.finalizeSucceededConnecting();
                finish();
            } else if (newState == BluetoothButton.DeviceState.ERROR) {
                Toast.makeText(BluetoothButtonsConnectActivity.this, getString(R.string.connecting_error), Toast.LENGTH_LONG).show();
                hideLoading();
            }
        }

    };

    /**
     * When true, normal mode starts a scan right away instead of waiting for the button tap.
     */
    private boolean skipLanding = false;
    /**
     * Set in onStop so that onResume binds the service again when the screen comes back; the first
     * bind happens in onCreate.
     */
    private boolean activityLifeCycleStopHasBeenCalled = false;
    /**
     * When true and every check passes, setUp forwards to the listing screen instead of offering a
     * scan.
     */
    private boolean returnAfterPermissionGrant = false;
    /**
     * Sticky: a single denial keeps this true until the user taps through to the system settings
     * page.
     */
    private boolean permissionBlocked = false;
    /**
     * Guards registration and unregistration so the receiver is unregistered only if it was
     * registered; unregistering an unknown receiver throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    /**
     * Shortcut with both flags false: the landing page is shown and no return after granting.
     */
    public static Intent intent(Context context) {
        return intent(context, false, false);
    }

    public static Intent intent(Context context, boolean skipsLanding, boolean returnAfterPermissionsAreGranted) {
        Intent intent =  new Intent(context, BluetoothButtonsConnectActivity.class);
        intent.putExtra(EXTRA_SKIP_LANDING_PAGE, skipsLanding);
        intent.putExtra(EXTRA_RETURN_AFTER_PERMISSION_GRANT, returnAfterPermissionsAreGranted);
        return intent;
    }

    /**
     * Clears the "starting service" overlay shown in onCreate or after permissions are granted,
     * then chooses the mode now that service is available.
     */
    @Override
    protected void onServiceConnected() {
        hideLoading();
        setUp();
    }

    @Override
    protected void onServiceDisconnected() {}

    /**
     * Hides the overlay and offers the grant-permission button instead of waiting for a service
     * that needs the missing permissions.
     */
    @Override
    protected void onMissingPermissions() {
        hideLoading();
        setMissingPermissionsMode();
    }

    @Override
    protected ActivityBluetoothButtonsConnectBinding getBinding() {
        return ActivityBluetoothButtonsConnectBinding.inflate(getLayoutInflater());
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds before reading the extras; setUp runs later through onServiceConnected, by which
        // time skipLanding and returnAfterPermissionGrant are set.
        super.onCreate(savedInstanceState);

        viewBinding.recyclerViewBluetoothDevices.setLayoutManager(new LinearLayoutManager(this));

        showLoading(getString(R.string.starting_service));
        serviceConnection.bind(this);

        // getIntent is checked for null, and a missing extra falls back to false.
        skipLanding = getIntent() != null && getIntent().getBooleanExtra(EXTRA_SKIP_LANDING_PAGE, false);
        returnAfterPermissionGrant = getIntent() != null && getIntent().getBooleanExtra(EXTRA_RETURN_AFTER_PERMISSION_GRANT, false);

        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            IntentUtils.registerExportedReceiver(this, broadcastReceiver, intentFilter);
        }

        // Tints the overlay spinner with the theme background color.
        ThemeUtils.setThemeColorToDrawable(
                viewBinding.progressConnectingDevice.getIndeterminateDrawable(),
                ThemeUtils.getThemeBackgroundColor(this)
        );

        setUpEdgeToEdge();
    }

    private void setUpEdgeToEdge() {
        InsetsUtils.Companion.setStandaloneToolbarInsetsWithHeightExpansion(
                findViewById(R.id.toolbar)
        );
        InsetsUtils.Companion.setContentAreaPaddingRespectingSystemBarsAndCutouts(
                viewBinding.layoutContent, getResources().getDimensionPixelSize(R.dimen.default_padding)
        );
    }

    /**
     * setUp runs again whenever the service is present, so permission or Bluetooth changes made in
     * system settings while away are reflected.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (activityLifeCycleStopHasBeenCalled) {
            serviceConnection.bind(this);
        }
        if (service != null) {
            setUp();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityLifeCycleStopHasBeenCalled = true;
    }

    /**
     * Removing the listener stops a button that is still connecting from calling back into a
     * destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (buttonToConnect != null) {
            buttonToConnect.removeListener(this.stateListener);
        }
        serviceConnection.unbind(this);
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Results are ORed into permissionBlocked, so with results [GRANTED, DENIED] the flag becomes
     * true and setUp shows blocked mode; only when nothing was denied is the service bound again
     * with the loading overlay.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == BLUETOOTH_PERMISSIONS_REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                permissionBlocked |= (grantResults[i] == PackageManager.PERMISSION_DENIED);
            }
            if (!permissionBlocked) {
                showLoading(getString(R.string.starting_service));
                serviceConnection.bind(BluetoothButtonsConnectActivity.this);
            }
            setUp();
        }
    }

    /**
     * Decides which mode the screen is shown in.
     * <p>
     * Basically a state machine deciding two things:
     * 1. Is bluetooth available and are the required permissions granted
     * 2. Should devices be scanned.
     */
    private void setUp() {
        // Order matters: blocked is tested before hasPermissions because a denied permission also
        // fails that check and must lead to the settings route. The Bluetooth test runs only when
        // service is set, so with no service yet the chain falls through to the later modes.
        if (permissionBlocked) {
            setMissingPermissionsBlockedMode();
        } else if (!BluetoothButtonsService.hasPermissions(this)) {
            setMissingPermissionsMode();
        } else if ((service != null) && !service.bluetoothEnabled()) {
            setBluetoothDisabledMode();
        } else if (returnAfterPermissionGrant) {
            setPermissionsGrantedMode();
        } else {
            setNormalMode();
        }
    }

    /**
     * Search button allows to start searching for devices.
     */
    private void setNormalMode() {
        Timber.d("Set normal mode");
        viewBinding.buttonAddADevice.setText(R.string.add_a_device);
        viewBinding.addDeviceInstruction.setText(R.string.no_devices_found);
        viewBinding.buttonAddADevice.setOnClickListener(v -> startSearch());
        // Set from the intent extra; this lets callers open the screen directly in scanning mode.
        if (skipLanding) {
            Timber.i("Skip landing set search");
            startSearch();
        }
    }

    private void setBluetoothDisabledMode() {
        viewBinding.buttonAddADevice.setText(R.string.enable_bluetooth);
        viewBinding.addDeviceInstruction.setText(R.string.bluetooth_disabled);
        // The enable request goes through the launcher so its result comes back to setUp.
        viewBinding.buttonAddADevice.setOnClickListener(v ->
                enableBluetoothResultLauncher.launch(BluetoothButtonsService.getEnableBluetoothIntent())
        );
    }

    /**
     * When permissions are missing, the button says "grant permissions" or so.
     * When clicked, permissions are requested.
     */
    private void setMissingPermissionsMode() {
        viewBinding.buttonAddADevice.setText(R.string.grant_permission);
        viewBinding.addDeviceInstruction.setText(R.string.bluetooth_permissions);
        // The missing-permission list is fetched when the button is tapped, not when the mode is
        // set.
        viewBinding.buttonAddADevice.setOnClickListener(v -> requestPermissions(
                service.getMissingPermissions(BluetoothButtonsConnectActivity.this),
                BLUETOOTH_PERMISSIONS_REQUEST_CODE
        ));
    }

    /**
     * Builds the instruction text as the general explanation, the additional note, then each
     * missing permission on its own line under its translated name.
     */
    private void setMissingPermissionsBlockedMode() {
        viewBinding.buttonAddADevice.setText(R.string.grant_permission);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getString(R.string.bluetooth_permissions))
                .append("\n\n")
                .append(getString(R.string.bluetooth_permissions_additional))
                .append("\n");
        for (String missingPermission : service.getMissingPermissions(this)) {
            stringBuilder.append("\n")
                    .append(PermissionUtils.translatedPermission(this, missingPermission));
        }
        viewBinding.addDeviceInstruction.setText(stringBuilder.toString());
        viewBinding.buttonAddADevice.setOnClickListener(v -> {
            // Opens this app's system details page, where permissions can be changed by hand.
            // Clearing permissionBlocked and calling setUp at once drops the screen back to the
            // ordinary grant mode while the user is away; onResume checks again on return.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            permissionBlocked = false;
            setUp();
        });
    }

    /**
     * Sends the user on to the listing and closes this screen, so going back does not return here.
     */
    private void setPermissionsGrantedMode() {
        startActivity(BluetoothButtonsListingActivity.intent(this));
        finish();
    }

    @SuppressLint("MissingPermission")
    private void startSearch() {
        // Each search starts over: the placeholder panel is hidden, the list is emptied and a new
        // adapter is attached.
        viewBinding.layoutNoDevices.setVisibility(View.GONE);
        foundDevices.clear();
        // New devices are inserted at index 0, so this null always stays last and the spinner
        // trails the found devices.
        foundDevices.add(null); // will be converted to a loading icon.
        BluetoothButtonConnectAdapter adapter = new BluetoothButtonConnectAdapter(foundDevices);
        viewBinding.recyclerViewBluetoothDevices.setAdapter(adapter);
        service.startScan(new DisposableSubscriber<BluetoothDevice>() {
            @Override
            public void onNext(BluetoothDevice bluetoothDevice) {
                // Duplicate scan results are dropped through BluetoothDevice.equals, which
                // compares hardware addresses.
                if (foundDevices.contains(bluetoothDevice)) {
                    return;
                }
                // For example, [null] becomes [A, null] after device A arrives, and position 0 is
                // reported as inserted.
                foundDevices.add(0, bluetoothDevice);
                adapter.notifyItemInserted(0);
            }

            @Override
            public void onError(Throwable t) {
                // The error is only logged and shown as a toast; the spinner row stays in the list
                // and no new scan is started.
                Timber.e(t, "Error while scanning bluetooth devices.");
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.bluetooth_error_while_scanning),
                        Toast.LENGTH_LONG
                ).show();
            }

            @Override
            public void onComplete() {
                Timber.d("Bluetooth device scanning completed.");
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void connectTo(BluetoothDevice bluetoothDevice) {
        String connectingTemplate = getString(R.string.connecting_device);
        // The device name fills the connecting template, with Locale.ENGLISH fixing the
        // formatting.
        showLoading(String.format(Locale.ENGLISH, connectingTemplate, bluetoothDevice.getName()));
        // The returned button is stored before the listener is added, so state callbacks and the
        // bond receiver can already find it.
        buttonToConnect = service.startConnecting(bluetoothDevice);
        buttonToConnect.addListener(this.stateListener);
    }

    private void showState(int state) {
        String connectingTemplate = getString(R.string.connecting_device);
        // "?" stands in for the name if no button is set.
        String deviceName = buttonToConnect != null ? buttonToConnect.getDevice().getName() : "?";
        String globalMessage = String.format(Locale.ENGLISH, connectingTemplate, deviceName);
        String connectingStepsTemplate = getString(R.string.connecting_device_steps);
        // Fills the steps template with the current step and the total, for example step 3 of 4
        // while services are being discovered.
        String messageDetail = String.format(Locale.ENGLISH, connectingStepsTemplate, state, 4);
        showLoading(globalMessage + "\n" + messageDetail);
    }

    /**
     * The same overlay serves service startup and connection progress, and each call replaces its
     * text.
     */
    private void showLoading(String message) {
        viewBinding.textViewConnectingDevice.setText(message);
        viewBinding.layoutConnectingDevice.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        viewBinding.layoutConnectingDevice.setVisibility(View.GONE);
    }

    private class BluetoothButtonConnectAdapter extends RecyclerView.Adapter<BluetoothButtonConnectViewHolder> {

        /**
         * Shares the activity's foundDevices instance, so entries may be null.
         */
        private final List<BluetoothDevice> dataset;

        public BluetoothButtonConnectAdapter(List<BluetoothDevice> dataset) {
            this.dataset = dataset;
        }

        @NonNull
        @Override
        public BluetoothButtonConnectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.list_item_bluetooth_buttons_connect, parent, false);
            return new BluetoothButtonConnectViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BluetoothButtonConnectViewHolder holder, int position) {
            holder.bind(dataset.get(position));
        }

        @Override
        public int getItemCount() {
            return dataset.size();
        }
    }

    private class BluetoothButtonConnectViewHolder extends RecyclerView.ViewHolder {

        ListItemBluetoothButtonsConnectBinding binding;

        public BluetoothButtonConnectViewHolder(@NonNull View itemView) {
            super(itemView);
            binding = ListItemBluetoothButtonsConnectBinding.bind(itemView);
            ThemeUtils.setThemeColorToDrawable(
                    binding.progress.getIndeterminateDrawable(),
                    ThemeUtils.getThemeBackgroundColor(BluetoothButtonsConnectActivity.this)
            );
        }

        /**
         * A null device shows the spinner and clears the click listener; because holders are
         * recycled, a row reused from a device would otherwise keep that device's click handler.
         */
        public void bind(@Nullable BluetoothDevice device) {
            if (device == null) {
                binding.textViewName.setVisibility(View.GONE);
                binding.imageViewIcon.setVisibility(View.GONE);
                binding.progress.setVisibility(View.VISIBLE);
                binding.getRoot().setOnClickListener(null);
            } else {
                binding.textViewName.setVisibility(View.VISIBLE);
                binding.imageViewIcon.setVisibility(View.VISIBLE);
                binding.progress.setVisibility(View.GONE);
                binding.textViewName.setText(device.getName());
                // Tapping a device row starts connecting to it through connectTo.
                binding.getRoot().setOnClickListener(v -> connectTo(device));
            }
        }
    }

    /**
     * Watches bond changes for the device being connected, because a failed pairing may not show
     * up as a button state.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // -1 is the fallback when an extra is missing, and it matches no bond state.
            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

            // Events for other devices, or those arriving when no connection is pending, are
            // ignored.
            if (device != null && buttonToConnect != null && device.equals(buttonToConnect.getDevice())) {
                // Only a change from BONDING to NONE counts, which means pairing failed or was
                // cancelled; removing an existing bond goes from BONDED and is left alone.
                if (bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDING) {
                    Timber.i("Removing button with bond state change to %d", bondState);
                    service.disconnect(buttonToConnect);
                    buttonToConnect = null;
                    hideLoading();
                }
            }
        }
        }
    };

}
