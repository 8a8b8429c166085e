/*
 * Checks the two ways error data reaches the server. In the first, a crash handed to the exception
 * reporter is uploaded as a createErrorMessage report. In the second, a log file picked in the
 * settings dialog is uploaded by the error log service as an uploadErrorLogs report. Both are
 * matched by plain text search over the reports the stub server captured.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.misc.UnhandledExceptionReporter;
import eu.valtavik.sapporo.service.ErrorLogService;
import eu.valtavik.sapporo.ui.activity.SettingsActivity;
import eu.valtavik.sapporo.ui.activity.WelcomeActivity;
import eu.valtavik.stub.server.StubServer;

/** A crash is reported on the next start (createErrorMessage); a log picked in the settings is uploaded (uploadErrorLogs). */
@RunWith(RobolectricTestRunner.class)
public class ErrorLogTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Returns true when any captured report contains the exact action field text and the given
     * text anywhere; it is a substring test, so spacing in the JSON must match.
     */
    private boolean reported(String action, String text) {
        return server.errorReports().stream().anyMatch(r -> r.contains("\"action\":\"" + action + "\"") && r.contains(text));
    }

    /**
     * Returns the first RecyclerView under the view in depth-first order; the loop condition ends
     * at once for views that are not groups, and null means that none was found.
     */
    private static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = recycler(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void crashIsReportedOnNextStartAndPickedLogIsUploaded() {
        ChatTest.loggedIn(server, "anna", "anna-pass-1");
        Host.click(Host.waitFor(WelcomeActivity.class), R.id.skipButton);

        // Running the crash path and then the upload reproduces what the next start does without
        // restarting the app.
        UnhandledExceptionReporter.getInstance().handleException(Host.app(), new IllegalStateException("Radio link lost"));
        UnhandledExceptionReporter.getInstance().uploadExceptions(Host.app());
        Host.waitUntil("the crash report", () -> reported("createErrorMessage", "Radio link lost"));

        shadowOf(Host.next()).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Host.waitFor(SettingsActivity.class);
        // The settings fragment is looked up by its tag "settings".
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("settings");
        // The click goes through the preference list so that the preference's own click handling
        // runs, as it would on a tap.
        Host.clickItem((ListView) fragment.getView().findViewById(android.R.id.list),
                fragment.findPreference(settings.getString(R.string.preferences_send_dump_key)));
        AlertDialog dialog = (AlertDialog) Host.dialog();
        RecyclerView files = recycler(dialog.getWindow().getDecorView());
        // The dialog's list is measured and laid out by hand at 800 wide and at most 1600 high;
        // without a layout it has no child views, and getChildAt(0) would be null.
        files.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        files.layout(0, 0, 800, 1600);
        files.getChildAt(0).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Runs the service that the confirmation started, which performs the upload.
        Host.runStartedService(ErrorLogService.class);
        Host.waitUntil("the uploaded log", () -> reported("uploadErrorLogs", "CRASH LOGS STARTS FROM HERE"));
        // The uploaded log also holds the earlier crash message, which shows that the crash
        // recorded by handleException is written into the log that is picked.
        assertTrue(reported("uploadErrorLogs", "Radio link lost"));
    }
}
