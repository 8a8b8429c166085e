/*
 * Binds the contact-search dialog layout, a LinearLayout root, to nine child views. These are two
 * counter TextViews, a RelativeLayout for changing organisation, a ProgressBar, the TextView
 * dialogButtonChoisedCompany, a RecyclerView inside a SwipeRefreshLayout, a search EditText, and
 * an organisations title. inflate builds the tree from R.layout.dialog_contact_search and passes
 * it to bind. bind resolves all nine children in a fixed order and either returns a complete
 * binding or throws at the first absent one. Callers then work on the public fields directly, so
 * no later code repeats the id searches.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class DialogContactSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView absentCounter;

  @NonNull
  public final RelativeLayout changeOrganisationLayout;

  @NonNull
  public final ProgressBar contactsProgressbar;

  @NonNull
  public final TextView dialogButtonChoisedCompany;

  @NonNull
  public final RecyclerView dialogContactSearchRecyclerView;

  @NonNull
  public final EditText dialogContactSearchSearchField;

  @NonNull
  public final SwipeRefreshLayout dialogContactSearchSwipeRefresh;

  @NonNull
  public final TextView organisationsTitle;

  @NonNull
  public final TextView presentCounter;

  /**
   * The constructor is private, so each binding comes from bind, where each of the nine arguments
   * has passed a null check before being stored.
   */
  private DialogContactSearchBinding(@NonNull LinearLayout rootView,
      @NonNull TextView absentCounter, @NonNull RelativeLayout changeOrganisationLayout,
      @NonNull ProgressBar contactsProgressbar, @NonNull TextView dialogButtonChoisedCompany,
      @NonNull RecyclerView dialogContactSearchRecyclerView,
      @NonNull EditText dialogContactSearchSearchField,
      @NonNull SwipeRefreshLayout dialogContactSearchSwipeRefresh,
      @NonNull TextView organisationsTitle, @NonNull TextView presentCounter) {
    this.rootView = rootView;
    this.absentCounter = absentCounter;
    this.changeOrganisationLayout = changeOrganisationLayout;
    this.contactsProgressbar = contactsProgressbar;
    this.dialogButtonChoisedCompany = dialogButtonChoisedCompany;
    this.dialogContactSearchRecyclerView = dialogContactSearchRecyclerView;
    this.dialogContactSearchSearchField = dialogContactSearchSearchField;
    this.dialogContactSearchSwipeRefresh = dialogContactSearchSwipeRefresh;
    this.organisationsTitle = organisationsTitle;
    this.presentCounter = presentCounter;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogContactSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContactSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout root and not parent, which keeps
    // the later cast in bind valid. When attachToParent is true, parent must be non-null, or
    // addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_contact_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogContactSearchBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below when a required view is missing.
    int id;
    // id is reassigned before every lookup, so it always identifies the view being searched when a
    // break happens. For example, if the first eight views are found but presentCounter is null,
    // eight checks pass, the ninth breaks, and the error names presentCounter.
    missingId: {
      id = R.id.absentCounter;
      TextView absentCounter = ViewBindings.findChildViewById(rootView, id);
      if (absentCounter == null) {
        break missingId;
      }

      id = R.id.change_organisation_layout;
      RelativeLayout changeOrganisationLayout = ViewBindings.findChildViewById(rootView, id);
      if (changeOrganisationLayout == null) {
        break missingId;
      }

      id = R.id.contacts_progressbar;
      ProgressBar contactsProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (contactsProgressbar == null) {
        break missingId;
      }

      id = R.id.dialog_button_choised_company;
      TextView dialogButtonChoisedCompany = ViewBindings.findChildViewById(rootView, id);
      if (dialogButtonChoisedCompany == null) {
        break missingId;
      }

      id = R.id.dialog_contact_search_recyclerView;
      RecyclerView dialogContactSearchRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (dialogContactSearchRecyclerView == null) {
        break missingId;
      }

      id = R.id.dialog_contact_search_searchField;
      EditText dialogContactSearchSearchField = ViewBindings.findChildViewById(rootView, id);
      if (dialogContactSearchSearchField == null) {
        break missingId;
      }

      // This lookup relies on the SwipeRefreshLayout keeping this id in the inflated layout; if
      // the layout used a different view type with this id, the assignment would fail with a
      // ClassCastException rather than a break.
      id = R.id.dialog_contact_search_swipeRefresh;
      SwipeRefreshLayout dialogContactSearchSwipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (dialogContactSearchSwipeRefresh == null) {
        break missingId;
      }

      id = R.id.organisations_title;
      TextView organisationsTitle = ViewBindings.findChildViewById(rootView, id);
      if (organisationsTitle == null) {
        break missingId;
      }

      id = R.id.presentCounter;
      TextView presentCounter = ViewBindings.findChildViewById(rootView, id);
      if (presentCounter == null) {
        break missingId;
      }

      // Reaching this point means all nine lookups returned non-null views. The root cast
      // additionally requires the layout's root element to be a LinearLayout.
      return new DialogContactSearchBinding((LinearLayout) rootView, absentCounter,
          changeOrganisationLayout, contactsProgressbar, dialogButtonChoisedCompany,
          dialogContactSearchRecyclerView, dialogContactSearchSearchField,
          dialogContactSearchSwipeRefresh, organisationsTitle, presentCounter);
    }
    // This line is reached only through a break, so id names the first of the nine views in lookup
    // order that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
