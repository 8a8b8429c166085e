/*
 * Records exceptions on disk and later uploads them, through a lazily created singleton.
 * handleException appends the time, the message and the stack trace to two files in private app
 * directories: a per-day crash log and a temporary log. uploadExceptions reads the temporary log
 * and, when the REST client is authenticated, sends its text on an IO scheduler. The temporary log
 * is deleted only after a successful response, so after a failed upload its text stays for a later
 * call. Nothing here deletes the daily crash log.
 */
package eu.valtavik.sapporo.misc;

import android.content.Context;

import eu.valtavik.sapporo.data.model.RequestModels.CreateErrorMessageRequest;
import eu.valtavik.sapporo.rest.RetrofitClient;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class UnhandledExceptionReporter {
    private static final String REPORTER_TEMP_LOGS_DIR = "reporter_temp_logs";
    /**
     * The leading slash is needed because this is joined to a directory path by string
     * concatenation, not through File(parent, child).
     */
    private static final String LOG_FILE_NAME = "/log.txt";
    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile UnhandledExceptionReporter sInstance;
    private boolean dontStopMeNow = false;

    private UnhandledExceptionReporter() {
        // Once sInstance is set, any further construction fails.
        if (sInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static UnhandledExceptionReporter getInstance() {
        //Double check locking pattern
        if (sInstance == null) { //Check for the first time

            synchronized (UnhandledExceptionReporter.class) {   //Check for the second time.
                //if there is no instance available... create new one
                if (sInstance == null) {
                    sInstance = new UnhandledExceptionReporter();
                }
            }
        }

        return sInstance;
    }

    private File getLogFile(final Context context) {
        // getDir creates the directory if it does not exist yet.
        final File tempLogsDir = context.getDir(UnhandledExceptionReporter.REPORTER_TEMP_LOGS_DIR, Context.MODE_PRIVATE);

        if (tempLogsDir != null) {
            return new File(tempLogsDir.getAbsolutePath() + UnhandledExceptionReporter.LOG_FILE_NAME);
        } else {
            return new File(context.getDir(UnhandledExceptionReporter.REPORTER_TEMP_LOGS_DIR,
                    Context.MODE_PRIVATE).getAbsolutePath() + UnhandledExceptionReporter.LOG_FILE_NAME);
        }
    }

    private File getPermamentCrashLogFile(final Context context) {
        // One file per calendar day, named in the form MM-dd-yyyy_crash_logs.log, so all crashes
        // on the same day are appended to one file.
        final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy", Locale.getDefault());
        final String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
        final File dir = context.getDir("crash_logs", Context.MODE_PRIVATE);

        return new File(dir, currentDateandTime + "_crash_logs.log");
    }

    public void handleException(final Context context, final Throwable ex) {
        final File log = getLogFile(context);
        final File logPermament = getPermamentCrashLogFile(context);

        // A failed create is only printed; writing to the file is still attempted below.
        if (!log.exists()) {
            try {
                log.createNewFile();
            } catch (final IOException e1) {
                e1.printStackTrace();
            }
        }

        if (!logPermament.exists()) {
            try {
                logPermament.createNewFile();
            } catch (final IOException e1) {
                e1.printStackTrace();
            }
        }

        // Each file has its own try block, so a failure writing the daily log does not skip the
        // temporary log.
        for (final File logm : new File[]{logPermament, log}) {
            FileWriter fw = null;
            BufferedWriter out = null;
            PrintWriter pw = null;

            try {
                // Append mode keeps earlier entries until an upload deletes the temporary log.
                fw = new FileWriter(logm, true);
                out = new BufferedWriter(fw);
                out.append(new Date().toString());
                out.newLine();
                // A null message is written as the text "null" by Writer.append.
                out.append(ex.getMessage());
                out.newLine();
                pw = new PrintWriter(out);
                ex.printStackTrace(pw);
                out.newLine();
                // Flushing from the outermost writer inward pushes the buffered text down to the
                // file.
                pw.flush();
                out.flush();
                fw.flush();
                Timber.i("Writing error success!");
            } catch (final IOException e) {
                e.printStackTrace();
            } finally {

                // Closing pw also closes out and fw, and the later close calls on streams that are
                // already closed have no effect.
                if (pw != null) {
                    pw.close();
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void uploadExceptions(final Context context) {
        this.dontStopMeNow = true;
        final File log = getLogFile(context);
        // Existence alone signals pending entries, because a successful upload deletes this file.
        final boolean hasAnyErrorsLogged = log.exists();
        final RetrofitClient client = RetrofitClient.getInstance(context);

        //if we don't have any logs created, don't try to upload
        if (client.isAuthenticated() && hasAnyErrorsLogged) {
            //send error logs
            FileReader fr = null;
            BufferedReader br = null;
            StringBuilder sb = null;

            try {
                fr = new FileReader(log);
                br = new BufferedReader(fr);

                sb = new StringBuilder();
                String line = "";

                // readLine strips line endings, and each line is given back a single \n.
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }

                if (fr != null) {
                    try {
                        fr.close();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // sb stays null only when opening the reader failed, so nothing is sent then. If
            // reading fails part way, the partial text is still sent.
            if (sb != null) {
                // subscribeOn runs the request off the calling thread. On success the temporary
                // log is deleted; on error the stack trace is printed and the log is kept.
                client.getApi().createErrorMessage(new CreateErrorMessageRequest(context, sb.toString()))
                        .subscribeOn(Schedulers.io())
                        .subscribe(response -> {
                            Timber.i("crash sent succesfully");
                            //clear saved logs
                            log.delete();
                        }, Throwable::printStackTrace);
            }
        }
    }
}
