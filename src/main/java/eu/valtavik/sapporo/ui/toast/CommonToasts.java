/*
 * Shows the shared long toast telling the user that a report can no longer be edited.
 */
package eu.valtavik.sapporo.ui.toast;

import android.content.Context;
import android.widget.Toast;

import eu.valtavik.sapporo.R;

public class CommonToasts {

    public static void showReportNotEditableToast(final Context context) {
        Toast.makeText(context, context.getString(R.string.mdo_report_not_editable), Toast.LENGTH_LONG).show();
    }
}
