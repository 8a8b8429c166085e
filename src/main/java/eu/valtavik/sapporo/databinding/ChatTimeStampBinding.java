/*
 * Binds the chat_time_stamp layout, a LinearLayout root holding the single required TextView
 * dateStamp. The inflate overloads funnel into bind, which looks up that one ID and throws
 * NullPointerException with its resource name if it is absent.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class ChatTimeStampBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the incoming root to it; getRoot returns it with that
   * type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dateStamp;

  private ChatTimeStampBinding(@NonNull LinearLayout rootView, @NonNull TextView dateStamp) {
    this.rootView = rootView;
    this.dateStamp = dateStamp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatTimeStampBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_* attributes are not applied as LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatTimeStampBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the stamp root itself, which bind needs, while
    // parent still shapes its LayoutParams.
    View root = inflater.inflate(R.layout.chat_time_stamp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatTimeStampBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      id = R.id.dateStamp;
      TextView dateStamp = ViewBindings.findChildViewById(rootView, id);
      if (dateStamp == null) {
        break missingId;
      }

      return new ChatTimeStampBinding((LinearLayout) rootView, dateStamp);
    }
    // With only one ID checked, any failure here always names dateStamp.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
