/*
 * Holds the server's list of job package statuses as one Room row. Room stores the status list
 * through JobPackageStatusTypeConverter as JSON strings joined with ";:;". findStatusNameFor turns
 * a status id given as a string into a display name. Each JobPackageStatus picks its name from a
 * per-language map, with a chain of fallbacks. The list and its statuses act as sync targets that
 * have nothing to upload and nothing to merge.
 */
package eu.valtavik.sapporo.data.model.mdo;

import android.text.TextUtils;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Entity
public class JobPackageStatusList implements SyncServiceTarget {
    @PrimaryKey
    private long id;

    private List<JobPackageStatus> statuses = new ArrayList<>();

    @Override
    public List<MdoFile> getFilesNeedingUpload() {
        return new ArrayList<>();
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<JobPackageStatus> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<JobPackageStatus> statuses) {
        this.statuses = statuses;
    }

    public String findStatusNameFor(String statusPk) {
        for (JobPackageStatus statusItem : statuses) {
            // Compares the string form of each id, and the first match wins. When nothing matches,
            // the input itself is returned, so "12" with no status 12 gives "12".
            if (String.valueOf(statusItem.getId()).equals(statusPk)) {
                return statusItem.getLocalizedName();
            }
        }
        return statusPk;
    }

    @Override
    public void updateFrom(SyncServiceTarget item) {
        // no need to copy anything
    }

    public static class JobPackageStatus implements SyncServiceTarget {
        private static final String DEFAULT_NAME_KEY = "def";
        private static final String ENGLISH_NAME_KEY = "en";

        private long id;
        private Integer flags;
        private int order;
        private Map<String, String> names;

        /**
         * Tries the requested language, then "def", then "en", then the first value in the map's
         * iteration order, and finally "Unknown state". names must not be null.
         */
        public static String getLocalizedName(Map<String, String> names, String languageCode) {
            if (names.keySet().contains(languageCode)) {
                return names.get(languageCode);
            } else if (names.keySet().contains(DEFAULT_NAME_KEY)) {
                return names.get(DEFAULT_NAME_KEY);
            } else if (names.keySet().contains(ENGLISH_NAME_KEY)) {
                return names.get(ENGLISH_NAME_KEY);
            } else {
                return tryGetFirstStateNameInMap(names);
            }
        }

        private static String tryGetFirstStateNameInMap(Map<String, String> names) {
            Iterator<String> valuesIterator = names.values().iterator();
            // Only the first value is looked at. If that value is null, the result is "Unknown
            // state" without trying the others.
            if (valuesIterator.hasNext()) {
                String name = valuesIterator.next();
                if (name != null) {
                    return name;
                }
            }
            return "Unknown state";
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public List<MdoFile> getFilesNeedingUpload() {
            return Collections.emptyList();
        }

        public void setId(long id) {
            this.id = id;
        }

        public Integer getFlags() {
            return flags;
        }

        public void setFlags(Integer flags) {
            this.flags = flags;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public Map<String, String> getNames() {
            return names;
        }

        public void setNames(Map<String, String> names) {
            this.names = names;
        }

        public String getLocalizedName() {
            // Uses the device locale's language in lower case, such as "de", as the lookup key.
            return getLocalizedName(Locale.getDefault().getLanguage().toLowerCase());
        }

        public String getLocalizedName(String languageCode) {
            return getLocalizedName(getNames(), languageCode);
        }

        public void generateDefaultName() {
            // Changes the map in place. An existing "def" is kept. Otherwise it is copied from
            // "en", or from the first value. An empty map stays empty.
            if (!this.names.containsKey(DEFAULT_NAME_KEY)) {
                if (this.names.containsKey(ENGLISH_NAME_KEY)) {
                    this.names.put(DEFAULT_NAME_KEY, this.names.get(ENGLISH_NAME_KEY));
                } else if (!this.names.isEmpty()) {
                    this.names.put(DEFAULT_NAME_KEY, tryGetFirstStateNameInMap(this.names));
                }
            }
        }

        @Override
        public void updateFrom(SyncServiceTarget item) {
            // nothing to do here
        }
    }

    public static class JobPackageStatusTypeConverter {
        private static final String SEPARATOR = ";:;";

        public static String from(List<JobPackageStatus> statuses) {
            Gson gson = new Gson();
            StringBuilder packageStatusesString = new StringBuilder();
            // Every status, including the last, is followed by ";:;". An empty list gives "".
            for (JobPackageStatus status : statuses) {
                String json = gson.toJson(status);
                packageStatusesString.append(json).append(SEPARATOR);
            }
            return packageStatusesString.toString();
        }

        public static List<JobPackageStatus> to(String packageStatusString) {
            List<JobPackageStatus> resultList = new ArrayList<>();
            // Null or empty input gives an empty list. Empty pieces, such as one after a trailing
            // separator, are skipped before parsing.
            if (!TextUtils.isEmpty(packageStatusString)) {
                Gson gson = new Gson();
                String[] statusCodes = packageStatusString.split(SEPARATOR);
                for (String json: statusCodes) {
                    if (!TextUtils.isEmpty(json)) {
                        resultList.add(gson.fromJson(json, JobPackageStatus.class));
                    }
                }
            }
            return resultList;
        }
    }
}
