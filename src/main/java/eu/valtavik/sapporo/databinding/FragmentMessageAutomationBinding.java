/*
 * Holds typed references to the views of the fragment_message_automation layout: a LinearLayout
 * root, one Button and two TextViews. Either inflate overload builds the layout and passes its
 * root to bind. bind looks up each child by id and wraps the results in a new instance through the
 * private constructor. If a child is missing, bind throws a NullPointerException naming its
 * resource id, so a returned binding always has every field set.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class FragmentMessageAutomationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button fragmentMessageAutomationButton;

  @NonNull
  public final TextView fragmentMessageAutomationTextView1;

  @NonNull
  public final TextView fragmentMessageAutomationTextView2;

  /**
   * Only bind calls this, after every lookup has returned a view, so no argument is null here.
   */
  private FragmentMessageAutomationBinding(@NonNull LinearLayout rootView,
      @NonNull Button fragmentMessageAutomationButton,
      @NonNull TextView fragmentMessageAutomationTextView1,
      @NonNull TextView fragmentMessageAutomationTextView2) {
    this.rootView = rootView;
    this.fragmentMessageAutomationButton = fragmentMessageAutomationButton;
    this.fragmentMessageAutomationTextView1 = fragmentMessageAutomationTextView1;
    this.fragmentMessageAutomationTextView2 = fragmentMessageAutomationTextView2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMessageAutomationBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMessageAutomationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed to the inflater only for layout params, and attaching is left to
    // addView below, so a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_message_automation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMessageAutomationBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Any break leaves this block and skips the return, landing on the throw with id still holding
    // the lookup that failed.
    missingId: {
      id = R.id.fragment_message_automation_button;
      Button fragmentMessageAutomationButton = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMessageAutomationButton == null) {
        break missingId;
      }

      id = R.id.fragment_message_automation_textView1;
      TextView fragmentMessageAutomationTextView1 = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMessageAutomationTextView1 == null) {
        break missingId;
      }

      id = R.id.fragment_message_automation_textView2;
      TextView fragmentMessageAutomationTextView2 = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMessageAutomationTextView2 == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type fails here
      // with ClassCastException.
      return new FragmentMessageAutomationBinding((LinearLayout) rootView,
          fragmentMessageAutomationButton, fragmentMessageAutomationTextView1,
          fragmentMessageAutomationTextView2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
