/*
 * Binds the activity_bluetooth_buttons_edit layout. Unlike the other bindings here, its root is a
 * ConstraintLayout. The root must contain eighteen views: text views for battery level, titles,
 * content and help; image views; two Guidelines; nested ConstraintLayouts; a LinearLayout; and a
 * button. inflate creates the tree from the layout and delegates to bind. bind fetches each view
 * by id in a fixed order and throws on the first one it cannot find. When every lookup succeeds,
 * the private constructor copies all eighteen views into final public fields, and callers read
 * those fields to update the screen.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class ActivityBluetoothButtonsEditBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout. Both getRoot and the cast in bind depend on the layout's top
   * element being that class.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView batteryLevel;

  @NonNull
  public final AppCompatTextView buttonGreenContent;

  @NonNull
  public final AppCompatTextView buttonGreenTitle;

  @NonNull
  public final AppCompatTextView buttonRedContent;

  @NonNull
  public final AppCompatTextView buttonRedTitle;

  /**
   * Typed as LinearLayout. A different view class under the deviceImage id would fail at the
   * assignment in bind with ClassCastException.
   */
  @NonNull
  public final LinearLayout deviceImage;

  @NonNull
  public final ConstraintLayout deviceInfo;

  @NonNull
  public final AppCompatImageView deviceView;

  @NonNull
  public final AppCompatTextView disconnect;

  /**
   * Guidelines are ConstraintLayout positioning helpers that draw nothing, yet bind still requires
   * both. A layout variant without them cannot be bound.
   */
  @NonNull
  public final Guideline guidelineLeft;

  @NonNull
  public final Guideline guidelineRight;

  @NonNull
  public final AppCompatTextView helpText;

  @NonNull
  public final AppCompatImageView statusIcon;

  @NonNull
  public final AppCompatTextView title;

  /**
   * warningLayout and its button, icon and text are separate fields, each looked up from the root
   * rather than through warningLayout.
   */
  @NonNull
  public final ConstraintLayout warningLayout;

  @NonNull
  public final AppCompatButton warningLayoutButton;

  @NonNull
  public final AppCompatImageView warningLayoutIcon;

  @NonNull
  public final AppCompatTextView warningLayoutText;

  /**
   * Private, so instances exist only after bind has found all eighteen views. The argument order
   * matches the lookup order in bind.
   */
  private ActivityBluetoothButtonsEditBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView batteryLevel, @NonNull AppCompatTextView buttonGreenContent,
      @NonNull AppCompatTextView buttonGreenTitle, @NonNull AppCompatTextView buttonRedContent,
      @NonNull AppCompatTextView buttonRedTitle, @NonNull LinearLayout deviceImage,
      @NonNull ConstraintLayout deviceInfo, @NonNull AppCompatImageView deviceView,
      @NonNull AppCompatTextView disconnect, @NonNull Guideline guidelineLeft,
      @NonNull Guideline guidelineRight, @NonNull AppCompatTextView helpText,
      @NonNull AppCompatImageView statusIcon, @NonNull AppCompatTextView title,
      @NonNull ConstraintLayout warningLayout, @NonNull AppCompatButton warningLayoutButton,
      @NonNull AppCompatImageView warningLayoutIcon, @NonNull AppCompatTextView warningLayoutText) {
    this.rootView = rootView;
    this.batteryLevel = batteryLevel;
    this.buttonGreenContent = buttonGreenContent;
    this.buttonGreenTitle = buttonGreenTitle;
    this.buttonRedContent = buttonRedContent;
    this.buttonRedTitle = buttonRedTitle;
    this.deviceImage = deviceImage;
    this.deviceInfo = deviceInfo;
    this.deviceView = deviceView;
    this.disconnect = disconnect;
    this.guidelineLeft = guidelineLeft;
    this.guidelineRight = guidelineRight;
    this.helpText = helpText;
    this.statusIcon = statusIcon;
    this.title = title;
    this.warningLayout = warningLayout;
    this.warningLayoutButton = warningLayoutButton;
    this.warningLayoutIcon = warningLayoutIcon;
    this.warningLayoutText = warningLayoutText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBluetoothButtonsEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the returned root has no layout params
    // yet.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBluetoothButtonsEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the call returns the layout root. When attachToParent is true,
    // the next line adds it to parent, which must then be non-null.
    View root = inflater.inflate(R.layout.activity_bluetooth_buttons_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBluetoothButtonsEditBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup. A break therefore leaves it on the failing view: if
    // helpText were absent, the message would name helpText, and statusIcon onward would never be
    // searched.
    missingId: {
      id = R.id.batteryLevel;
      AppCompatTextView batteryLevel = ViewBindings.findChildViewById(rootView, id);
      if (batteryLevel == null) {
        break missingId;
      }

      id = R.id.buttonGreenContent;
      AppCompatTextView buttonGreenContent = ViewBindings.findChildViewById(rootView, id);
      if (buttonGreenContent == null) {
        break missingId;
      }

      id = R.id.buttonGreenTitle;
      AppCompatTextView buttonGreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (buttonGreenTitle == null) {
        break missingId;
      }

      id = R.id.buttonRedContent;
      AppCompatTextView buttonRedContent = ViewBindings.findChildViewById(rootView, id);
      if (buttonRedContent == null) {
        break missingId;
      }

      id = R.id.buttonRedTitle;
      AppCompatTextView buttonRedTitle = ViewBindings.findChildViewById(rootView, id);
      if (buttonRedTitle == null) {
        break missingId;
      }

      id = R.id.deviceImage;
      LinearLayout deviceImage = ViewBindings.findChildViewById(rootView, id);
      if (deviceImage == null) {
        break missingId;
      }

      id = R.id.deviceInfo;
      ConstraintLayout deviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (deviceInfo == null) {
        break missingId;
      }

      id = R.id.deviceView;
      AppCompatImageView deviceView = ViewBindings.findChildViewById(rootView, id);
      if (deviceView == null) {
        break missingId;
      }

      id = R.id.disconnect;
      AppCompatTextView disconnect = ViewBindings.findChildViewById(rootView, id);
      if (disconnect == null) {
        break missingId;
      }

      id = R.id.guidelineLeft;
      Guideline guidelineLeft = ViewBindings.findChildViewById(rootView, id);
      if (guidelineLeft == null) {
        break missingId;
      }

      id = R.id.guidelineRight;
      Guideline guidelineRight = ViewBindings.findChildViewById(rootView, id);
      if (guidelineRight == null) {
        break missingId;
      }

      id = R.id.helpText;
      AppCompatTextView helpText = ViewBindings.findChildViewById(rootView, id);
      if (helpText == null) {
        break missingId;
      }

      id = R.id.statusIcon;
      AppCompatImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      // The id is named title, but this lookup is still scoped to descendants of rootView, so an
      // unrelated title view outside this tree is not matched.
      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.warningLayout;
      ConstraintLayout warningLayout = ViewBindings.findChildViewById(rootView, id);
      if (warningLayout == null) {
        break missingId;
      }

      id = R.id.warningLayout_button;
      AppCompatButton warningLayoutButton = ViewBindings.findChildViewById(rootView, id);
      if (warningLayoutButton == null) {
        break missingId;
      }

      id = R.id.warningLayout_icon;
      AppCompatImageView warningLayoutIcon = ViewBindings.findChildViewById(rootView, id);
      if (warningLayoutIcon == null) {
        break missingId;
      }

      id = R.id.warningLayout_text;
      AppCompatTextView warningLayoutText = ViewBindings.findChildViewById(rootView, id);
      if (warningLayoutText == null) {
        break missingId;
      }

      // Reached only when none of the eighteen lookups broke out of the block.
      return new ActivityBluetoothButtonsEditBinding((ConstraintLayout) rootView, batteryLevel,
          buttonGreenContent, buttonGreenTitle, buttonRedContent, buttonRedTitle, deviceImage,
          deviceInfo, deviceView, disconnect, guidelineLeft, guidelineRight, helpText, statusIcon,
          title, warningLayout, warningLayoutButton, warningLayoutIcon, warningLayoutText);
    }
    // Converts the failing int id to its resource name, so the exception message identifies the
    // view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
