/*
 * Binds the dialog_time_picker layout, whose root is a ScrollView, to final fields for its three
 * buttons and its TimePicker. Both inflate methods end in bind, which checks each id in turn and
 * builds the instance only when all four are present, so every field is non-null once constructed.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class DialogTimePickerBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button selectDay;

  @NonNull
  public final Button setOff;

  @NonNull
  public final Button setOn;

  @NonNull
  public final TimePicker timePicker;

  private DialogTimePickerBinding(@NonNull ScrollView rootView, @NonNull Button selectDay,
      @NonNull Button setOff, @NonNull Button setOn, @NonNull TimePicker timePicker) {
    // Reached only from bind, once all four lookups have succeeded.
    this.rootView = rootView;
    this.selectDay = selectDay;
    this.setOff = setOff;
    this.setOn = setOn;
    this.timePicker = timePicker;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTimePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTimePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the layout root instead of parent; parent, when given, still
    // shapes its layout params.
    View root = inflater.inflate(R.layout.dialog_time_picker, parent, false);
    // attachToParent true with a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTimePickerBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    // The order here decides which id the error names: if set_off and time_picker are both
    // missing, set_off is reported.
    missingId: {
      id = R.id.select_day;
      Button selectDay = ViewBindings.findChildViewById(rootView, id);
      if (selectDay == null) {
        break missingId;
      }

      id = R.id.set_off;
      Button setOff = ViewBindings.findChildViewById(rootView, id);
      if (setOff == null) {
        break missingId;
      }

      id = R.id.set_on;
      Button setOn = ViewBindings.findChildViewById(rootView, id);
      if (setOn == null) {
        break missingId;
      }

      id = R.id.time_picker;
      TimePicker timePicker = ViewBindings.findChildViewById(rootView, id);
      if (timePicker == null) {
        break missingId;
      }

      // The cast needs the bound root to be a ScrollView; any other root type throws
      // ClassCastException.
      return new DialogTimePickerBinding((ScrollView) rootView, selectDay, setOff, setOn,
          timePicker);
    }
    // The numeric id is turned into its resource name for a readable error.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
