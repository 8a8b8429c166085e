/*
 * Binds the fragment_contact_list layout, a RelativeLayout root with a LinearLayout of two buttons
 * and a FrameLayout content area, to final fields. Either inflate method inflates the layout and
 * passes its root to bind, which looks up the four ids in order and builds the binding only when
 * all are present. Because the constructor is private and reached only from bind, every field is
 * non-null for as long as the binding exists.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class FragmentContactListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The LinearLayout and the two buttons are looked up separately, each by its own id under the
   * root, so each can be used directly without going through the container.
   */
  @NonNull
  public final LinearLayout changeContactsView;

  @NonNull
  public final Button changeContactsViewGroups;

  @NonNull
  public final Button changeContactsViewUsers;

  /**
   * A FrameLayout slot; bind only checks that it is there and leaves it empty.
   */
  @NonNull
  public final FrameLayout fragmentContactsContent;

  private FragmentContactListBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout changeContactsView, @NonNull Button changeContactsViewGroups,
      @NonNull Button changeContactsViewUsers, @NonNull FrameLayout fragmentContactsContent) {
    // Called by bind alone, after all four lookups succeed.
    this.rootView = rootView;
    this.changeContactsView = changeContactsView;
    this.changeContactsViewGroups = changeContactsViewGroups;
    this.changeContactsViewUsers = changeContactsViewUsers;
    this.fragmentContactsContent = fragmentContactsContent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContactListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContactListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate hand back the layout root rather than parent, with parent used only for
    // layout params.
    View root = inflater.inflate(R.layout.fragment_contact_list, parent, false);
    // Calling with true and a null parent throws at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContactListBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    // Checked in this order; with both changeContactsView_users and fragment_contacts_content
    // absent, the error names changeContactsView_users.
    missingId: {
      id = R.id.changeContactsView;
      LinearLayout changeContactsView = ViewBindings.findChildViewById(rootView, id);
      if (changeContactsView == null) {
        break missingId;
      }

      id = R.id.changeContactsView_groups;
      Button changeContactsViewGroups = ViewBindings.findChildViewById(rootView, id);
      if (changeContactsViewGroups == null) {
        break missingId;
      }

      id = R.id.changeContactsView_users;
      Button changeContactsViewUsers = ViewBindings.findChildViewById(rootView, id);
      if (changeContactsViewUsers == null) {
        break missingId;
      }

      id = R.id.fragment_contacts_content;
      FrameLayout fragmentContactsContent = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContactsContent == null) {
        break missingId;
      }

      // The cast demands a RelativeLayout root and throws ClassCastException for any other type.
      return new FragmentContactListBinding((RelativeLayout) rootView, changeContactsView,
          changeContactsViewGroups, changeContactsViewUsers, fragmentContactsContent);
    }
    // The id becomes its resource name so the message points at the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
