/*
 * Adapts the app's Logger interface to Timber. Each level maps one to one onto Timber's matching
 * call (verbose to v, debug to d, info to i, warning to w, error to e), and the throwable, format
 * string and arguments are passed through unchanged.
 */
package eu.valtavik.sapporo.misc;

import eu.valtavik.sapporo.interfaces.Logger;

import timber.log.Timber;

public class TimberLogger implements Logger {

    @Override
    public void verbose(final Throwable throwable, final String message, final Object... formatArgs) {
        Timber.v(throwable, message, formatArgs);
    }

    @Override
    public void debug(final Throwable throwable, final String message, final Object... formatArgs) {
        Timber.d(throwable, message, formatArgs);
    }

    @Override
    public void info(final Throwable throwable, final String message, final Object... formatArgs) {
        Timber.i(throwable, message, formatArgs);
    }

    @Override
    public void warning(final Throwable throwable, final String message, final Object... formatArgs) {
        Timber.w(throwable, message, formatArgs);
    }

    @Override
    public void error(final Throwable throwable, final String message, final Object... formatArgs) {
        Timber.e(throwable, message, formatArgs);
    }
}
