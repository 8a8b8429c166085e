/*
 * Binds the activity_totp_required layout to twenty typed view fields plus its ConstraintLayout
 * root. inflate creates the tree, attaches it if asked, and calls bind. bind finds each child by
 * ID and builds the binding only if none is missing, so every public field is non-null once a
 * binding exists. The six holder fields and the six input fields are looked up independently by
 * their own numbered IDs. The binding records no link between a holder and an input, so any
 * pairing comes from the layout and the calling code.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import eu.valtavik.sapporo.R;

public final class ActivityTotpRequiredBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton buttonBack;

  @NonNull
  public final AppCompatButton buttonLogin;

  @NonNull
  public final CardView cardContainer;

  @NonNull
  public final AppCompatTextView description;

  /**
   * holder1 through holder6 are bound from IDs holder_1 through holder_6; the field names drop the
   * underscore, so holder3 comes from R.id.holder_3.
   */
  @NonNull
  public final TextInputLayout holder1;

  @NonNull
  public final TextInputLayout holder2;

  @NonNull
  public final TextInputLayout holder3;

  @NonNull
  public final TextInputLayout holder4;

  @NonNull
  public final TextInputLayout holder5;

  @NonNull
  public final TextInputLayout holder6;

  /**
   * input1 through input6 map the same way from input_1 through input_6. They are the only
   * TextInputEditText fields in this binding.
   */
  @NonNull
  public final TextInputEditText input1;

  @NonNull
  public final TextInputEditText input2;

  @NonNull
  public final TextInputEditText input3;

  @NonNull
  public final TextInputEditText input4;

  @NonNull
  public final TextInputEditText input5;

  @NonNull
  public final TextInputEditText input6;

  @NonNull
  public final AppCompatTextView inputHelp;

  @NonNull
  public final AppCompatImageView screenImage;

  @NonNull
  public final AppCompatTextView textInstead;

  @NonNull
  public final AppCompatTextView title;

  private ActivityTotpRequiredBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton buttonBack, @NonNull AppCompatButton buttonLogin,
      @NonNull CardView cardContainer, @NonNull AppCompatTextView description,
      @NonNull TextInputLayout holder1, @NonNull TextInputLayout holder2,
      @NonNull TextInputLayout holder3, @NonNull TextInputLayout holder4,
      @NonNull TextInputLayout holder5, @NonNull TextInputLayout holder6,
      @NonNull TextInputEditText input1, @NonNull TextInputEditText input2,
      @NonNull TextInputEditText input3, @NonNull TextInputEditText input4,
      @NonNull TextInputEditText input5, @NonNull TextInputEditText input6,
      @NonNull AppCompatTextView inputHelp, @NonNull AppCompatImageView screenImage,
      @NonNull AppCompatTextView textInstead, @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonLogin = buttonLogin;
    this.cardContainer = cardContainer;
    this.description = description;
    this.holder1 = holder1;
    this.holder2 = holder2;
    this.holder3 = holder3;
    this.holder4 = holder4;
    this.holder5 = holder5;
    this.holder6 = holder6;
    this.input1 = input1;
    this.input2 = input2;
    this.input3 = input3;
    this.input4 = input4;
    this.input5 = input5;
    this.input6 = input6;
    this.inputHelp = inputHelp;
    this.screenImage = screenImage;
    this.textInstead = textInstead;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTotpRequiredBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTotpRequiredBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only borrows parent for layout params, because the flag passed here is always
    // false. The view is attached below only when requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_totp_required, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTotpRequiredBinding bind(@NonNull View rootView) {
    // id is reassigned before each lookup, so after a break it holds the ID of the first view that
    // could not be found.
    int id;
    missingId: {
      // The order runs from button_back to title, with all six holders checked before any input.
      // So if holder_4 and input_2 are both absent, holder_4 is the one reported.
      id = R.id.button_back;
      AppCompatButton buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.button_login;
      AppCompatButton buttonLogin = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogin == null) {
        break missingId;
      }

      id = R.id.card_container;
      CardView cardContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardContainer == null) {
        break missingId;
      }

      id = R.id.description;
      AppCompatTextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.holder_1;
      TextInputLayout holder1 = ViewBindings.findChildViewById(rootView, id);
      if (holder1 == null) {
        break missingId;
      }

      id = R.id.holder_2;
      TextInputLayout holder2 = ViewBindings.findChildViewById(rootView, id);
      if (holder2 == null) {
        break missingId;
      }

      id = R.id.holder_3;
      TextInputLayout holder3 = ViewBindings.findChildViewById(rootView, id);
      if (holder3 == null) {
        break missingId;
      }

      id = R.id.holder_4;
      TextInputLayout holder4 = ViewBindings.findChildViewById(rootView, id);
      if (holder4 == null) {
        break missingId;
      }

      id = R.id.holder_5;
      TextInputLayout holder5 = ViewBindings.findChildViewById(rootView, id);
      if (holder5 == null) {
        break missingId;
      }

      id = R.id.holder_6;
      TextInputLayout holder6 = ViewBindings.findChildViewById(rootView, id);
      if (holder6 == null) {
        break missingId;
      }

      id = R.id.input_1;
      TextInputEditText input1 = ViewBindings.findChildViewById(rootView, id);
      if (input1 == null) {
        break missingId;
      }

      id = R.id.input_2;
      TextInputEditText input2 = ViewBindings.findChildViewById(rootView, id);
      if (input2 == null) {
        break missingId;
      }

      id = R.id.input_3;
      TextInputEditText input3 = ViewBindings.findChildViewById(rootView, id);
      if (input3 == null) {
        break missingId;
      }

      id = R.id.input_4;
      TextInputEditText input4 = ViewBindings.findChildViewById(rootView, id);
      if (input4 == null) {
        break missingId;
      }

      id = R.id.input_5;
      TextInputEditText input5 = ViewBindings.findChildViewById(rootView, id);
      if (input5 == null) {
        break missingId;
      }

      id = R.id.input_6;
      TextInputEditText input6 = ViewBindings.findChildViewById(rootView, id);
      if (input6 == null) {
        break missingId;
      }

      id = R.id.input_help;
      AppCompatTextView inputHelp = ViewBindings.findChildViewById(rootView, id);
      if (inputHelp == null) {
        break missingId;
      }

      id = R.id.screen_image;
      AppCompatImageView screenImage = ViewBindings.findChildViewById(rootView, id);
      if (screenImage == null) {
        break missingId;
      }

      id = R.id.text_instead;
      AppCompatTextView textInstead = ViewBindings.findChildViewById(rootView, id);
      if (textInstead == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The constructor takes many parameters of the same type, so the order of the arguments must
      // match its parameter list. Swapping holder2 and holder3, for example, would still compile
      // but would store the wrong views. The cast also expects a ConstraintLayout root.
      return new ActivityTotpRequiredBinding((ConstraintLayout) rootView, buttonBack, buttonLogin,
          cardContainer, description, holder1, holder2, holder3, holder4, holder5, holder6, input1,
          input2, input3, input4, input5, input6, inputHelp, screenImage, textInstead, title);
    }
    // Reached only through a break. The message carries the resolved resource name, such as
    // package:id/input_5, rather than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
