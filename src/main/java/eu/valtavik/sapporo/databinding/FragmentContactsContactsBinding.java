/*
 * Binds the fragment_contacts_contacts layout, a LinearLayout root with counter views, a plain
 * view and an included listings layout, to final fields. bind looks each id up in order; for the
 * listings id it wraps the found view in a ListingsBinding, so that field holds a nested binding
 * rather than a raw view. The instance is built only after every lookup succeeds, and inflate
 * always ends in bind.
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

public final class FragmentContactsContactsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView absentCounter;

  @NonNull
  public final LinearLayout counterContainer;

  @NonNull
  public final TextView counterTitle;

  /**
   * Holds the binding of the included layout, made by ListingsBinding.bind in this class's bind,
   * not the included view itself.
   */
  @NonNull
  public final ListingsBinding listings;

  @NonNull
  public final TextView presentCounter;

  /**
   * Bound under the id view; typed as a plain View, so only View methods are available on it.
   */
  @NonNull
  public final View view;

  private FragmentContactsContactsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView absentCounter, @NonNull LinearLayout counterContainer,
      @NonNull TextView counterTitle, @NonNull ListingsBinding listings,
      @NonNull TextView presentCounter, @NonNull View view) {
    // bind calls this only after all six lookups succeed and the nested binding is built.
    this.rootView = rootView;
    this.absentCounter = absentCounter;
    this.counterContainer = counterContainer;
    this.counterTitle = counterTitle;
    this.listings = listings;
    this.presentCounter = presentCounter;
    this.view = view;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContactsContactsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContactsContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false returns the layout root itself; parent, when given, only provides layout params unless
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_contacts_contacts, parent, false);
    // Needs a non-null parent when true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContactsContactsBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    missingId: {
      id = R.id.absentCounter;
      TextView absentCounter = ViewBindings.findChildViewById(rootView, id);
      if (absentCounter == null) {
        break missingId;
      }

      id = R.id.counterContainer;
      LinearLayout counterContainer = ViewBindings.findChildViewById(rootView, id);
      if (counterContainer == null) {
        break missingId;
      }

      id = R.id.counterTitle;
      TextView counterTitle = ViewBindings.findChildViewById(rootView, id);
      if (counterTitle == null) {
        break missingId;
      }

      id = R.id.listings;
      // Looked up as a plain View, since the included layout's root is then handed on to
      // ListingsBinding.
      View listings = ViewBindings.findChildViewById(rootView, id);
      if (listings == null) {
        break missingId;
      }
      // Runs before presentCounter and view are checked, so an exception thrown by
      // ListingsBinding.bind leaves this method before those ids are looked at.
      ListingsBinding binding_listings = ListingsBinding.bind(listings);

      id = R.id.presentCounter;
      TextView presentCounter = ViewBindings.findChildViewById(rootView, id);
      if (presentCounter == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root, otherwise ClassCastException.
      return new FragmentContactsContactsBinding((LinearLayout) rootView, absentCounter,
          counterContainer, counterTitle, binding_listings, presentCounter, view);
    }
    // The missing id becomes its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
