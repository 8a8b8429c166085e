/*
 * Binds the dialog_mute_conversation layout: a LinearLayout root holding six RadioButtons and a
 * RadioGroup, each exposed as a final field. Both inflate overloads inflate the layout and then
 * call bind. bind resolves the seven ids in the order the fields are declared, and the first one
 * absent stops the search and is named in the thrown exception. The fields are set once in the
 * private constructor, so a binding always points at the views found when it was bound.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class DialogMuteConversationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton radioButton1OneHour;

  @NonNull
  public final RadioButton radioButton2EightHours;

  @NonNull
  public final RadioButton radioButton3OneWeek;

  @NonNull
  public final RadioButton radioButton4OneMonth;

  @NonNull
  public final RadioButton radioButton5OneYear;

  @NonNull
  public final RadioButton radioButton6Custom;

  /**
   * The buttons and the group are found by separate id lookups, so this class never checks that
   * the buttons sit inside this group.
   */
  @NonNull
  public final RadioGroup radioGroup;

  /**
   * The constructor is private, so instances come only from bind, and only after all seven views
   * were found.
   */
  private DialogMuteConversationBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton radioButton1OneHour, @NonNull RadioButton radioButton2EightHours,
      @NonNull RadioButton radioButton3OneWeek, @NonNull RadioButton radioButton4OneMonth,
      @NonNull RadioButton radioButton5OneYear, @NonNull RadioButton radioButton6Custom,
      @NonNull RadioGroup radioGroup) {
    this.rootView = rootView;
    this.radioButton1OneHour = radioButton1OneHour;
    this.radioButton2EightHours = radioButton2EightHours;
    this.radioButton3OneWeek = radioButton3OneWeek;
    this.radioButton4OneMonth = radioButton4OneMonth;
    this.radioButton5OneYear = radioButton5OneYear;
    this.radioButton6Custom = radioButton6Custom;
    this.radioGroup = radioGroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMuteConversationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMuteConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that attaching happens only through the addView call below; passing
    // attachToParent true with a null parent fails there.
    View root = inflater.inflate(R.layout.dialog_mute_conversation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMuteConversationBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Lookups run top to bottom. If buttons one to three are found but radioButton4OneMonth is
    // missing, id is left at that button's id, the last three lookups are skipped, and the message
    // names R.id.radioButton4OneMonth.
    missingId: {
      id = R.id.radioButton1OneHour;
      RadioButton radioButton1OneHour = ViewBindings.findChildViewById(rootView, id);
      if (radioButton1OneHour == null) {
        break missingId;
      }

      id = R.id.radioButton2EightHours;
      RadioButton radioButton2EightHours = ViewBindings.findChildViewById(rootView, id);
      if (radioButton2EightHours == null) {
        break missingId;
      }

      id = R.id.radioButton3OneWeek;
      RadioButton radioButton3OneWeek = ViewBindings.findChildViewById(rootView, id);
      if (radioButton3OneWeek == null) {
        break missingId;
      }

      id = R.id.radioButton4OneMonth;
      RadioButton radioButton4OneMonth = ViewBindings.findChildViewById(rootView, id);
      if (radioButton4OneMonth == null) {
        break missingId;
      }

      id = R.id.radioButton5OneYear;
      RadioButton radioButton5OneYear = ViewBindings.findChildViewById(rootView, id);
      if (radioButton5OneYear == null) {
        break missingId;
      }

      id = R.id.radioButton6Custom;
      RadioButton radioButton6Custom = ViewBindings.findChildViewById(rootView, id);
      if (radioButton6Custom == null) {
        break missingId;
      }

      // The group is resolved last, so a layout missing both a button and the group reports the
      // button.
      id = R.id.radioGroup;
      RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      // Casting to LinearLayout requires the inflated root to be one; otherwise this throws
      // ClassCastException rather than the missing-view exception.
      return new DialogMuteConversationBinding((LinearLayout) rootView, radioButton1OneHour,
          radioButton2EightHours, radioButton3OneWeek, radioButton4OneMonth, radioButton5OneYear,
              radioButton6Custom, radioGroup);
    }
    // getResourceName turns the numeric id into its full resource name, so the message shows a
    // readable identifier instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
