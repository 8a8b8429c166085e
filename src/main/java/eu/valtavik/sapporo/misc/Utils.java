/*
 * Static helpers for the alarm app: formatting a distance to an alarm zone, building map bounds
 * that cover the user, alarm and responder locations, matching chat highlight keywords, scheduling
 * the keep-alive warning alarm, measuring text views, normalising phone numbers, checking numeric
 * input and moving stored ringtone preferences to resource-name URIs. The methods keep no state
 * between calls and only read or write shared preferences, the alarm manager and the cached
 * location client they are given. buildUltimateBounds depends on addCircularBounds, and
 * migrateRingtones depends on migrateRingtone, to do their work.
 */
package eu.valtavik.sapporo.misc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.model.MessageAcknowledgement;
import eu.valtavik.sapporo.data.model.VisibleMessageArea;
import eu.valtavik.sapporo.location.CachedLocationClient;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.service.KeepAliveWarningReceiver;
import eu.valtavik.sapporo.service.RegistrationJobIntentService;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import timber.log.Timber;

public class Utils {
    /**
     * Null-safe string comparison: two nulls are equal, and a null never equals a non-null string.
     */
    public static boolean equals(String a, String b) {
        if (a == null) return b == null;
        else return a.equals(b);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Returns null when either point is missing; otherwise the distance to the edge of the zone,
     * not to its centre.
     */
    public static String formatDistanceToAlarmZone(Context context, LatLng currentLocation, LatLng alarmLocation, double radius) {
        if (currentLocation != null && alarmLocation != null) {
            final NumberFormat format = NumberFormat.getNumberInstance();
            // The centre distance is rounded to whole metres before the radius is subtracted. For
            // example, 2340 m to a centre with a 100 m radius gives 2240.
            double distance = Math.round(SphericalUtil.computeDistanceBetween(currentLocation, alarmLocation)) - radius;

            // Zero or a negative value means the current location lies on or inside the circle.
            if(distance <= 0) {
                return context.getString(R.string.label_location_in_zone);
            } else if(distance >= 1000) {
                // With one fraction digit, 2240 m becomes 2.24 and then prints as "2.2"
                // kilometres, using the locale's separator.
                format.setMaximumFractionDigits(1);
                return String.format(context.getString(R.string.label_location_kilometers_away_from_zone), format.format(distance / 1000));
            } else {
                // Under 1000 m the distance is shown in metres, for example 530.
                return String.format(context.getString(R.string.label_location_meters_away_from_zone), format.format(distance));
            }
        } else {
            return null;
        }
    }

    public static void registerGCM(final Context context) {
        Timber.i("registering GCM");


        RegistrationJobIntentService.startSync(context);
    }

    public static String formatMessageLocationString(final Context context, final Alarm message,
                                              final LatLng currentLocation) {
        // A locationless alarm has no zone to measure to, so the same unavailable text is used as
        // for a missing fix.
        if(message.isLocationless() || currentLocation == null) {
            return context.getResources().getString(R.string.error_dialog_location_unavailable);
        } else {
            String location = "";
            // The result is never null here, because both coordinates are non-null at this point.
            location += formatDistanceToAlarmZone(context, currentLocation,
                    new LatLng(message.getLat(), message.getLon()), message.getRadius());
            return location;
        }
    }

    /**
     * Same as the four-argument version, without visible message areas, so acknowledgement
     * locations decide the responder part of the bounds.
     */
    public static LatLngBounds buildUltimateBounds(final Context appContext, final Alarm message,
                                                   final List<MessageAcknowledgement> achs) {
        return buildUltimateBounds(appContext, message, achs, null);
    }

    /**
     * Points are added in a fixed order: the cached user location, the target, the alarm circle,
     * and then either the visible areas or, only when there are none, the acknowledgement
     * locations. The builder only grows, so each point widens the result.
     */
    public static LatLngBounds buildUltimateBounds(final Context appContext, final Alarm message,
                                                   final List<MessageAcknowledgement> achs,
                                                   final List<VisibleMessageArea> visibleMessageAreas) {
        LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();

        // add user location
        final CachedLocationClient client = new CachedLocationClient(appContext);
        // Only the cached fix is read; no new location request is made here.
        Location lastLocation = client.getCachedLocation();
        if(lastLocation != null) {
            boundBuilder.include(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        }

        if(message != null && message.isTarget_enabled()) {
            final LatLng targetLocation = message.getTargetLocation();
            final float targetRadius = message.getTarget_radius();
            // A positive target radius adds the whole circle, while zero or less adds just the
            // target point.
            if(targetRadius > 0.0f) {
                addCircularBounds(boundBuilder, targetLocation, targetRadius);
            } else {
                boundBuilder.include(targetLocation);
            }
        }


        // add message location and radius
        if(message != null && !message.isLocationless()) {
            addCircularBounds(boundBuilder, new LatLng(message.getLat(), message.getLon()), message.getRadius());
        }

        // include all acknowledged location and visible acked locations
        if(visibleMessageAreas != null && !visibleMessageAreas.isEmpty()) {
            // Visible areas take priority; when this list is non-empty, acknowledgement locations
            // are ignored completely.
            for(VisibleMessageArea area : visibleMessageAreas) {
                final LatLng[] latLngs = area.latLngs();

                // An area with polygon points is covered by its vertices; only when it has none
                // does the centre with its radius apply.
                if(latLngs != null && latLngs.length != 0) {
                    for(LatLng l : latLngs) {
                        boundBuilder.include(l);
                    }
                } else {
                    final LatLng latLng = area.latLng();
                    if(latLng != null) {
                        if(area.getRadius() > 0.0) {
                            addCircularBounds(boundBuilder, latLng, area.getRadius());
                        } else {
                            boundBuilder.include(latLng);
                        }
                    }
                }
            }
        } else if(achs != null) {
            // Used only when no visible areas were given.
            for(MessageAcknowledgement ack : achs) {
                MessageAcknowledgement.AcknowledgementLocation location = ack.getLocation();
                // A location at exactly 0,0 on both axes is treated as unset and skipped; a point
                // with only one zero coordinate is still included.
                if(location != null && (location.getLat() != 0.0 || location.getLon() != 0.0)) {
                    boundBuilder.include(location.getCoordinates());
                }
            }
        }

        LatLngBounds ultimateBounds;
        // LatLngBounds.Builder.build throws when nothing was included, for example with no cached
        // location, a null message and no areas or acks.
        try {
            ultimateBounds = boundBuilder.build();
        } catch(Exception e) {
            // Fall back to default bounds covering Finland
            ultimateBounds = new LatLngBounds(new LatLng(60, 19), new LatLng(70, 31));
        }

        return ultimateBounds;
    }

    /**
     * Adds the points at distance radius due north, east, south and west (headings 0, 90, 180,
     * 270), so the bounds contain the circle's bounding box.
     */
    public static void addCircularBounds(LatLngBounds.Builder builder, LatLng latLng, double radius) {
        builder.include(SphericalUtil.computeOffset(latLng, radius, 0));
        builder.include(SphericalUtil.computeOffset(latLng, radius, 90));
        builder.include(SphericalUtil.computeOffset(latLng, radius, 180));
        builder.include(SphericalUtil.computeOffset(latLng, radius, 270));
    }

    /**
     * Built-in keywords come first and the user's own highlights follow; duplicates are kept.
     */
    public static List<String> getChatHighlightKeywords(final Context appContext) {
        List<String> highlights = new ArrayList<>();
        Collections.addAll(highlights, Constants.CHAT_KEYWORDS);
        Collections.addAll(highlights, PreferencesHelper.getHighlights(appContext));
        return highlights;
    }

    /**
     * A null or empty message is never highlighted.
     */
    public static boolean isHighlighted(List<String> highlights, @Nullable String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }

        // Both sides are lower-cased, so the match ignores case and finds a keyword anywhere
        // inside the text, including inside longer words.
        String textLower = message.toLowerCase();
        for (String v: highlights) {
            if (textLower.contains(v.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Schedules or cancels one shared alarm; both branches must build an identical PendingIntent
     * so that cancel finds the one set before.
     */
    private static void keepAliveAlarmAction(final Context context, boolean shouldCancel) {
        final Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager == null) {
            return;
        }

        // The fixed request code and target receiver identify the same PendingIntent on every
        // call, so setting it again replaces the earlier alarm instead of adding another.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, 94824,
                new Intent(appContext, KeepAliveWarningReceiver.class), PendingIntent.FLAG_IMMUTABLE);

        if(shouldCancel) {
            alarmManager.cancel(alarmIntent);
        } else {
            // 1000 * 3600 * 24 * 6 = 518,400,000 ms, which still fits in an int. Elapsed realtime
            // with wakeup keeps counting during sleep and wakes the device when the alarm fires.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + (1000 * 3600 * 24 * 6), // 6 days
                    alarmIntent);
        }
    }

    /**
     * Each call moves the warning six days ahead of now, because the previous alarm with the same
     * intent is replaced.
     */
    public static void postPoneKeepAliveAlarm(final Context context) {
        keepAliveAlarmAction(context, false);
    }

    /**
     * Measures the text view's height when it is at most as wide as the screen.
     * @return tv height
     */
    public static int getHeight(TextView textView, Context context) {
        // Get the screen's width
        int deviceWidth = DeviceUtils.screenWidth(context);


        // AT_MOST lets the text be narrower than the screen but lets it wrap once it reaches the
        // screen width.
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth,
                View.MeasureSpec.AT_MOST);
        // An UNSPECIFIED height puts no limit on the height, so the measured value is the full
        // height of the wrapped text.
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthMeasureSpec, heightMeasureSpec);
        return textView.getMeasuredHeight();
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label was given as a literal string rather than a resource, so
        // nonLocalizedLabel is used.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public static boolean isDirectSmsEnabledForCurrentBuild() {
        return "dabat".equals("regular") || "smsEnabled".equals("regular");
    }

