/*
 * A dialog preference that picks one sound URI string. The choices are bundled raw sounds listed
 * in a string array, the system default for the configured ringtone type, a silent entry and all
 * notification sounds. While the dialog is open, the chosen value lives only in mValue and each
 * choice is played as a preview. The value is persisted only when the dialog closes positively and
 * the change listener accepts it; otherwise the persisted value is loaded again. getSummary maps
 * the stored string back to a readable title.
 */
package eu.valtavik.sapporo.data;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.ui.adapter.CustomColorSingleChoiceAdapter;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogPreference;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CustomRingtonePreference extends ThemeColorDialogPreference {

    private Context mContext;
    /**
     * Current selection as a URI string; an empty string means silent and null means nothing
     * chosen.
     */
    private String mValue;
    private int mRingtoneType;
    private int mAlarmLevel;
    /**
     * Parallel to mCustomRingtones: the title at index i belongs to the raw sound name at index i.
     */
    private CharSequence[] mCustomRingtonesTitles;
    private CharSequence[] mCustomRingtones;
    private AudioManager mAudioManager;
    private boolean mShowDefault;
    private boolean mShowSilent;
    /**
     * Sound currently being previewed; it is stopped before the next preview and when the dialog
     * closes.
     */
    private Ringtone ringtone;

    public CustomRingtonePreference(Context context) {
        this(context, null);
    }

    public CustomRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        // Styleable indices of the CustomRingtonePreference attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomRingtonePreference, 0, 0);
        // Defaults when an attribute is absent: ringtone type TYPE_RINGTONE, alarm level 0, and
        // both the default and silent entries shown.
        mRingtoneType = a.getInt(4, RingtoneManager.TYPE_RINGTONE);
        mAlarmLevel = a.getInt(1, 0);
        mShowDefault = a.getBoolean(5, true);
        mShowSilent = a.getBoolean(6, true);
        mCustomRingtonesTitles = a.getTextArray(2);
        a.recycle();

        // Raw resource names of the bundled sounds come from a string array resource, not from the
        // XML attributes.
        mCustomRingtones = mContext.getResources().getStringArray(R.array.array_custom_ringtone_keys);
    }

    public String getValue() {
        return mValue;
    }


    /**
     * Collects every sound of the given type into a TreeMap, so entries are sorted by title and a
     * repeated title keeps only the last URI.
     */
    private Map<String, Uri> getSounds(int type) {

        RingtoneManager manager = new RingtoneManager(mContext);
        manager.setType(type);
        Cursor cursor = manager.getCursor();

        Map<String, Uri> sounds = new TreeMap<>();
        while (cursor.moveToNext()) {
            sounds.put(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX),
                    manager.getRingtoneUri(cursor.getPosition()));
        }

        cursor.close();
        return sounds;
    }

    private String StringFromRaw(String rawName) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + "eu.valtavik.sapporo" + "/raw/" + rawName;
    }

    /**
     * Finds the position of the raw name in mCustomRingtones and returns the title at the same
     * position, so both arrays must stay parallel.
     */
    private String getExtraRingtoneTitle(CharSequence ringtone) {
        if (mCustomRingtones == null || mCustomRingtonesTitles == null) {
            return null;
        }
        List<CharSequence> ringtones =  Arrays.asList(mCustomRingtones);
        int index = ringtones.indexOf(ringtone);
        return mCustomRingtonesTitles[index].toString();
    }

    /**
     * Resolves mValue in order: empty means silent, then a bundled sound URI, then the system
     * default ringtone URI, then any title RingtoneManager reports for the URI.
     */
    @Override
    public CharSequence getSummary() {
        String value = null;
        if (mValue != null) {
            if (mValue.length() == 0) {
                value = mContext.getString(R.string.silent);
            }

            if (value == null && mCustomRingtones != null && mCustomRingtonesTitles != null) {
                for (int i = 0; i < mCustomRingtones.length; i++) {
                    if (StringFromRaw(mCustomRingtones[i].toString()).equals(mValue)) {
                        value = mCustomRingtonesTitles[i].toString();
                        break;
                    }
                }
            }

            if (value == null) {
                if ("content://settings/system/ringtone".equals(mValue)) {
                    return mContext.getString(R.string.default_ringtone);
                }
                Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(mValue));
                if (ringtone != null) {
                    value = ringtone.getTitle(mContext);
                    // An empty title counts as none, so the plain summary is shown instead.
                    if (value == null || value.length() <= 0) {
                        value = null;
                    }
                }
            }
        }

        CharSequence summary = super.getSummary();

        if (value != null) {
            if (summary != null) {
                // The summary acts as a format string; for example "Sound: %s" with title "Chime"
                // gives "Sound: Chime".
                return String.format(summary.toString(), value);
            } else {
                return value;
            }
        } else {
            return summary;
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Insertion order sets the list order: bundled sounds, default, silent, then sorted
        // notification sounds. A repeated title replaces the URI but keeps its first position.
        Map<String, Uri> sounds2 = new LinkedHashMap<>();

        // Custom ringtones
        if (mCustomRingtones != null) {
            for (CharSequence mCustomRingtone : mCustomRingtones) {
                String soundUriString = StringFromRaw(mCustomRingtone.toString());
                sounds2.put(getExtraRingtoneTitle(mCustomRingtone), Uri.parse(soundUriString));
            }
        }

        // Without storage permission the default entry is hidden, and the flag stays false for
        // later openings of the dialog.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mShowDefault = false;
        }

        if (mShowDefault) {
            Uri uri = RingtoneManager.getDefaultUri(mRingtoneType);
            if (uri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(mContext, uri);
                if (ringtone != null) {
                    sounds2.put(ringtone.getTitle(mContext), uri);
                }
            }
        }

        if (mShowSilent) {
            // Silent is stored as an empty URI, which matches the empty-string check in
            // getSummary.
            sounds2.put(mContext.getString(R.string.silent), Uri.parse(""));
        }

        sounds2.putAll(getSounds(RingtoneManager.TYPE_NOTIFICATION));

        // Names and URIs come from the same map in the same order, so index i of one matches index
        // i of the other.
        final String[] names = sounds2.keySet().toArray(new String[0]);
        final Uri[] soundUris = sounds2.values().toArray(new Uri[0]);
        int defaultIndex = -1;
        if (mValue != null) {
            List <Uri> asList = Arrays.asList(soundUris);
            // If the current value is not among the choices, indexOf gives -1 and no item is
            // preselected.
            defaultIndex = asList.indexOf(Uri.parse(mValue));
        }

        builder.setSingleChoiceItems(new CustomColorSingleChoiceAdapter(getContext(), names), defaultIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops the previous preview, plays the new choice unless it is silent,
                        // and updates mValue without persisting it.
                        if (ringtone != null) {
                            ringtone.stop();
                        }
                        Uri soundUri = soundUris[which];
                        if (soundUri != null) {
                            if (soundUri.toString().length() > 0) {
                                ringtone = RingtoneManager.getRingtone(mContext, soundUri);
                                ringtone.play();
                            }
                            mValue = soundUri.toString();
                        } else {
                            mValue = null;
                        }
                    }
                });

        builder.setPositiveButton(R.string.positive, this);
        builder.setNegativeButton(R.string.cancel, this);
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (ringtone != null) {
            ringtone.stop();
        }

        // Persists only on a positive close that the change listener accepts; otherwise the
        // persisted value is reloaded, which throws away the selection made in the dialog.
        if (positiveResult && callChangeListener(mValue)) {
            persistString(mValue);
            notifyChanged();
        } else {
            onSetInitialValue(true, null);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // With nothing persisted, the value falls back to an empty string, which means silent.
            mValue = getPersistedString("");
        } else {
            if (mCustomRingtones != null) {
                if (defaultValue != null && defaultValue.toString().length() > 0) {
                    // With bundled sounds and a non-empty XML default, the alarm level picks the
                    // start value: 3 gives the raw "high" sound, 2 the raw "medium" sound, 1 the
                    // default notification URI, and any other level the XML default.
                    if (mAlarmLevel == 3) {
                        mValue = StringFromRaw("high");
                    } else if (mAlarmLevel == 2) {
                        mValue = StringFromRaw("medium");
                    } else if (mAlarmLevel == 1) {
                        mValue = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
                    } else {
                        mValue = (String) defaultValue;
                    }
                } else {
                    mValue = (String) defaultValue;
                }
            } else {
                mValue = (String) defaultValue;
            }
            // The computed start value is written back at once so later reads find it.
            persistString(mValue);
        }
    }

}
