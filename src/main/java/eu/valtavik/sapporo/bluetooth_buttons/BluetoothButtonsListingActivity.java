/*
 * Lists the Bluetooth buttons that the service reports as connected, with one row per button
 * showing its name, battery level and connection icon, and opens a button's edit screen when its
 * row is tapped. After the service binds, onServiceConnected builds a new adapter over the
 * service's list. A new intent rebuilds that adapter, and a buttons-changed broadcast asks the
 * current one to redraw. Missing permissions send the user to the connect screen, which the add
 * button also opens.
 */
package eu.valtavik.sapporo.bluetooth_buttons;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.databinding.ActivityBluetoothButtonsListingBinding;
import eu.valtavik.sapporo.databinding.ListItemBluetoothButtonsListingBinding;
import eu.valtavik.sapporo.misc.Utils;

import java.util.List;
import java.util.Locale;

public class BluetoothButtonsListingActivity extends BluetoothButtonsServiceActivity<ActivityBluetoothButtonsListingBinding> {

    static public Intent intent(Context context) {
        return new Intent(context, BluetoothButtonsListingActivity.class);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls share one PendingIntent that is
     * updated in place, and FLAG_IMMUTABLE stops whoever fires it from changing its intent.
     */
    static public PendingIntent pendingIntent(final Context context) {
        return PendingIntent.getActivity(context, 0, intent(context), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onServiceConnected() {
        // The adapter keeps a reference to the returned list, so a later notifyDataSetChanged
        // redraws from whatever that list holds at that moment.
        List<BluetoothButton> data = service.connectedButtons();
        BluetoothButtonListingAdapter dataAdapter = new BluetoothButtonListingAdapter(data);
        viewBinding.recyclerViewListing.setAdapter(dataAdapter);
    }

    @Override
    protected void onMissingPermissions() {
        // true asks the connect screen to come back once permissions are granted; this screen
        // finishes instead of waiting.
        startConnectActivity(true);
        finish();
    }

    @Override
    protected ActivityBluetoothButtonsListingBinding getBinding() {
        return ActivityBluetoothButtonsListingBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is started, when startIfShould allows it, before this screen binds to it.
        BluetoothButtonsService.startIfShould(this);
        viewBinding.recyclerViewListing.setLayoutManager(new LinearLayoutManager(this));
        viewBinding.buttonAddADevice.setOnClickListener((view) -> startConnectActivity(false));
        serviceConnection.bind(this);
        // The flag keeps the receiver from being registered twice and lets onDestroy unregister
        // only when it was registered.
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("bluetooth_buttons_changed");
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Rebuilds the list only when a service is already bound; otherwise onServiceConnected
        // builds it once the connection arrives.
        if (service != null) {
            onServiceConnected();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        serviceConnection.unbind(this);
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onServiceDisconnected() {

    }

    private void startConnectActivity(boolean returnAfterPermissionsGranted) {
        startActivity(BluetoothButtonsConnectActivity.intent(this, true, returnAfterPermissionsGranted));
    }

    private boolean receiverRegistered = false;

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("bluetooth_buttons_changed".equals(intent.getAction())) {
                // No adapter exists until the service connects, so a broadcast that arrives
                // earlier is ignored.
                if (viewBinding.recyclerViewListing.getAdapter() != null) {
                    viewBinding.recyclerViewListing.getAdapter().notifyDataSetChanged();
                }
            }
        }
    };

    private class BluetoothButtonListingAdapter extends RecyclerView.Adapter<BluetoothButtonListingViewHolder> {

        private final List<BluetoothButton> dataset;

        public BluetoothButtonListingAdapter(List<BluetoothButton> dataset) {
            this.dataset = dataset;
        }

        @NonNull
        @Override
        public BluetoothButtonListingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.list_item_bluetooth_buttons_listing, parent, false);
            return new BluetoothButtonListingViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BluetoothButtonListingViewHolder holder, int position) {
            final BluetoothButton button = dataset.get(position);
            holder.bind(button);
            // The click listener is set on every bind, so a recycled row always opens the button
            // it currently shows.
            holder.itemView.setOnClickListener((v) -> button.launchEditActivity(BluetoothButtonsListingActivity.this));
        }

        @Override
        public int getItemCount() {
            return dataset.size();
        }
    }


    private class BluetoothButtonListingViewHolder extends RecyclerView.ViewHolder {
        ListItemBluetoothButtonsListingBinding binding;

        public BluetoothButtonListingViewHolder(@NonNull View itemView) {
            super(itemView);
            binding = ListItemBluetoothButtonsListingBinding.bind(itemView);
        }


        public void bind(BluetoothButton bluetoothButton) {
            String deviceName = bluetoothButton.getDevice().getName();
            binding.textViewTitle.setText(deviceName);

            // Shows the cached level, or "--" when it is unknown, and starts a read only when it
            // is unknown; the result goes through setBatteryLevel.
            Integer batteryLevel = bluetoothButton.getBatteryLevel();
            setBatteryLevel(batteryLevel);
            if (batteryLevel == null) {
                bluetoothButton.readBatteryLevel(this::setBatteryLevel);
            }
            binding.imageViwStatusIcon.setImageResource(bluetoothButton.getConnectionStateImageResource());
        }

        private void setBatteryLevel(Integer batteryLevel) {
            // Re-posts itself to the main thread when called from another thread, since it updates
            // a view. Example: 40 shows as "40" plus the percent string inside the battery_level
            // format.
            if (!Utils.isMainThread()) {
                new Handler(Looper.getMainLooper()).post(() -> setBatteryLevel(batteryLevel));
                return;
            }
            String batteryFormat = getString(R.string.battery_level);
            String text;
            if (batteryLevel == null) {
                text = String.format(Locale.ENGLISH, batteryFormat, "--");
            } else {
                text = String.format(Locale.ENGLISH, batteryFormat, String.format(Locale.ENGLISH, "%d%s", batteryLevel, getString(R.string.percent)));
            }
            binding.textViewBatteryLevel.setText(text);
        }

    }
}
