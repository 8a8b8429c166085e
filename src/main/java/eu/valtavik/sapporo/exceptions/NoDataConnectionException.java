/*
 * Plain checked exception whose message is a string resource read via the Context.
 */
package eu.valtavik.sapporo.exceptions;

import android.content.Context;

import eu.valtavik.sapporo.R;

public class NoDataConnectionException extends Exception {

    public NoDataConnectionException(final Context c) {
        super(c.getString(R.string.send_template_sms_dialog_title));
    }
}
