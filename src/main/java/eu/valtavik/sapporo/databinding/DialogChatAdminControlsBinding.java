/*
 * Binds the chat admin controls dialog layout to its five Buttons: add users, remove users, grant,
 * revoke and change data company. inflate creates the tree from
 * R.layout.dialog_chat_admin_controls and passes it to bind. bind locates each Button in a fixed
 * order, creating the binding only when all five exist. Callers then attach listeners through the
 * public fields, while getRoot supplies the LinearLayout to place in a dialog.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class DialogChatAdminControlsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addUsersButton;

  @NonNull
  public final Button changeDataCompanyButton;

  @NonNull
  public final Button grantButton;

  @NonNull
  public final Button removeUsersButton;

  @NonNull
  public final Button revokeButton;

  private DialogChatAdminControlsBinding(@NonNull LinearLayout rootView,
      @NonNull Button addUsersButton, @NonNull Button changeDataCompanyButton,
      @NonNull Button grantButton, @NonNull Button removeUsersButton,
      @NonNull Button revokeButton) {
    this.rootView = rootView;
    this.addUsersButton = addUsersButton;
    this.changeDataCompanyButton = changeDataCompanyButton;
    this.grantButton = grantButton;
    this.removeUsersButton = removeUsersButton;
    this.revokeButton = revokeButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChatAdminControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChatAdminControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching so that inflate returns the layout root rather than
    // parent; it is then added explicitly when requested. A null parent combined with
    // attachToParent true makes addView throw.
    View root = inflater.inflate(R.layout.dialog_chat_admin_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChatAdminControlsBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below when a required view is missing.
    int id;
    // Lookups stop at the first Button not found. For example, if addUsersButton and
    // changeDataCompanyButton exist but grantButton does not, id is R.id.grantButton and the
    // remaining two are skipped.
    missingId: {
      id = R.id.addUsersButton;
      Button addUsersButton = ViewBindings.findChildViewById(rootView, id);
      if (addUsersButton == null) {
        break missingId;
      }

      id = R.id.changeDataCompanyButton;
      Button changeDataCompanyButton = ViewBindings.findChildViewById(rootView, id);
      if (changeDataCompanyButton == null) {
        break missingId;
      }

      id = R.id.grantButton;
      Button grantButton = ViewBindings.findChildViewById(rootView, id);
      if (grantButton == null) {
        break missingId;
      }

      id = R.id.removeUsersButton;
      Button removeUsersButton = ViewBindings.findChildViewById(rootView, id);
      if (removeUsersButton == null) {
        break missingId;
      }

      id = R.id.revokeButton;
      Button revokeButton = ViewBindings.findChildViewById(rootView, id);
      if (revokeButton == null) {
        break missingId;
      }

      // The cast fails with a ClassCastException if the layout root is not a LinearLayout.
      return new DialogChatAdminControlsBinding((LinearLayout) rootView, addUsersButton,
          changeDataCompanyButton, grantButton, removeUsersButton, revokeButton);
    }
    // Converts the integer id to its resource name so the error identifies the missing Button
    // readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
