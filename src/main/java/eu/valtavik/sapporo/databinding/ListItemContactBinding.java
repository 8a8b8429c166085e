package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import eu.valtavik.sapporo.R;

/**
 * The layout root is itself the label TextView, so rootView and label always refer to the same
 * view.
 */
public final class ListItemContactBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView label;

  private ListItemContactBinding(@NonNull TextView rootView, @NonNull TextView label) {
    this.rootView = rootView;
    this.label = label;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  /**
   * Inflates list item contact binding.
   *
   * @param inflater the inflater
   * @return the list item contact binding
   */
  @NonNull
  public static ListItemContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates list item contact binding.
   *
   * @param inflater the inflater
   * @param parent the parent
   * @param attachToParent attach to parent
   * @return the list item contact binding
   */
  @NonNull
  public static ListItemContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds list item contact binding.
   *
   * @param rootView the root view
   * @return the list item contact binding
   */
  @NonNull
  public static ListItemContactBinding bind(@NonNull View rootView) {
    // The @NonNull annotation is not enforced at runtime, so a null root is rejected here with the
    // parameter name as the message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup is done. A root that is not a TextView throws a ClassCastException.
    TextView label = (TextView) rootView;
    return new ListItemContactBinding((TextView) rootView, label);
  }
}
