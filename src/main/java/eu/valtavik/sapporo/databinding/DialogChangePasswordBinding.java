/*
 * Gives callers typed access to the change-password dialog's views: two password EditTexts, their
 * labels, a message TextView and two Barriers. Both inflate overloads build the tree from
 * R.layout.dialog_change_password and pass it to bind. bind resolves every child once and returns
 * a binding only when all seven are present; otherwise it throws. Callers can also use bind on a
 * tree inflated elsewhere, as long as the tree's root is a LinearLayout.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class DialogChangePasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Barrier barrier1;

  @NonNull
  public final Barrier barrier2;

  @NonNull
  public final TextView message;

  @NonNull
  public final EditText password1;

  @NonNull
  public final TextView password1label;

  @NonNull
  public final EditText password2;

  @NonNull
  public final TextView password2label;

  /**
   * The constructor is private, so instances come only from bind, and every argument has already
   * been checked for null there.
   */
  private DialogChangePasswordBinding(@NonNull LinearLayout rootView,
      @NonNull Barrier barrier1, @NonNull Barrier barrier2, @NonNull TextView message,
      @NonNull EditText password1, @NonNull TextView password1label,
      @NonNull EditText password2, @NonNull TextView password2label) {
    this.rootView = rootView;
    this.barrier1 = barrier1;
    this.barrier2 = barrier2;
    this.message = message;
    this.password1 = password1;
    this.password1label = password1label;
    this.password2 = password2;
    this.password2label = password2label;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChangePasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the view is not attached and no container supplies layout parameters
    // for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChangePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToRoot false and added by hand afterwards. With
    // attachToRoot true, inflate would return the parent rather than the layout root, and bind
    // would then search the wrong view. When attachToParent is true, parent must be non-null, or
    // addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_change_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChangePasswordBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below when a required view is missing.
    int id;
    // id always holds the id of the lookup tried last, so leaving the block by break tells the
    // code below which view failed. For example, if barrier1 and barrier2 are found but message is
    // null, id is R.id.message and the later lookups never run.
    missingId: {
      id = R.id.barrier1;
      Barrier barrier1 = ViewBindings.findChildViewById(rootView, id);
      if (barrier1 == null) {
        break missingId;
      }

      id = R.id.barrier2;
      Barrier barrier2 = ViewBindings.findChildViewById(rootView, id);
      if (barrier2 == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.password1;
      EditText password1 = ViewBindings.findChildViewById(rootView, id);
      if (password1 == null) {
        break missingId;
      }

      id = R.id.password1label;
      TextView password1label = ViewBindings.findChildViewById(rootView, id);
      if (password1label == null) {
        break missingId;
      }

      id = R.id.password2;
      EditText password2 = ViewBindings.findChildViewById(rootView, id);
      if (password2 == null) {
        break missingId;
      }

      id = R.id.password2label;
      TextView password2label = ViewBindings.findChildViewById(rootView, id);
      if (password2label == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type fails here with
      // a ClassCastException instead of a missing-view error.
      return new DialogChangePasswordBinding((LinearLayout) rootView, barrier1, barrier2, message,
          password1, password1label, password2, password2label);
    }
    // This line is reached only through a break. Turning id into its full resource name makes the
    // exception text point at the first absent view rather than at a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
