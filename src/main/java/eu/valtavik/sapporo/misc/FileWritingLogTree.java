/*
 * Extends Timber's DebugTree and overrides log, so each message goes to a per-day file in the
 * app's private custom_logs directory instead of DebugTree's own output. Each call opens the file
 * in append mode, writes one timestamped tag:message line and closes it. The priority and
 * Throwable arguments are not written.
 */
package eu.valtavik.sapporo.misc;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import timber.log.Timber;

public class FileWritingLogTree extends Timber.DebugTree {

    private final Context appContext;

    public FileWritingLogTree(final Context appContext) {
        this.appContext = appContext;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // A null tag would print as null through String.format, so it is replaced with a fixed
        // marker.
        if (tag == null) { tag = "[empty_tag]"; }
        String logString = String.format("%s:%s", tag, message);
        appendLog(logString);
    }

    private void appendLog(String text) {

        File logFileDir = appContext.getDir(Constants.CUSTOM_LOG_FOLDER, Context.MODE_PRIVATE);

        // The day-month-year pattern gives one file per calendar day, named in dd-MM-yyyy form
        // with a .log suffix.
        String filename = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime());

        File logFile = new File(logFileDir, filename + ".log");

        // createNewFile returns false if the file appeared in the meantime, and an IOException
        // leaves exists false too; in either case the line is dropped.
        boolean exists = logFile.exists();
        if (!exists) {
            try {
                exists = logFile.createNewFile();
            } catch (IOException e) {
                printStackTraceToSystemLog(e);
            }
        }

        // Only write when the log file exists or could be created
        if (!exists) {
            return;
        }

        // Has no year, since the file name carries the full date, and the trailing space separates
        // the time from the text.
        String time = new SimpleDateFormat("dd-MM HH:mm:ss ", Locale.getDefault()).format(Calendar.getInstance().getTime());

        try {

            // The true flag appends. Try-with-resources closes the BufferedWriter before the
            // FileWriter, which flushes the line to the file.
            try (FileWriter f = new FileWriter(logFile, true); BufferedWriter b = new BufferedWriter(f)) {
                b.append(time);
                b.append(text);
                b.newLine();
            }
        } catch (IOException e) {
            printStackTraceToSystemLog(e);
        }
    }

    public Context getmAppContext() {
        return appContext;
    }

    private void printStackTraceToSystemLog(Throwable e) {
    }

}
