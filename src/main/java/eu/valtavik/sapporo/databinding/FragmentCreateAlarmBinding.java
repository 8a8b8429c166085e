/*
 * Binds the fragment_create_alarm layout, a LinearLayout root with fifteen children (buttons, a
 * checkbox, a message field, a priority RadioGroup with three radio buttons, a template spinner
 * and several labels), to final fields. Either inflate method inflates the layout and hands its
 * root to bind, the single place that builds an instance. bind looks up the fifteen ids one after
 * another and stops at the first that is absent, throwing with that id's name; only when all are
 * found does it call the private constructor. Each field is therefore non-null and fixed for the
 * binding's lifetime, and the root must be a LinearLayout for the final cast to succeed.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class FragmentCreateAlarmBinding implements ViewBinding {
  /**
   * Set from the view passed to bind and returned by getRoot, typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button bDMS;

  @NonNull
  public final Button bSend;

  /**
   * Typed as CheckBox, so callers can read or set its checked state directly; a view of another
   * class under this id makes bind throw ClassCastException.
   */
  @NonNull
  public final CheckBox cbSMS;

  /**
   * A plain View, so only View methods are available on it.
   */
  @NonNull
  public final View divider;

  /**
   * An EditText, so its current text can be read through this field after inflation.
   */
  @NonNull
  public final EditText etMessage;

  /**
   * The RadioGroup has its own field as well as the three RadioButton fields below, so callers can
   * read the group's checked id or work with one button directly.
   */
  @NonNull
  public final RadioGroup prioritySelection;

  @NonNull
  public final TextView priorityTitle;

  @NonNull
  public final RadioButton rbHighPriority;

  @NonNull
  public final RadioButton rbLowPriority;

  @NonNull
  public final RadioButton rbNormalPriority;

  /**
   * Only the Spinner view is bound; its adapter and entries are left for the caller to supply.
   */
  @NonNull
  public final Spinner sTemplates;

  @NonNull
  public final TextView tAdditional;

  @NonNull
  public final TextView titleSMS;

  @NonNull
  public final TextView tvMessageTitle;

  @NonNull
  public final TextView tvTemplateTitle;

  private FragmentCreateAlarmBinding(@NonNull LinearLayout rootView, @NonNull Button bDMS,
      @NonNull Button bSend, @NonNull CheckBox cbSMS, @NonNull View divider,
      @NonNull EditText etMessage, @NonNull RadioGroup prioritySelection,
      @NonNull TextView priorityTitle, @NonNull RadioButton rbHighPriority,
      @NonNull RadioButton rbLowPriority, @NonNull RadioButton rbNormalPriority,
      @NonNull Spinner sTemplates, @NonNull TextView tAdditional, @NonNull TextView titleSMS,
      @NonNull TextView tvMessageTitle, @NonNull TextView tvTemplateTitle) {
    // Reached only from bind, once all fifteen lookups have returned non-null, which is what keeps
    // the @NonNull fields true.
    this.rootView = rootView;
    this.bDMS = bDMS;
    this.bSend = bSend;
    this.cbSMS = cbSMS;
    this.divider = divider;
    this.etMessage = etMessage;
    this.prioritySelection = prioritySelection;
    this.priorityTitle = priorityTitle;
    this.rbHighPriority = rbHighPriority;
    this.rbLowPriority = rbLowPriority;
    this.rbNormalPriority = rbNormalPriority;
    this.sTemplates = sTemplates;
    this.tAdditional = tAdditional;
    this.titleSMS = titleSMS;
    this.tvMessageTitle = tvMessageTitle;
    this.tvTemplateTitle = tvTemplateTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCreateAlarmBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is left unattached and gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCreateAlarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value the layout root rather than parent; parent, when non-null,
    // still supplies layout params.
    View root = inflater.inflate(R.layout.fragment_create_alarm, parent, false);
    // With attachToParent true the caller must pass a non-null parent, since addView is called on
    // it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCreateAlarmBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    // The fifteen ids are checked in this order, so the error names the earliest absent one: with
    // both etMessage and sTemplates missing, the message names etMessage.
    missingId: {
      id = R.id.bDMS;
      Button bDMS = ViewBindings.findChildViewById(rootView, id);
      if (bDMS == null) {
        break missingId;
      }

      id = R.id.bSend;
      Button bSend = ViewBindings.findChildViewById(rootView, id);
      if (bSend == null) {
        break missingId;
      }

      id = R.id.cbSMS;
      CheckBox cbSMS = ViewBindings.findChildViewById(rootView, id);
      if (cbSMS == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.etMessage;
      EditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.prioritySelection;
      RadioGroup prioritySelection = ViewBindings.findChildViewById(rootView, id);
      if (prioritySelection == null) {
        break missingId;
      }

      id = R.id.priorityTitle;
      TextView priorityTitle = ViewBindings.findChildViewById(rootView, id);
      if (priorityTitle == null) {
        break missingId;
      }

      id = R.id.rbHighPriority;
      // Each radio button is looked up by its own id under the root, apart from the RadioGroup.
      RadioButton rbHighPriority = ViewBindings.findChildViewById(rootView, id);
      if (rbHighPriority == null) {
        break missingId;
      }

      id = R.id.rbLowPriority;
      RadioButton rbLowPriority = ViewBindings.findChildViewById(rootView, id);
      if (rbLowPriority == null) {
        break missingId;
      }

      id = R.id.rbNormalPriority;
      RadioButton rbNormalPriority = ViewBindings.findChildViewById(rootView, id);
      if (rbNormalPriority == null) {
        break missingId;
      }

      id = R.id.sTemplates;
      Spinner sTemplates = ViewBindings.findChildViewById(rootView, id);
      if (sTemplates == null) {
        break missingId;
      }

      id = R.id.tAdditional;
      TextView tAdditional = ViewBindings.findChildViewById(rootView, id);
      if (tAdditional == null) {
        break missingId;
      }

      id = R.id.titleSMS;
      TextView titleSMS = ViewBindings.findChildViewById(rootView, id);
      if (titleSMS == null) {
        break missingId;
      }

      id = R.id.tvMessageTitle;
      TextView tvMessageTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageTitle == null) {
        break missingId;
      }

      id = R.id.tvTemplateTitle;
      TextView tvTemplateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTemplateTitle == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups succeed; the cast throws ClassCastException unless
      // the root is a LinearLayout.
      return new FragmentCreateAlarmBinding((LinearLayout) rootView, bDMS, bSend, cbSMS, divider,
          etMessage, prioritySelection, priorityTitle, rbHighPriority, rbLowPriority,
          rbNormalPriority, sTemplates, tAdditional, titleSMS, tvMessageTitle, tvTemplateTitle);
    }
    // getResourceName maps the failing id to its full name, of the form package:id/entry, so the
    // exception says which view was missing.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException carrying that name, not as a null returned
    // to the caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
