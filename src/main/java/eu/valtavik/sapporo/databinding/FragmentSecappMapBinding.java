/*
 * Binds the map fragment layout's map view and credit text to public fields. The inflate methods
 * build the layout and pass its root to bind, which looks up both children in order and throws at
 * the first one absent, naming its ID.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

import org.maplibre.android.maps.MapView;

public final class FragmentSecappMapBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Binding the MapLibre MapView does not start it; the host still has to forward the lifecycle
   * calls that MapView requires.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final TextView osmCredit;

  private FragmentSecappMapBinding(@NonNull ConstraintLayout rootView, @NonNull MapView mapView,
      @NonNull TextView osmCredit) {
    this.rootView = rootView;
    this.mapView = mapView;
    this.osmCredit = osmCredit;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSecappMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSecappMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the returned view is this layout's own root, which bind then
    // casts to ConstraintLayout.
    View root = inflater.inflate(R.layout.fragment_secapp_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSecappMapBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.osmCredit;
      TextView osmCredit = ViewBindings.findChildViewById(rootView, id);
      if (osmCredit == null) {
        break missingId;
      }

      // Reached only when both lookups returned a view; the cast throws ClassCastException if the
      // top element is not a ConstraintLayout.
      return new FragmentSecappMapBinding((ConstraintLayout) rootView, mapView, osmCredit);
    }
    // id still holds the ID of the failed lookup, so the message names the map view or the credit
    // text, whichever was checked and missing first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
