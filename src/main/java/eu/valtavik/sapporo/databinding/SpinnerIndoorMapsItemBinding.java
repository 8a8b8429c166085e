/*
 * Wraps the spinner_indoor_maps_item layout, a lone TextView root, and exposes it typed through
 * getRoot after inflate or bind.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import eu.valtavik.sapporo.R;

public final class SpinnerIndoorMapsItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private SpinnerIndoorMapsItemBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @NonNull
  @Override
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SpinnerIndoorMapsItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpinnerIndoorMapsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the parent supply layout params while the call returns the
    // new root rather than the parent; attachToParent then adds it by hand, and parent must be
    // non-null in that case or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.spinner_indoor_maps_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpinnerIndoorMapsItemBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new SpinnerIndoorMapsItemBinding((TextView) rootView);
  }
}