    /**
     * Null or empty input gives an empty string. Otherwise the trimmed number is kept when it
     * starts with "0" or "+", and a "+" is put in front of it otherwise, so "123" becomes "+123".
     */
    public static String getCallNumber(String phone_number) {
        if(TextUtils.isEmpty(phone_number)) {
            return "";
        }
        phone_number = phone_number.trim();
        if(phone_number.startsWith("0") || phone_number.startsWith("+")) {
            return phone_number.trim();
        } else {
            return "+" + phone_number.trim();
        }
    }

    /**
     * str is trimmed before any test, so it must not be null. A blank value passes only when
     * allowEmpty is set.
     */
    public static boolean isNumeric(String str, boolean allowEmpty) {
        if(allowEmpty && "".equals(str.trim())) {
            return true;
        }
        // Accepts an optional minus sign and then digits with an optional fraction; the lookahead
        // requires at least one digit. "-3.5", "42" and ".5" match, while "5.", "-" and "" do not.
        return str.trim().matches("^-?(?=\\.?\\d)(\\d*)(\\.\\d+)?$");
    }

    /**
     * Rewrites the high and normal ringtone preferences in one editor and then sets the migrated
     * flag, so both values and the flag are written together.
     */
    public static void migrateRingtones(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference reads as "", which does not contain the package name and is left
        // unchanged.
        String high = sharedPreferences.getString(context.getString(R.string.preferences_ringtone_high_key), "");
        String medium = sharedPreferences.getString(context.getString(R.string.preferences_ringtone_normal_key), "");
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String newRingtoneHigh = "android.resource://eu.valtavik.sapporo/raw/high";
        String newRingtoneMedium = "android.resource://eu.valtavik.sapporo/raw/medium";

        migrateRingtone(context, high, context.getString(R.string.preferences_ringtone_high_key), newRingtoneHigh, editor);
        migrateRingtone(context, medium, context.getString(R.string.preferences_ringtone_normal_key), newRingtoneMedium, editor);

        // The flag is written even when neither value changed. apply() saves asynchronously.
        editor.putBoolean("is_ringtones_migrated", true);
        editor.apply();
    }

