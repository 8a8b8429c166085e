/*
 * Binds the fragment_contacts_groups layout, whose LinearLayout root holds one included listings
 * layout. bind finds that view, wraps it with ListingsBinding.bind and stores the resulting nested
 * binding, so callers reach the listings views through it.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class FragmentContactsGroupsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListingsBinding listings;

  /**
   * Reached only from bind, after the listings view was found and bound.
   */
  private FragmentContactsGroupsBinding(@NonNull LinearLayout rootView,
      @NonNull ListingsBinding listings) {
    this.rootView = rootView;
    this.listings = listings;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContactsGroupsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContactsGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the return value is the layout root; it is attached to parent
    // afterwards when asked.
    View root = inflater.inflate(R.layout.fragment_contacts_groups, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContactsGroupsBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so the error path after the block can name it when the lookup
    // returns null.
    int id;
    missingId: {
      id = R.id.listings;
      View listings = ViewBindings.findChildViewById(rootView, id);
      if (listings == null) {
        break missingId;
      }
      // The nested binding is built from the found included view and stored in place of the raw
      // view.
      ListingsBinding binding_listings = ListingsBinding.bind(listings);

      // The cast needs a LinearLayout root; any other root type throws ClassCastException.
      return new FragmentContactsGroupsBinding((LinearLayout) rootView, binding_listings);
    }
    // Turns the numeric id into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
