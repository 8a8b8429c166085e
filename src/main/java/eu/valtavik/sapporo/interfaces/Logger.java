package eu.valtavik.sapporo.interfaces;

/**
 * Simple logging interface.
 */
public interface Logger {

    /**
     * Implementations must accept a null Throwable and a null format, since the default overloads
     * pass both.
     */
    void verbose(Throwable t, String format, Object... params);

    /**
     * logs verbose Throwable without message
     */
    default void verbose(Throwable t) {
        // Calls the three-argument method with format null and an empty params array.
        verbose(t, null);
    }

    /**
     * logs verbose message without Throwable
     */
    default void verbose(String format, Object... params) {
        // Passes null as the Throwable; the other levels use the same pair of defaults.
        verbose(null, format, params);
    }

    void debug(Throwable t, String format, Object... params);

    /**
     * logs debug Throwable without message
     */
    default void debug(Throwable t) {
        debug(t, null);
    }

    /**
     * logs debug message without Throwable
     */
    default void debug(String format, Object... params) {
        debug(null, format, params);
    }

    void info(Throwable t, String format, Object... params);

    /**
     * logs info Throwable without message
     */
    default void info(Throwable t) {
        info(t, null);
    }

    /**
     * logs info message without Throwable
     */
    default void info(String format, Object... params) {
        info(null, format, params);
    }

    void warning(Throwable t, String format, Object... params);

    /**
     * logs warning Throwable without message
     */
    default void warning(Throwable t) {
        warning(t, null);
    }

    /**
     * logs warning message without Throwable
     */
    default void warning(String format, Object... params) {
        warning(null, format, params);
    }

    void error(Throwable t, String format, Object... params);

    /**
     * logs error Throwable without message
     */
    default void error(Throwable t) {
        error(t, null);
    }

    /**
     * logs error message without Throwable
     */
    default void error(String format, Object... params) {
        error(null, format, params);
    }

    /**
     * Returns a new Logger that discards every message, for callers that want no output.
     */
    static Logger blackhole() {
        return new Logger() {
            @Override
            public void verbose(Throwable t, String format, Object... params) {
                // Black hole ;)
            }

            @Override
            public void debug(Throwable t, String format, Object... params) {
                // Black hole ;)
            }

            @Override
            public void info(Throwable t, String format, Object... params) {
                // Black hole ;)
            }

            @Override
            public void warning(Throwable t, String format, Object... params) {
                // Black hole ;)
            }

            @Override
            public void error(Throwable t, String format, Object... params) {
                // Black hole ;)
            }
        };
    }

}
