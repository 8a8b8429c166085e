/*
 * Binds the fragment_stc_selection layout, a ConstraintLayout root holding a nested container,
 * four guidelines, a heading, an image and four image buttons. inflate inflates the layout and
 * forwards its root to bind. bind then resolves all twelve child ids in a fixed order and fails on
 * the first one absent, so every public field is non-null once construction succeeds. The nested
 * buttonsContainer is found by searching beneath the root like any other child, independent of
 * rootView.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class FragmentStcSelectionBinding implements ViewBinding {
  /**
   * Root returned by getRoot, cast to ConstraintLayout in bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A second ConstraintLayout inside the root, bound by its own id rather than being the root
   * itself.
   */
  @NonNull
  public final ConstraintLayout buttonsContainer;

  /**
   * Typed as a plain View, so any view class carrying the filler id satisfies the lookup in bind.
   */
  @NonNull
  public final View filler;

  /**
   * The four Guideline fields are bound like ordinary views, so each must exist in the layout or
   * bind throws.
   */
  @NonNull
  public final Guideline guidelineCenterLeft;

  @NonNull
  public final Guideline guidelineCenterRight;

  @NonNull
  public final Guideline guidelineLeft;

  @NonNull
  public final Guideline guidelineRight;

  @NonNull
  public final TextView heading;

  @NonNull
  public final ImageView imageView2;

  /**
   * The four ImageButton fields are looked up last, in the order secureFieldworkButton,
   * tariButton, tariPlusButton, workzoneButton.
   */
  @NonNull
  public final ImageButton secureFieldworkButton;

  @NonNull
  public final ImageButton tariButton;

  @NonNull
  public final ImageButton tariPlusButton;

  @NonNull
  public final ImageButton workzoneButton;

  private FragmentStcSelectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout buttonsContainer, @NonNull View filler,
      @NonNull Guideline guidelineCenterLeft, @NonNull Guideline guidelineCenterRight,
      @NonNull Guideline guidelineLeft, @NonNull Guideline guidelineRight, @NonNull TextView heading,
      @NonNull ImageView imageView2, @NonNull ImageButton secureFieldworkButton,
      @NonNull ImageButton tariButton, @NonNull ImageButton tariPlusButton,
      @NonNull ImageButton workzoneButton) {
    this.rootView = rootView;
    this.buttonsContainer = buttonsContainer;
    this.filler = filler;
    this.guidelineCenterLeft = guidelineCenterLeft;
    this.guidelineCenterRight = guidelineCenterRight;
    this.guidelineLeft = guidelineLeft;
    this.guidelineRight = guidelineRight;
    this.heading = heading;
    this.imageView2 = imageView2;
    this.secureFieldworkButton = secureFieldworkButton;
    this.tariButton = tariButton;
    this.tariPlusButton = tariPlusButton;
    this.workzoneButton = workzoneButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStcSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout params are not applied and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStcSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the layout root instead of parent, which bind depends on. If
    // attachToParent is true, the root is added afterwards, so parent must not be null then.
    View root = inflater.inflate(R.layout.fragment_stc_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStcSelectionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id first, then searches; a null result breaks out with id naming that view.
    // For example, if the first seven are found but imageView2 is missing, id equals
    // R.id.imageView2 and the lookups for the four buttons never run.
    missingId: {
      id = R.id.buttonsContainer;
      ConstraintLayout buttonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonsContainer == null) {
        break missingId;
      }

      id = R.id.filler;
      View filler = ViewBindings.findChildViewById(rootView, id);
      if (filler == null) {
        break missingId;
      }

      id = R.id.guidelineCenterLeft;
      Guideline guidelineCenterLeft = ViewBindings.findChildViewById(rootView, id);
      if (guidelineCenterLeft == null) {
        break missingId;
      }

      id = R.id.guidelineCenterRight;
      Guideline guidelineCenterRight = ViewBindings.findChildViewById(rootView, id);
      if (guidelineCenterRight == null) {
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

      id = R.id.heading;
      TextView heading = ViewBindings.findChildViewById(rootView, id);
      if (heading == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.secureFieldworkButton;
      ImageButton secureFieldworkButton = ViewBindings.findChildViewById(rootView, id);
      if (secureFieldworkButton == null) {
        break missingId;
      }

      id = R.id.tariButton;
      ImageButton tariButton = ViewBindings.findChildViewById(rootView, id);
      if (tariButton == null) {
        break missingId;
      }

      id = R.id.tariPlusButton;
      ImageButton tariPlusButton = ViewBindings.findChildViewById(rootView, id);
      if (tariPlusButton == null) {
        break missingId;
      }

      id = R.id.workzoneButton;
      ImageButton workzoneButton = ViewBindings.findChildViewById(rootView, id);
      if (workzoneButton == null) {
        break missingId;
      }

      // This cast requires a ConstraintLayout root; any other root type fails here with
      // ClassCastException rather than the missing-id message.
      return new FragmentStcSelectionBinding((ConstraintLayout) rootView, buttonsContainer, filler,
          guidelineCenterLeft, guidelineCenterRight, guidelineLeft, guidelineRight, heading,
          imageView2, secureFieldworkButton, tariButton, tariPlusButton, workzoneButton);
    }
    // Turns the numeric id into its resource name so the exception text is readable, for example a
    // message ending in id/heading.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
