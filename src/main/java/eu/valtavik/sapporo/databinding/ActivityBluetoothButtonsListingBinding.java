/*
 * Binds the activity_bluetooth_buttons_listing layout: a LinearLayout root with an add button, a
 * RecyclerView, a separator view and a title text view. inflate creates the tree and passes it to
 * bind. bind checks the four ids in order and, if all are found, stores them in final fields
 * through the private constructor. If any one is absent, bind throws and no binding is returned.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class ActivityBluetoothButtonsListingBinding implements ViewBinding {
  /**
   * Typed as LinearLayout to match the cast in bind. getRoot returns this same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonAddADevice;

  @NonNull
  public final RecyclerView recyclerViewListing;

  /**
   * Declared as plain View, so any widget under the separator id satisfies bind.
   */
  @NonNull
  public final View separator;

  @NonNull
  public final TextView textViewTitle;

  private ActivityBluetoothButtonsListingBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonAddADevice, @NonNull RecyclerView recyclerViewListing,
      @NonNull View separator, @NonNull TextView textViewTitle) {
    this.rootView = rootView;
    this.buttonAddADevice = buttonAddADevice;
    this.recyclerViewListing = recyclerViewListing;
    this.separator = separator;
    this.textViewTitle = textViewTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBluetoothButtonsListingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBluetoothButtonsListingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the root parent-derived layout params while
    // still returning the root itself, which is what bind needs.
    View root = inflater.inflate(R.layout.activity_bluetooth_buttons_listing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBluetoothButtonsListingBinding bind(@NonNull View rootView) {
    int id;
    // Only the first missing id is reported. With both recyclerView_listing and textView_title
    // absent, the message names recyclerView_listing.
    missingId: {
      id = R.id.button_addADevice;
      Button buttonAddADevice = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddADevice == null) {
        break missingId;
      }

      id = R.id.recyclerView_listing;
      RecyclerView recyclerViewListing = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewListing == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.textView_title;
      TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      // All four lookups succeeded by this point, so every constructor argument is non-null.
      return new ActivityBluetoothButtonsListingBinding((LinearLayout) rootView, buttonAddADevice,
          recyclerViewListing, separator, textViewTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The id left in id is the one whose lookup broke the block, so the message matches the actual
    // failing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
