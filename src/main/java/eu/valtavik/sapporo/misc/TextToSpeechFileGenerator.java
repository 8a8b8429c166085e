/*
 * Turns a given text into an audio file in the app cache with the platform TextToSpeech engine and
 * reports the result through Callback. The constructor starts engine setup, and the engine later
 * calls onInit. onInit picks a language, sets the speech rate, registers a progress listener and
 * starts synthesis. Progress events are posted to the main looper, so onDone and onError from the
 * listener run on the main thread. The output File is created on first use and kept in a field, so
 * onDone gets the same File that synthesis wrote to.
 */
package eu.valtavik.sapporo.misc;

import android.content.Context;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.util.Locale;
import java.util.Set;

import timber.log.Timber;

/**
 * An instance of this class does the following:
 * <li>
 * init the tts
 * <li>
 * set language
 * <li>
 * set speed
 * <li>
 * start the synthesization with callback for done/error cases
 *
 */
public class TextToSpeechFileGenerator implements TextToSpeech.OnInitListener {
    private final Context context;
    private final Callback callback;
    private final String text;
    private TextToSpeech textToSpeech;
    private File file;
    /**
     * Set when no usable language was found; onInit checks it to stop before synthesis, because
     * onError has already been sent.
     */
    private boolean languageFailed;

    public TextToSpeechFileGenerator(final Context userContext, final Callback userCallback,
                                     final String textToSynthesize) {
        context = userContext;
        callback = userCallback;
        text = textToSynthesize;
        // Created last so that callback and text are already assigned when the engine calls onInit
        // on this listener.
        textToSpeech = new TextToSpeech(userContext, this);
    }

    /**
     * must not forget to release when not needed anymore
     */
    public void release() {
        // The null check lets release be called more than once; clearing file means any later
        // getFile call builds a new file.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            Timber.i("TextToSpeech shutdown");
            textToSpeech = null;
        }
        file = null;
    }

    @Override
    public void onInit(final int status) {
        // Setup failures call onError directly on the thread that runs onInit, not through the
        // main-looper Handler.
        if (status != TextToSpeech.SUCCESS) {
            Timber.e("textToSpeech init failed with code %d", status);
            callback.onError();
        } else if (textToSpeech == null) {
            Timber.e("textToSpeech was null, failed to initialize!");
            callback.onError();
        } else {
            setLanguage();
            if (languageFailed) {
                return;
            }
            // 1.0 is the normal rate, so 0.5 speaks at half speed.
            textToSpeech.setSpeechRate(0.5f);
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(final String utteranceId) {
                    Timber.i("Synthesize started");
                }

                @Override
                public void onDone(final String utteranceId) {
                    Timber.i("Synthesize done");
                    // getFile returns the cached file that synthesize passed to the engine, unless
                    // release has cleared it in the meantime.
                    new Handler(context.getMainLooper()).post(() -> callback.onDone(getFile()));
                }

                @Override
                public void onError(final String utteranceId) {
                    Timber.i("Synthesize error");
                    new Handler(context.getMainLooper()).post(callback::onError);
                }
            });
            // The listener is registered before synthesis starts, so progress events for this
            // utterance reach it.
            synthesize(text);
        }
    }

    private void setLanguage() {
        final Locale locale = Locale.getDefault();

        final int langStatus = textToSpeech.setLanguage(locale);

        // Language fallback order: the device default locale, then English, then the first
        // available locale.
        if (checkIfLanguageIsNotFoundOrSupported(langStatus)) {
            Timber.w("Failed setting locale to %s with status %d", locale.toString(), langStatus);
            tryToSetOtherAppropriateLanguage();
        }
    }

    private void tryToSetOtherAppropriateLanguage() {
        final Set<Locale> availableLocales = textToSpeech.getAvailableLanguages();

        // A null or empty set means there is no fallback, so the whole run ends with an error.
        if (availableLocales == null || availableLocales.isEmpty()) {
            Timber.e("No available locales!");
            languageFailed = true;
            callback.onError();
            return;
        }

        final int engStatus = textToSpeech.setLanguage(Locale.ENGLISH);

        if (checkIfLanguageIsNotFoundOrSupported(engStatus)) {
            //can't set to english, try to set to some other available
            final Locale locale = availableLocales.toArray(new Locale[]{})[0];

            final int langStatus = textToSpeech.setLanguage(locale);

            if (checkIfLanguageIsNotFoundOrSupported(langStatus)) {
                Timber.e("Failed setting locale to %s with status %d", Locale.ENGLISH.toString(), langStatus);
                languageFailed = true;
                callback.onError();
            }
        }
    }

    private void synthesize(final String text) {
        // This only queues the work, so ERROR here means queueing failed; later failures arrive
        // through the listener's onError.
        final int synthStatus = textToSpeech.synthesizeToFile(text, null, getFile(), getId());

        if (synthStatus == TextToSpeech.ERROR) {
            Timber.e("synthStatus is BAD: %d", synthStatus);
            callback.onError();
        }
    }

    /**
     * On the first call the name comes from the current millisecond timestamp, e.g. 1234_title in
     * the cache dir, and any stale file with that name is removed.
     */
    private File getFile() {
        if (file != null) {
            return file;
        }

        file = new File(context.getCacheDir(), getId());

        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }

        return file;
    }

    private String getId() {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.ENGLISH, "%d_title", System.currentTimeMillis());
    }

    private boolean checkIfLanguageIsNotFoundOrSupported(final int langStatus) {
        // Any other status, such as an available language or variant, counts as usable.
        return langStatus == TextToSpeech.LANG_MISSING_DATA || langStatus == TextToSpeech.LANG_NOT_SUPPORTED;
    }

    public interface Callback {

        void onDone(File file);

        void onError();
    }
}
