/*
 * Gathers the app's own log files, crash logs and a logcat dump into one text and uploads it to
 * the server from a started service. showSelector lists the files in the custom_logs directory,
 * newest first by the date in their names, and passes the chosen one to sendLogFile. sendLogFile
 * starts this service with that file as an extra. onStartCommand builds the text with readLogs off
 * the main thread, joining the chosen file (or every custom log when none is given), all crash
 * logs and logcat output under section headers, then hands non-empty text to uploadLogs.
 */
package eu.valtavik.sapporo.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.RequestModels.UploadLogsTextRequest;
import eu.valtavik.sapporo.misc.utils.ColorUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.rest.RetrofitClient;
import eu.valtavik.sapporo.ui.views.ThemeColorDialogBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class ErrorLogService extends Service {
    /**
     * Key under which sendLogFile stores the File and onStartCommand reads it back, so both sides
     * must use this constant.
     */
    private static final String EXTRA_LOG_FILE = "log_file";
    /**
     * Name sent with the upload request; each start replaces it when the intent carries an
     * "error_log_name" string, and otherwise it keeps the last value set on this service instance.
     */
    private String errorLogName = "error_log";

    /**
     * getDir with mode 0 (private) creates the directory if it is missing. listFiles returns null
     * when the directory can't be listed, so an empty array is returned instead and callers can
     * loop without a null check.
     */
    public static File[] getLogFiles(Context context) {
        File[] files = context.getDir("custom_logs", 0).listFiles();
        if (files == null) return new File[0];
        sortLogFiles(files);
        return files;
    }

    // Orders log files by the date in their names, newest first
    private static void sortLogFiles(File[] files) {
        // The pattern matches names made of day-month-year followed by a literal ".log"; any name
        // of another shape throws ParseException and is skipped.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy'.log'", Locale.ENGLISH);
        int length = files.length;
        // Selection-style pass: for each slot i, a later file with a newer date is swapped into i
        // and date1 takes that date, so after the inner loop slot i holds the newest parsable date
        // from i onward. A name that fails to parse at i leaves that slot as it is, and one that
        // fails at j is not moved during that pass.
        for (int i = 0; i < length - 1; i++) {
            Date date1 = null;
            try {
                date1 = format.parse(files[i].getName());
            } catch (ParseException e) {
                Timber.w(e, "Error parsing date, skipping ...");
                continue;
            }
            for (int j = i+1; j < length; j++) {
                Date date2;
                try {
                    date2 = format.parse(files[j].getName());
                } catch (ParseException e) {
                    Timber.w(e, "Error parsing date, skipping ...");
                    continue;
                }
                if (date1 != null) {
                    if (date1.compareTo(date2) < 0) {
                        File tmp = files[j];
                        files[j] = files[i];
                        files[i] = tmp;
                        date1 = date2;
                    }
                }
            }
        }
    }

    public static void showSelector(Context context) {
        File[] files = ErrorLogService.getLogFiles(context);
        RecyclerView list = new RecyclerView(context);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // One-element array so the row click lambda and the OK button lambda can share and change
        // the selection, which a captured local variable could not be.
        File[] selected = new File[1];

        // OK sends whatever file is in selected[0] when it is pressed; it only becomes enabled
        // after a row click has stored a file there.
        AlertDialog dialog = new ThemeColorDialogBuilder(context)
                .setView(list)

                .setTitle(R.string.select_log_file_title)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog1, which) -> ErrorLogService.sendLogFile(context, selected[0]))
                .create();

        // Converts 16dp to pixels; for example a density of 2.0 gives 32 px. Used for the list's
        // top padding and for every row's padding.
        int dpiPadding = (int) (context.getResources().getDisplayMetrics().density * 16f);
        list.setPadding(0, dpiPadding, 0, 0);

        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<LogFileViewHolder>() {
            @NonNull
            @Override
            public LogFileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Rows are plain TextViews built in code, and the shared layoutParams make each
                // one fill the list's width.
                TextView textView = new TextView(context);
                textView.setLayoutParams(layoutParams);
                textView.setPadding(dpiPadding, dpiPadding, dpiPadding, dpiPadding);

                return new LogFileViewHolder(textView);
            }

            @Override
            public void onBindViewHolder(@NonNull LogFileViewHolder holder, int position) {
                File file = files[position];
                holder.textView.setText(file.getName());

                // A click enables OK, stores the file and rebinds every row, so the old highlight
                // is cleared and the new one drawn.
                holder.itemView.setOnClickListener(v -> {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    selected[0] = file;
                    notifyDataSetChanged();
                });

                // Both branches set background and text color because row views are recycled and
                // would otherwise keep another row's highlight. The selected row gets the theme
                // background blended with white and a text color picked to contrast with it.
                if (selected[0] != null && selected[0] == file) {
                    int bgColor = ColorUtils.getBlendedColor(
                            ThemeUtils.getThemeBackgroundColor(context), Color.WHITE);
                    holder.itemView.setBackgroundColor(bgColor);
                    holder.textView.setTextColor(ColorUtils.getContrastingColorForBackground(bgColor));
                } else {
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                    holder.textView.setTextColor(ContextCompat.getColor(context, R.color.mid_gray));
                }
            }

            @Override
            public int getItemCount() {
                return files.length;
            }
        });

        // getButton only returns the button once the dialog is shown, so OK is disabled after
        // show(); until a row is picked it can't be pressed.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    private static class LogFileViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public LogFileViewHolder(TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }

    /**
     * Passing no file makes the first section hold every custom log.
     */
    public static String readLogs(Context context) {
        return readLogs(context, null);
    }

    public static String readLogs(Context context, File file) {
        StringBuilder  logStringBuilder = new StringBuilder ();
        // Sorts oldest-modified first, so each section reads in chronological order, unlike
        // getLogFiles, which orders by the date in the name.
        Comparator<File> fileComparator = (File o1, File o2) -> Long.compare(o1.lastModified(), o2.lastModified());
        File[] timberLogs = context.getDir("custom_logs", 0).listFiles();
        Arrays.sort(timberLogs, fileComparator);
        File[] crashLogs = context.getDir("crash_logs", 0).listFiles();
        Arrays.sort(crashLogs, fileComparator);

        logStringBuilder.append("\n").append("------ TIMBER LOGS STARTS FROM HERE ----").append("\n");
        // A given file replaces all custom logs in the first section; crash logs and logcat output
        // are still added.
        if (file != null) {
            readLinesToStringBuilder(logStringBuilder, file);
        } else for (File log : timberLogs) {
            readLinesToStringBuilder(logStringBuilder, log);
        }

        logStringBuilder.append('\n');
        logStringBuilder.append("------ CRASH LOGS STARTS FROM HERE ----");
        logStringBuilder.append('\n');

        for (File crashLog : crashLogs) {
            readLinesToStringBuilder(logStringBuilder, crashLog);
        }

        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;
        try {
            /*logcat -d dumps the current log buffer and exits*/
            Process process = Runtime.getRuntime().exec("logcat -d");

            // The process's standard output carries the logcat dump. An IOException from exec or
            // from reading is logged, and the text gathered up to that point is still returned.
            reader = new InputStreamReader(process.getInputStream());
            bufferedReader = new BufferedReader(reader);

            logStringBuilder.append('\n');
            logStringBuilder.append("------ ANDROID SYSTEM LOGS STARTS FROM HERE ----");
            logStringBuilder.append('\n');

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                logStringBuilder.append(line).append( "\n");
            }

        } catch (IOException e) {
            Timber.e(e, "error fetching log");
        } finally {
            try {
                if (bufferedReader != null) bufferedReader.close();
                if (reader != null) reader.close();
            } catch (IOException e) {
                Timber.e(e, "error fetching log");
            }
        }

        return TextUtils.isEmpty(logStringBuilder) ? "" : logStringBuilder.toString();
    }

    /**
     * File is Serializable, so it can travel as an intent extra; a null file leads the service to
     * upload all custom logs.
     */
    public static void sendLogFile(Context context, File file){
        Intent intent = new Intent(context, ErrorLogService.class);
        intent.putExtra(EXTRA_LOG_FILE, file);
        context.startService(intent);
    }

    /**
     * Appends each line plus a newline; a file that can't be read is logged and skipped, and text
     * already appended stays.
     */
    private static void readLinesToStringBuilder(StringBuilder logStringBuilder, File log) {
        try(FileReader fileReader = new FileReader(log);
            BufferedReader bufferedReader = new BufferedReader(fileReader)) {

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                logStringBuilder.append(line).append('\n');
            }

        } catch (IOException e) {
            Timber.e(e, "error reading log we have wrote");
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: returning null means clients can't bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("Starting log fetch");
        String customErrorLogName = intent.getStringExtra("error_log_name");
        if (customErrorLogName != null) this.errorLogName = customErrorLogName;

        Serializable logFile = intent.getSerializableExtra(EXTRA_LOG_FILE);
        File logFileObject = null;
        if (logFile instanceof File) {
            logFileObject = (File) logFile;
            Timber.d("Single log file found!");
        }

        // onStartCommand runs on the main thread, so the files and the logcat dump are read on the
        // io scheduler and the upload starts back on the main thread.
        final File file = logFileObject;
        Single.fromCallable(() -> readLogs(this, file))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(logs -> {
                    // Empty text is not uploaded.
                    if (!TextUtils.isEmpty(logs)) {
                        uploadLogs(logs);
                    }
                });

        // START_NOT_STICKY: if the process is killed, the system does not restart the service, so
        // an interrupted upload is not retried.
        return START_NOT_STICKY;
    }

    private void uploadLogs(String logs) {
        RetrofitClient retrofitClient = RetrofitClient.getInstance(this);
        UploadLogsTextRequest uploadLogsTextRequest =
                new UploadLogsTextRequest(this, errorLogName, logs);

        // Handler() uses the current thread's looper. Called on the main thread (see
        // onStartCommand), that is the main looper.
        new Handler().post(() -> Toast.makeText(this, getString(R.string.action_logs_sending), Toast.LENGTH_SHORT).show());
        // The upload runs on the io scheduler with no observeOn, so the success callback runs off
        // the main thread and its toast is posted to the main looper. A failure is only logged,
        // with no toast.
        retrofitClient.getApi().uploadErrorLogsText(uploadLogsTextRequest)
                .subscribeOn(Schedulers.io())
                .subscribe(apiVoid ->  {
                    Timber.i("Log upload done");
                    (new Handler(getMainLooper())).post(() ->
                            Toast.makeText(ErrorLogService.this, ErrorLogService.this.getString(R.string.action_logs_sent), Toast.LENGTH_SHORT).show());
                }, e -> {
                    Timber.e(e, "Error sending logs");
                });
    }
}
