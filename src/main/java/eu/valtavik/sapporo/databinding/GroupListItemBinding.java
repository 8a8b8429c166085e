/*
 * Binds a group list row layout, exposing three text views under the IDs groups, name and users.
 * inflate creates the row and passes it to bind. bind fails with an exception naming the first
 * missing ID, or returns a binding whose root is the row's LinearLayout.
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

public final class GroupListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView groups;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView users;

  private GroupListItemBinding(@NonNull LinearLayout rootView, @NonNull TextView groups,
      @NonNull TextView name, @NonNull TextView users) {
    this.rootView = rootView;
    this.groups = groups;
    this.name = name;
    this.users = users;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GroupListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GroupListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToParent false lets the inflater build the row's LayoutParams
    // from that parent, while adding the row is left to the caller.
    View root = inflater.inflate(R.layout.group_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GroupListItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // A TextView of another class under any of these IDs throws ClassCastException at assignment
      // instead of being treated as missing.
      id = R.id.groups;
      TextView groups = ViewBindings.findChildViewById(rootView, id);
      if (groups == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.users;
      TextView users = ViewBindings.findChildViewById(rootView, id);
      if (users == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded; the cast throws ClassCastException if the
      // row's top element is not a LinearLayout.
      return new GroupListItemBinding((LinearLayout) rootView, groups, name, users);
    }
    // id still holds the last ID tried; for example, with only users missing, the message names
    // users.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
