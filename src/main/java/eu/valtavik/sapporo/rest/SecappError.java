/*
 * Checked exception built from a server ResponseModel, whose message is the server's error text,
 * or "unknown" when there is none. getLocalizedMessage swaps in a localized resource string for
 * three known error codes and otherwise falls back to that message. The Context is kept only to
 * resolve those strings.
 */
package eu.valtavik.sapporo.rest;

import android.content.Context;
import android.text.TextUtils;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;

public class SecappError extends Exception {
    private final Context context;
    private final String errorCode;

    public SecappError(Context context, ResponseModel responseModel) {
        super(responseModel.getError() == null ? "unknown" : responseModel.getError());
        this.context = context;

        // TextUtils.isEmpty covers both null and "", so a missing code also becomes "unknown".
        // This keeps the switch below from receiving null, since switching on a null String throws
        // NullPointerException.
        if (TextUtils.isEmpty(responseModel.getError_code()))
            this.errorCode = "unknown";
        else
            this.errorCode = responseModel.getError_code();
    }

    @Override
    public String getLocalizedMessage() {
        switch (errorCode) {
            case "invalidcredentials":
                return context.getString(R.string.error_sign_in_failed);
            case "no_main_company":
                return context.getString(R.string.no_main_company_set_user_error);
            case "multiplecredentials":
                return context.getString(R.string.multiple_credentials_user_error);
        }
        return super.getLocalizedMessage();
    }

    public String getErrorCode() {
        return errorCode;
    }
}
