/*
 * Binds the activity_smsfilter layout to eleven typed view fields plus its RelativeLayout root.
 * inflate creates the tree, attaches it if asked, and passes the root to bind. bind looks up each
 * required child in turn and builds the binding only once all eleven are found. The fields are
 * final and set once in the private constructor, so a binding always reflects one inflated tree; a
 * new view set means inflating or binding again.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class ActivitySmsfilterBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button addButton;

  @NonNull
  public final TextView addedNumbers;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final Button contactsButton;

  @NonNull
  public final TextView instructionText;

  @NonNull
  public final EditText manualNumberAdding;

  @NonNull
  public final TextView noAddedNumbers;

  @NonNull
  public final LinearLayout numbersAddedLayout;

  @NonNull
  public final ListView numbersListView;

  @NonNull
  public final LinearLayout syottolayout;

  @NonNull
  public final LinearLayout textLayout;

  private ActivitySmsfilterBinding(@NonNull RelativeLayout rootView, @NonNull Button addButton,
      @NonNull TextView addedNumbers, @NonNull LinearLayout buttonsLayout,
      @NonNull Button contactsButton, @NonNull TextView instructionText,
      @NonNull EditText manualNumberAdding, @NonNull TextView noAddedNumbers,
      @NonNull LinearLayout numbersAddedLayout, @NonNull ListView numbersListView,
      @NonNull LinearLayout syottolayout, @NonNull LinearLayout textLayout) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.addedNumbers = addedNumbers;
    this.buttonsLayout = buttonsLayout;
    this.contactsButton = contactsButton;
    this.instructionText = instructionText;
    this.manualNumberAdding = manualNumberAdding;
    this.noAddedNumbers = noAddedNumbers;
    this.numbersAddedLayout = numbersAddedLayout;
    this.numbersListView = numbersListView;
    this.syottolayout = syottolayout;
    this.textLayout = textLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySmsfilterBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no parent layout params and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySmsfilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only borrows parent for layout params, because the flag passed here is always
    // false. Attaching happens next, and a true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_smsfilter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySmsfilterBinding bind(@NonNull View rootView) {
    // id is declared outside the labelled block and reassigned before every lookup. When a lookup
    // returns null and breaks out, id still names the view that was missing.
    int id;
    missingId: {
      // Lookups run in this fixed order and stop at the first failure. For example, if both
      // addedNumbers and textLayout are absent, only addedNumbers is reported, because the break
      // happens right after its lookup.
      id = R.id.addButton;
      Button addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.addedNumbers;
      TextView addedNumbers = ViewBindings.findChildViewById(rootView, id);
      if (addedNumbers == null) {
        break missingId;
      }

      id = R.id.buttonsLayout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.contactsButton;
      Button contactsButton = ViewBindings.findChildViewById(rootView, id);
      if (contactsButton == null) {
        break missingId;
      }

      id = R.id.instructionText;
      TextView instructionText = ViewBindings.findChildViewById(rootView, id);
      if (instructionText == null) {
        break missingId;
      }

      id = R.id.manualNumberAdding;
      EditText manualNumberAdding = ViewBindings.findChildViewById(rootView, id);
      if (manualNumberAdding == null) {
        break missingId;
      }

      id = R.id.noAddedNumbers;
      TextView noAddedNumbers = ViewBindings.findChildViewById(rootView, id);
      if (noAddedNumbers == null) {
        break missingId;
      }

      id = R.id.numbersAddedLayout;
      LinearLayout numbersAddedLayout = ViewBindings.findChildViewById(rootView, id);
      if (numbersAddedLayout == null) {
        break missingId;
      }

      id = R.id.numbersListView;
      ListView numbersListView = ViewBindings.findChildViewById(rootView, id);
      if (numbersListView == null) {
        break missingId;
      }

      id = R.id.syottolayout;
      LinearLayout syottolayout = ViewBindings.findChildViewById(rootView, id);
      if (syottolayout == null) {
        break missingId;
      }

      id = R.id.textLayout;
      LinearLayout textLayout = ViewBindings.findChildViewById(rootView, id);
      if (textLayout == null) {
        break missingId;
      }

      // The cast expects the root to be a RelativeLayout; any other root type throws
      // ClassCastException here even when every child was found.
      return new ActivitySmsfilterBinding((RelativeLayout) rootView, addButton, addedNumbers,
          buttonsLayout, contactsButton, instructionText, manualNumberAdding, noAddedNumbers,
          numbersAddedLayout, numbersListView, syottolayout, textLayout);
    }
    // Reached only through a break. getResourceName turns the integer ID into a name such as
    // package:id/addedNumbers, so the exception message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
