/*
 * Binds the map fragment layout: a blank placeholder view, a help text and a start-navigation
 * button on a RelativeLayout root. inflate passes the root to bind, which looks up the three
 * children in order and throws at the first one missing, naming its ID.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class HereMapFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed only as View, so the lookup accepts any view class under this ID; callers must cast to
   * reach methods of a specific widget.
   */
  @NonNull
  public final View mapfragmentBlank;

  @NonNull
  public final TextView mapfragmentHelp;

  /**
   * A Button field, so the element under this ID must be a Button or subclass, or the lookup's
   * implicit cast fails.
   */
  @NonNull
  public final Button mapfragmentStartNavigation;

  private HereMapFragmentBinding(@NonNull RelativeLayout rootView, @NonNull View mapfragmentBlank,
      @NonNull TextView mapfragmentHelp, @NonNull Button mapfragmentStartNavigation) {
    this.rootView = rootView;
    this.mapfragmentBlank = mapfragmentBlank;
    this.mapfragmentHelp = mapfragmentHelp;
    this.mapfragmentStartNavigation = mapfragmentStartNavigation;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HereMapFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HereMapFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the returned view is this layout's RelativeLayout root and
    // not the parent.
    View root = inflater.inflate(R.layout.here_map_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HereMapFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mapfragment_blank;
      // No class check can fail here because the target type is View, so this lookup fails only
      // when the ID is absent.
      View mapfragmentBlank = ViewBindings.findChildViewById(rootView, id);
      if (mapfragmentBlank == null) {
        break missingId;
      }

      id = R.id.mapfragment_help;
      TextView mapfragmentHelp = ViewBindings.findChildViewById(rootView, id);
      if (mapfragmentHelp == null) {
        break missingId;
      }

      id = R.id.mapfragment_startNavigation;
      Button mapfragmentStartNavigation = ViewBindings.findChildViewById(rootView, id);
      if (mapfragmentStartNavigation == null) {
        break missingId;
      }

      // Reached only when all three lookups returned views; the cast throws ClassCastException if
      // the top element is not a RelativeLayout.
      return new HereMapFragmentBinding((RelativeLayout) rootView, mapfragmentBlank,
          mapfragmentHelp, mapfragmentStartNavigation);
    }
    // The resource name of the failed ID makes the message readable; with the help text missing,
    // for example, it names mapfragment_help.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
