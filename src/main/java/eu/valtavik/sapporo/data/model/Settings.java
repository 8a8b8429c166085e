/*
 * Holds a user's profile and preference fields as a plain object for Gson, so each field name
 * becomes a JSON key except extendedStatusId, which is renamed by its annotation. The nested
 * Builder collects the same values through chained setters, and build() passes them all to the
 * constructor in one call. Any builder field left unset arrives as null, or false for the two
 * boolean flags.
 */
package eu.valtavik.sapporo.data.model;

import com.google.gson.annotations.SerializedName;

public class Settings {

    private String first_name;
    private String last_name;
    private String phone_number;
    private String email;
    private String language;
    private String status;
    /**
     * Gson writes and reads this field under the annotated key, while the other fields keep their
     * own snake_case names as keys.
     */
    @SerializedName("extended_status_id")
    private Long extendedStatusId;
    private String description;
    private String password;
    private boolean allow_location_usage;
    private boolean allow_location_history;

    /**
     * Many neighbouring parameters are Strings, so the argument order here must match the call in
     * build(); swapping two would still compile but would put values into the wrong fields.
     */
    public Settings(String first_name, String last_name, String phone_number, String email, String language, String status,
                    Long extendedStatusId, String description, String password, boolean allow_location_usage,
                    boolean allow_location_history) {
        this.first_name = first_name;
        this.last_name = last_name;
        this.phone_number = phone_number;
        this.email = email;
        this.language = language;
        this.status = status;
        this.extendedStatusId = extendedStatusId;
        this.description = description;
        this.password = password;
        this.allow_location_usage = allow_location_usage;
        this.allow_location_history = allow_location_history;
    }


    /**
     * Mirrors every field of Settings, so a new field has to be added here, to its setter, and to
     * the build() call.
     */
    public static class Builder {
        private String first_name;
        private String last_name;
        private String phone_number;
        private String email;
        private String language;
        private String status;
        private Long extendedStatusId;
        private String description;
        private String password;
        private boolean allow_location_usage;
        private boolean allow_location_history;

        public Builder setFirstName(String first_name) {
            this.first_name = first_name;
            return this;
        }

        public Builder setLastName(String last_name) {
            this.last_name = last_name;
            return this;
        }

        public Builder setPhoneNumber(String phone_number) {
            this.phone_number = phone_number;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        /**
         * Despite the shorter name, this sets the extended status id, which may be null.
         */
        public Builder setExtendedStatus(Long extendedStatusId) {
            this.extendedStatusId = extendedStatusId;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setAllowLocationUsage(boolean allow_location_usage) {
            this.allow_location_usage = allow_location_usage;
            return this;
        }

        public Builder setAllowLocationHistory(boolean allow_location_history) {
            this.allow_location_history = allow_location_history;
            return this;
        }


        /**
         * Each call makes a new Settings from the current values, so a builder can be reused and
         * later builds keep whatever was set before.
         */
        public Settings build() {
            return new Settings(first_name, last_name, phone_number, email, language, status,
                    extendedStatusId, description, password, allow_location_usage, allow_location_history);
        }
    }
}
