/*
 * Holds one immutable snapshot of device details and moves it between memory and the app's default
 * SharedPreferences. Constructors fill it from current build values plus context lookups, from a
 * session request model, or from explicit strings. save writes seven fields under fixed "secapp_"
 * keys, load reads the same keys back into a new instance, and remove deletes them.
 * invalidateToken chains load and save so that only the token is blanked. Every constructor fixes
 * device_os to DEFAULTS.DEVICE_OS, so it is neither stored nor compared.
 */
package eu.valtavik.sapporo.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import eu.valtavik.sapporo.data.model.RequestModels.CreateSessionRequestModel;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;

public class DeviceData
    {
    /**
     * Set to DEFAULTS.DEVICE_OS by every constructor, so no caller can choose it.
     */
    public final String device_os;
    /**
     * Null when no token is known, for example when read from preferences before any save or after
     * invalidateToken.
     */
    public final String device_token;
    public final String device_id;
    public final String device_type; //Same as device_os
    public final String device_name;
    public final String device_os_version;
    public final String device_model;
    public final String secapp_version;

    /**
     * Describes the running device: name, OS version and model come from DEFAULTS, the id and app
     * version are looked up through DeviceUtils, and only the token is supplied by the caller.
     */
    public DeviceData(final Context context, final String device_token)
        {
        this.device_os = DEFAULTS.DEVICE_OS;
        this.device_token = device_token;
        this.device_id = DeviceUtils.getDeviceId(context);
        this.device_type = DEFAULTS.DEVICE_TYPE;
        this.device_name = DEFAULTS.DEVICE_NAME;
        this.device_os_version = DEFAULTS.DEVICE_OS_VERSION;
        this.device_model = DEFAULTS.DEVICE_MODEL;
        this.secapp_version = DeviceUtils.getSecappVersionString(context);
        }

    public DeviceData(final Context context)
        {
        // Reuses the last saved token. A missing key yields a null token, while every other field
        // still comes from the running device rather than from storage.
        this(context, PreferenceManager.getDefaultSharedPreferences(context).getString("secapp_device_token", null));
        }

    public DeviceData(Context context, CreateSessionRequestModel createSessionRequestModel)
        {
        // Only the app version is looked up from the context; the request model supplies the rest.
        this(createSessionRequestModel, DeviceUtils.getSecappVersionString(context));
        }

    /**
     * Copies token, id, name, OS version and model from the request model; OS and type are forced
     * to the defaults instead.
     */
    public DeviceData(CreateSessionRequestModel createSessionRequestModel, String secappVersion) {
        this.device_os = DEFAULTS.DEVICE_OS;
        this.device_token = createSessionRequestModel.getDevice_token();
        this.device_id = createSessionRequestModel.getDevice_id();
        this.device_type = DEFAULTS.DEVICE_TYPE;
        this.device_name = createSessionRequestModel.getDevice_name();
        this.device_os_version = createSessionRequestModel.getDevice_os_version();
        this.device_model = createSessionRequestModel.getDevice_model();
        this.secapp_version = secappVersion;

    }

    /**
     * Used by load to rebuild stored data. Unlike the other constructors it takes device_type as
     * given, so a stored null type stays null.
     */
    public DeviceData(final String device_token, final String device_id, final String device_type,
            final String device_name, final String device_os_version, final String device_model,
            final String secapp_version)
        {
        this.device_os = DEFAULTS.DEVICE_OS;
        this.device_token = device_token;
        this.device_id = device_id;
        this.device_type = device_type;
        this.device_name = device_name;
        this.device_os_version = device_os_version;
        this.device_model = device_model;
        this.secapp_version = secapp_version;
        }

    @Override
    public boolean equals(Object o)
        {
        // Compares the seven caller-set fields with TextUtils.equals, which treats two nulls as
        // equal; device_os is skipped because every instance holds the same value. Null or any
        // non-DeviceData object is unequal.
        if (!(o instanceof DeviceData))
            {
            return false;
            }
        else // Check if all fields are equal
            {
            DeviceData other = (DeviceData) o;

            return TextUtils.equals(this.device_token, other.device_token) &&
                    TextUtils.equals(this.device_id, other.device_id) &&
                    TextUtils.equals(this.device_type, other.device_type) &&
                    TextUtils.equals(this.device_name, other.device_name) &&
                    TextUtils.equals(this.device_os_version, other.device_os_version) &&
                    TextUtils.equals(this.device_model, other.device_model) &&
                    TextUtils.equals(this.secapp_version, other.secapp_version);
            }
        }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * load right after save sees the new values. A null field passed to putString clears that key.
     */
    public void save(final Context context)
        {
        //Whatever the device data is, this is where it should be stored
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("secapp_device_token", device_token)
                .putString("secapp_device_id", device_id)
                .putString("secapp_device_type", device_type)
                .putString("secapp_device_name", device_name)
                .putString("secapp_device_os_version", device_os_version)
                .putString("secapp_device_model", device_model)
                .putString("secapp_version", secapp_version)
                .apply();
        }

    /**
     * Removes the same seven keys that save writes, so a later load returns an instance whose
     * fields are all null except device_os.
     */
    public static void remove(final Context context)
        {
        //Removes all stored device data
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("secapp_device_token")
                .remove("secapp_device_id")
                .remove("secapp_device_type")
                .remove("secapp_device_name")
                .remove("secapp_device_os_version")
                .remove("secapp_device_model")
                .remove("secapp_version")
                .apply();
        }

    public static DeviceData load(final Context context)
        {
        //The device data should be loaded from the location where we stored it
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Each missing key becomes null, so loading before any save gives an all-null instance
        // apart from device_os instead of failing.
        final String device_token = preferences.getString("secapp_device_token", null);
        final String device_id = preferences.getString("secapp_device_id", null);
        final String device_type = preferences.getString("secapp_device_type", null);
        final String device_name = preferences.getString("secapp_device_name", null);
        final String device_os_version = preferences.getString("secapp_device_os_version", null);
        final String device_model = preferences.getString("secapp_device_model", null);
        final String secapp_version = preferences.getString("secapp_version", null);

        return new DeviceData(device_token, device_id, device_type, device_name,
                device_os_version, device_model, secapp_version);
        }

    /**
     * Clears the stored device token while keeping the other stored device data.
     */
    public static void invalidateToken(final Context context)
        {
        // Every field is reloaded and rewritten so only the token changes; saving the null token
        // removes its key.
        DeviceData currentDevice = DeviceData.load(context);

        new DeviceData(null, currentDevice.device_id, currentDevice.device_type,
                currentDevice.device_name, currentDevice.device_os_version,
                currentDevice.device_model, currentDevice.secapp_version).save(context);
        }

    /**
     * Default values describing this device.
     */
    public static class DEFAULTS
        {
        public static final String DEVICE_OS = "Android";
        public static final String DEVICE_TYPE = "Android";
        /**
         * These are read from android.os.Build when DEFAULTS is first used and then stay fixed for
         * the process.
         */
        public static final String DEVICE_NAME = Build.DEVICE;
        public static final String DEVICE_OS_VERSION = Build.VERSION.RELEASE;
        /**
         * Joins manufacturer and model with a single space.
         */
        public static final String DEVICE_MODEL = Build.MANUFACTURER + " " + Build.MODEL;
        }
    }
