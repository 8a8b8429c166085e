package eu.valtavik.sapporo.data.model.mdo;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.BundleCompat;

/**
 * An abstract Binder wrapping a {@link SyncServiceTarget} item, which can be
 * put into an {@link Intent} or {@link Bundle} with {@link #putToIntent(Intent)}
 * and {@link #putToBundle(Bundle)} and read back with the static methods
 * {@link #get(IBinder)} and {@link #get(Bundle)}.
 *
 * @param <T> The SyncServiceTarget subclass contained in this MBinder
 */
public abstract class MBinder<T extends SyncServiceTarget> extends Binder {

    private static final String EXTRA_BINDER_KEY = "key_binder";

    /**
     * Only a binder object from this process is an MBinder. One received from another process is
     * not, and this returns null.
     */
    public static MBinder get(final IBinder binder) {
        if (binder != null && binder instanceof MBinder) {
            return (MBinder) binder;
        }
        return null;
    }

    public static MBinder get(final Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        return get(BundleCompat.getBinder(bundle, EXTRA_BINDER_KEY));
    }

    /**
     * Puts the {@link MBinder} to the given {@link Intent} and returns it
     */
    public Intent putToIntent(final Intent intent) {
        // getExtras may return null or a copy, so the filled bundle is written back with
        // putExtras.
        Bundle bundle = intent.getExtras();
        bundle = putToBundle(bundle);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Puts the {@link MBinder} to the given Bundle, or a new one if null, and returns it
     */
    public Bundle putToBundle(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        // The binder object itself goes into the bundle, so the item is reached through it and not
        // through bundle values.
        BundleCompat.putBinder(bundle, EXTRA_BINDER_KEY, this);
        return bundle;
    }

    /**
     * Returns the subclass of {@link SyncServiceTarget}
     * wrapped in this {@link MBinder} and ready to use
     */
    public abstract T item();

    /**
     * Returns the {@link MdoItem} that contains the
     * SyncServiceTarget item
     */
    public abstract MdoItem rootItem();

    /**
     * Updates the {@link SyncServiceTarget} item wrapped in this {@link MBinder}
     * to the new value, handling copying of data if necessary
     */
    public abstract void updateItem(T item);

    /**
     * Use the string value to update the value of the SyncServiceTargetItem
     */
    public boolean updateItemValueTo(String value) {
        // The base version ignores the value and reports false.
        return false;
    }
}
