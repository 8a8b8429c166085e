/*
 * Binds the views of the fragment_mdo_base layout, whose root is a DrawerLayout. inflate builds
 * the tree, and bind looks up thirteen children by id in a fixed order, throwing a
 * NullPointerException named after the first missing id. drawerLayout alone is not looked up: bind
 * casts the root itself, so drawerLayout and getRoot return the same object. The private
 * constructor stores every view, including the CategoryParentsView from the app's own ui.views
 * package, in final public fields.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.ui.views.CategoryParentsView;

public final class FragmentMdoBaseBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final ProgressBar bigProgressBar;

  @NonNull
  public final Button buttonShowFragment1;

  @NonNull
  public final Button buttonShowFragment2;

  @NonNull
  public final LinearLayout buttonsContainer;

  /**
   * CategoryParentsView is the app's own view class; bind requires it like any platform widget, so
   * the layout must declare it under the categoryParentsView id.
   */
  @NonNull
  public final CategoryParentsView categoryParentsView;

  /**
   * Refers to the same DrawerLayout as rootView; both constructor arguments come from casts of the
   * one view passed to bind.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final TextView drawerLayoutTitle;

  @NonNull
  public final TextView emptyReportText;

  @NonNull
  public final RelativeLayout fragmentContainer;

  @NonNull
  public final ImageButton navClose;

  @NonNull
  public final LinearLayout navContainer;

  @NonNull
  public final FrameLayout nvView;

  @NonNull
  public final ImageButton openMenuButton;

  @NonNull
  public final RelativeLayout topToolBar;

  private FragmentMdoBaseBinding(@NonNull DrawerLayout rootView,
      @NonNull ProgressBar bigProgressBar, @NonNull Button buttonShowFragment1,
      @NonNull Button buttonShowFragment2, @NonNull LinearLayout buttonsContainer,
      @NonNull CategoryParentsView categoryParentsView, @NonNull DrawerLayout drawerLayout,
      @NonNull TextView drawerLayoutTitle, @NonNull TextView emptyReportText,
      @NonNull RelativeLayout fragmentContainer, @NonNull ImageButton navClose,
      @NonNull LinearLayout navContainer, @NonNull FrameLayout nvView,
      @NonNull ImageButton openMenuButton, @NonNull RelativeLayout topToolBar) {
    this.rootView = rootView;
    this.bigProgressBar = bigProgressBar;
    this.buttonShowFragment1 = buttonShowFragment1;
    this.buttonShowFragment2 = buttonShowFragment2;
    this.buttonsContainer = buttonsContainer;
    this.categoryParentsView = categoryParentsView;
    this.drawerLayout = drawerLayout;
    this.drawerLayoutTitle = drawerLayoutTitle;
    this.emptyReportText = emptyReportText;
    this.fragmentContainer = fragmentContainer;
    this.navClose = navClose;
    this.navContainer = navContainer;
    this.nvView = nvView;
    this.openMenuButton = openMenuButton;
    this.topToolBar = topToolBar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMdoBaseBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is inflated without layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMdoBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater returning the DrawerLayout root rather than the parent, which bind
    // needs; attaching happens below and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_mdo_base, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMdoBaseBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run in field order, and the id left in id when a lookup yields null is the one
    // reported. Example: without big_progress_bar the first lookup breaks out and no other id is
    // checked.
    missingId: {
      id = R.id.big_progress_bar;
      ProgressBar bigProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (bigProgressBar == null) {
        break missingId;
      }

      id = R.id.button_show_fragment_1;
      Button buttonShowFragment1 = ViewBindings.findChildViewById(rootView, id);
      if (buttonShowFragment1 == null) {
        break missingId;
      }

      id = R.id.button_show_fragment_2;
      Button buttonShowFragment2 = ViewBindings.findChildViewById(rootView, id);
      if (buttonShowFragment2 == null) {
        break missingId;
      }

      id = R.id.buttons_container;
      LinearLayout buttonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonsContainer == null) {
        break missingId;
      }

      id = R.id.categoryParentsView;
      CategoryParentsView categoryParentsView = ViewBindings.findChildViewById(rootView, id);
      if (categoryParentsView == null) {
        break missingId;
      }

      // The root itself is used here, since findChildViewById searches only the root's
      // descendants. If the root is not a DrawerLayout this throws a ClassCastException, but only
      // after the first five lookups passed, so a missing id among those is still reported first.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.drawer_layout_title;
      TextView drawerLayoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (drawerLayoutTitle == null) {
        break missingId;
      }

      id = R.id.empty_report_text;
      TextView emptyReportText = ViewBindings.findChildViewById(rootView, id);
      if (emptyReportText == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      RelativeLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.nav_close;
      ImageButton navClose = ViewBindings.findChildViewById(rootView, id);
      if (navClose == null) {
        break missingId;
      }

      id = R.id.navContainer;
      LinearLayout navContainer = ViewBindings.findChildViewById(rootView, id);
      if (navContainer == null) {
        break missingId;
      }

      id = R.id.nvView;
      FrameLayout nvView = ViewBindings.findChildViewById(rootView, id);
      if (nvView == null) {
        break missingId;
      }

      id = R.id.open_menu_button;
      ImageButton openMenuButton = ViewBindings.findChildViewById(rootView, id);
      if (openMenuButton == null) {
        break missingId;
      }

      id = R.id.topToolBar;
      RelativeLayout topToolBar = ViewBindings.findChildViewById(rootView, id);
      if (topToolBar == null) {
        break missingId;
      }

      // The root is cast a second time for the rootView argument; it is the same object as
      // drawerLayout.
      return new FragmentMdoBaseBinding((DrawerLayout) rootView, bigProgressBar,
          buttonShowFragment1, buttonShowFragment2, buttonsContainer, categoryParentsView,
          drawerLayout, drawerLayoutTitle, emptyReportText, fragmentContainer, navClose,
          navContainer, nvView, openMenuButton, topToolBar);
    }
    // Resolves the numeric id to its resource name for a readable error message.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is returned when any view is missing, so callers never see a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
