/*
 * Turns the dialog_main_device layout into a holder whose root is a LinearLayout and whose one
 * named child is a TextView. Both inflate paths inflate the layout and pass it to bind. bind
 * resolves the TextView by id and either returns the holder or throws with the missing id's
 * resource name.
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

public final class DialogMainDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mainDeviceDialogTextview;

  private DialogMainDeviceBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mainDeviceDialogTextview) {
    this.rootView = rootView;
    this.mainDeviceDialogTextview = mainDeviceDialogTextview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMainDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToParent false, the view comes back detached and is built
    // without any parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMainDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so that only the explicit addView below attaches the view; with
    // attachToParent true, the parent may not be null.
    View root = inflater.inflate(R.layout.dialog_main_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMainDeviceBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The labeled block has a single lookup, so reaching the code after it always means the
    // TextView was not found under rootView.
    missingId: {
      id = R.id.mainDeviceDialogTextview;
      TextView mainDeviceDialogTextview = ViewBindings.findChildViewById(rootView, id);
      if (mainDeviceDialogTextview == null) {
        break missingId;
      }

      // This line is reached only after the lookup succeeded; the cast assumes the layout root is
      // a LinearLayout.
      return new DialogMainDeviceBinding((LinearLayout) rootView, mainDeviceDialogTextview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