    /**
     * Only values that point into this package are changed; system or other external ringtone URIs
     * are left as they are.
     */
    private static void migrateRingtone(Context context, @Nullable String ringtoneUriString, String key,
                                        String defaultUri, SharedPreferences.Editor editor) {
        // Because the caller reads with a "" default, null only arrives if the stored string
        // itself is null.
        if(ringtoneUriString == null) {
            //shouldn't be possible? set to new default
            Timber.e("Ringtone preference null, this should be impossible");
            editor.putString(key, defaultUri);
            return;
        }
        // A value that already equals the new default needs no change.
        if(ringtoneUriString.contains("eu.valtavik.sapporo")) {
            if(ringtoneUriString.equals(defaultUri)) {
                return;
            }
            //the old value may refer to a raw resource by id, like this:
            // "android.resource://eu.valtavik.sapporo/2131886099"
            // if that resource is "virve", keep it, otherwise use the new default
            int lastDivider = ringtoneUriString.lastIndexOf("/");
            int length = ringtoneUriString.length();
            // No slash, a slash at index 0, or a slash as the last character leaves no usable last
            // path segment.
            if(lastDivider < 1 || lastDivider + 1 >= length) {
                //can't parse, use the new default
                editor.putString(key, defaultUri);
                return;
            }
            String numberStr = ringtoneUriString.substring(lastDivider + 1);
            // A last segment of "medium" or "high" is already in the new name form and is kept
            // even when it does not match this key's default.
            if("medium".equals(numberStr) || "high".equals(numberStr)) {
                //same as new pref, all good
                return;
            }

            String ringtoneName;
            try {
                // A numeric last segment is read as a resource id and resolved to its entry name.
                // A non-numeric segment, or an id that cannot be resolved, lands in the catch and
                // gets the new default.
                int num = Integer.valueOf(numberStr);
                ringtoneName = context.getResources().getResourceEntryName(num);
            } catch(Exception exc) {
                Timber.w(exc, "Ringtone names has already been migrated. Following NumberFormatException is safe to bypass.");

                //we will just forget it and set the new default
                editor.putString(key, defaultUri);
                return;
            }

            //if "virve", keep the virve ringtone
            if("virve".equals(ringtoneName)) {
                // The numeric-id form is rewritten to the raw-resource name form so the same sound
                // is kept.
                editor.putString(key, "android.resource://eu.valtavik.sapporo/raw/virve");
                return;
            }

            //otherwise set the new default
            editor.putString(key, defaultUri);
        }
    }

    /**
     * Returns the name unchanged when alias is null or equals it. Otherwise the last "(alias)"
     * inside the name is set in italics, so "Team (T1)" with alias "T1" italicises "(T1)".
     */
    public static CharSequence makeAlias(String senderName, String alias) {
        if(alias != null && !alias.equals(senderName)) {
            String subStr = "(" + alias + ")";
            // lastIndexOf targets the final occurrence, so an earlier identical parenthesised text
            // stays plain.
            int aliasIndex = senderName.lastIndexOf(subStr);
            if (aliasIndex > -1) {
                SpannableString ss = new SpannableString(senderName);
                ss.setSpan(new StyleSpan(Typeface.ITALIC), aliasIndex, aliasIndex+subStr.length(), 0);
                return ss;
            }
        }

        return senderName;
    }

}
