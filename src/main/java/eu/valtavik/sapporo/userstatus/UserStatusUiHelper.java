/*
 * Binds one UserStatus to a text view and an icon view using the given Context. The text is the
 * localized label from getLabel, and the icon is the status drawable, tinted with the status color
 * when that parses.
 */
package eu.valtavik.sapporo.userstatus;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import timber.log.Timber;

/**
 * Helper class encapsulating setting the representation of the user status to the views.
 *
 */
public class UserStatusUiHelper {

    final Context context;
    final UserStatus userStatus;

    public UserStatusUiHelper(Context context, UserStatus userStatus) {
        this.context = context;
        this.userStatus = userStatus;
    }

    public void setStatusToIcon(ImageView imageView) {
        // The image is always set; the tint is applied only for a non-empty color that
        // Color.parseColor accepts, and an invalid string is logged and leaves the icon untinted.
        imageView.setImageResource(userStatus.getIconResource(context));
        String colorHex = userStatus.getColor();
        if (colorHex == null || colorHex.isEmpty()) {
            return;
        }
        try {
            imageView.setColorFilter(Color.parseColor(userStatus.getColor()));
        } catch (IllegalArgumentException ex) {
            Timber.w(ex, "Invalid color string: %s", colorHex);
        }
    }

    public void setStatusText(TextView textView) {
        textView.setText(userStatus.getLabel(context));
    }

    public void setStatus(TextView textView, ImageView imageView) {
        // Text is set before the icon; both use the same status and context.
        setStatusText(textView);
        setStatusToIcon(imageView);
    }

}
