/*
 * Parses a files-changed push payload into a company id and a timestamp, then accepts it only if
 * it targets the user's main company and is newer than the locally stored files-updated time. The
 * factory returns null for a missing field, an unparseable number, a stale timestamp or another
 * company. Otherwise it returns the parsed push.
 */
package eu.valtavik.sapporo.misc.utils.push;

import android.content.Context;
import android.text.TextUtils;

import eu.valtavik.sapporo.misc.PreferencesHelper;

import java.util.Map;

import timber.log.Timber;

public class FileChangeEventPush {

    public static FileChangeEventPush getInstanceWithValidData(Context context, Map<String, String> data) {
        try {
            FileChangeEventPush push = new FileChangeEventPush(new PreferencesHelper(), data);
            if (push.areCompanyAndTimestampValid(context)) {
                return push;
            }
        } catch (IllegalArgumentException e) {
            Timber.w(e, "Error parsing push");
        }
        return null;
    }

    public final long companyId;
    public final long timestamp;

    private final PreferencesHelper preferencesHelper;

    public FileChangeEventPush(PreferencesHelper preferencesHelper, Map<String, String> data) throws IllegalArgumentException {
        this.preferencesHelper = preferencesHelper;
        String companyIdStr = data.get("company_id");
        // Both null and empty strings count as missing.
        if (TextUtils.isEmpty(companyIdStr)) {
            Timber.w("Received filesChanged push, but without company_id");
            throw new IllegalArgumentException("no_company_id");
        }
        String timestampStr = data.get("timestamp");
        if (TextUtils.isEmpty(timestampStr)) {
            Timber.w("Received filesChanged push, but without timestamp");
            throw new IllegalArgumentException("no_timestamp");
        }
        companyId = Long.parseLong(companyIdStr);
        timestamp = Long.parseLong(timestampStr);
    }

    public boolean areCompanyAndTimestampValid(Context context) {
        // Because of the short-circuit, the company check and its log run only when the timestamp
        // is newer.
        return isTimestampNewerThanLocal(context) && isCompanyUsersMainCompany(context);
    }

    private boolean isCompanyUsersMainCompany(Context context) {
        long mainCompanyId = preferencesHelper.getMainCompanyId(context);
        if (mainCompanyId != companyId) {
            Timber.i("Received filesChanged push, but to wrong company: %d", companyId);
        }
        return mainCompanyId == companyId;
    }

    private boolean isTimestampNewerThanLocal(Context context) {
        long savedTimestamp = preferencesHelper.getFilesUpdatedTimestamp(context);
        if (timestamp < savedTimestamp) {
            Timber.i("Received filesChanged push, but already got newer updated time locally: %d - %d", timestamp, savedTimestamp);
        }
        // Equal timestamps are rejected without a log: saved 100 and push 100 gives false, while
        // push 101 passes.
        return timestamp > savedTimestamp;
    }
}
