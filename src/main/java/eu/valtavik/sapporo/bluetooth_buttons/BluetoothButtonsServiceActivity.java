/*
 * Base for activities that bind to the Bluetooth buttons service: serviceConnection keeps the
 * service reference and forwards the connect, disconnect and missing-permission callbacks to
 * abstract hooks that subclasses implement.
 */
package eu.valtavik.sapporo.bluetooth_buttons;

import android.content.Context;

import androidx.viewbinding.ViewBinding;

import eu.valtavik.sapporo.ui.activity.BaseActivity;

abstract public class BluetoothButtonsServiceActivity<T extends ViewBinding> extends BaseActivity<T> {

    protected BluetoothButtonsService service;
    protected final BluetoothButtonsService.BluetoothButtonsServiceConnection serviceConnection = new BluetoothButtonsService.BluetoothButtonsServiceConnection() {
        private boolean isBound = false;

        /**
         * Calls onServiceConnected() method in implemented activity for custom logic and functionality
         */
        @Override
        public void onServiceConnected(BluetoothButtonsService illuminationService) {
            // The service is set before the hook runs, so subclasses can use it inside
            // onServiceConnected.
            service = illuminationService;
            BluetoothButtonsServiceActivity.this.onServiceConnected();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected() {
            // The reference is cleared before the hook runs, so subclasses see no service while
            // handling the disconnect.
            service = null;
            BluetoothButtonsServiceActivity.this.onServiceDisconnected();
            isBound = false;
        }

        /**
         * Missing permissions
         */
        @Override
        public void onMissingPermissions() {
            BluetoothButtonsServiceActivity.this.onMissingPermissions();
        }

        @Override
        public void unbind(Context context) {
            // Unbinding is skipped unless a connection arrived, so calling unbind after bind but
            // before any connection does nothing.
            if (isBound) {
                BluetoothButtonsService.BluetoothButtonsServiceConnection.super.unbind(context);
            }
        }

    };

    /**
     * Gets called when required permissions are missing
     */
    protected abstract void onMissingPermissions();

    protected abstract void onServiceDisconnected();

    protected abstract void onServiceConnected();

    @Override
    protected SupportActionBarSettings getSupportActionBarSettings() {
        return new SupportActionBarSettings(null, true, true);
    }
}
