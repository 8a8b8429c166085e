/*
 * Turns network failures into user-facing error text and answers simple connectivity questions
 * through the system ConnectivityManager and TelephonyManager. getErrorDescription sorts a
 * throwable by type: failed host lookups, refused connections and failed TLS handshakes go through
 * the private overload chain, which reads the active network. That chain then picks either a
 * no-network message or a server-unreachable message that carries the support email from
 * PreferencesHelper. Any other throwable gets a generic message.
 */
package eu.valtavik.sapporo.misc.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.PreferencesHelper;

import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

public class NetworkUtils {

    public static String getErrorDescription(Context context, Throwable throwable) {

        // A null throwable fails every instanceof test, so it also gets the generic message.
        if (throwable instanceof UnknownHostException ||
            throwable instanceof ConnectException ||
            throwable instanceof SSLHandshakeException) {

            return getNetworkErrorDescription(context);

        } else {
            return context.getResources().getText(R.string.error_no_connection).toString();
        }
    }

    public static String getNetworkErrorDescription(Context context) {
        return getNetworkErrorDescription(context, getConnectivityManager(context));
    }

    public static boolean isDataConnectionAvailable(Context context) {

        ConnectivityManager cm = getConnectivityManager(context);

        // getActiveNetworkInfo returns null when no network is active, which is why null is
        // checked before isConnected.
        NetworkInfo info = cm.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }

    public static boolean isDataConnectionAvailableOrConnecting(ConnectivityManager connectivityManager) {

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // Unlike isDataConnectionAvailable, this also counts a network that is still being set up.
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isCellNetworkAvailable(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null or empty operator string is read as no cell network being registered.
        String networkOperator = telephonyManager.getNetworkOperator();
        return networkOperator != null && !networkOperator.isEmpty();
    }

    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static String getNetworkErrorDescription(Context context, ConnectivityManager connectivityManager) {

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // Uses the same connected test as isDataConnectionAvailable, applied to the manager that
        // was passed in.
        return getNetworkErrorDescription(context, info != null && info.isConnected());
    }

    private static String getNetworkErrorDescription(Context context, boolean dataConnectionAvailable) {

        if (!dataConnectionAvailable) {
            return context.getString(R.string.error_no_network_connection);
        } else {
            // When the device is connected but the server could not be reached, the message is
            // formatted with the support email so the user has a contact.
            return context.getString(R.string.error_no_connection_to_server, PreferencesHelper.getCustomSupportEmail(context));
        }
    }
}
