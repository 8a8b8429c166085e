/*
 * Binds the welcome fragment layout, whose top element is a ScrollView, to typed fields for a base
 * layout, an image and two text views. Inflation passes the root to bind, which looks up the
 * children in order and stops at the first missing one with an exception naming its ID. The same
 * ScrollView instance is stored twice: once as the private root returned by getRoot and once as
 * the public baseScrollview field.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class FragmentWelcomeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final RelativeLayout baseLayout;

  /**
   * Holds the same object as the root, so changes made through either field affect one view.
   */
  @NonNull
  public final ScrollView baseScrollview;

  @NonNull
  public final ImageView screenImage;

  @NonNull
  public final TextView sectionDescription;

  @NonNull
  public final TextView sectionLabel;

  private FragmentWelcomeBinding(@NonNull ScrollView rootView,
      @NonNull RelativeLayout baseLayout, @NonNull ScrollView baseScrollview,
      @NonNull ImageView screenImage, @NonNull TextView sectionDescription,
      @NonNull TextView sectionLabel) {
    this.rootView = rootView;
    this.baseLayout = baseLayout;
    this.baseScrollview = baseScrollview;
    this.screenImage = screenImage;
    this.sectionDescription = sectionDescription;
    this.sectionLabel = sectionLabel;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWelcomeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Looked up first, so if both it and a later view are missing, the message names this one.
      id = R.id.base_layout;
      RelativeLayout baseLayout = ViewBindings.findChildViewById(rootView, id);
      if (baseLayout == null) {
        break missingId;
      }

      // The root view itself is the base scroll view
      ScrollView baseScrollview = (ScrollView) rootView;

      // The scroll view gets no ID lookup because findChildViewById searches only below the root
      // and would never find the root itself. The cast above throws ClassCastException if the root
      // is not a ScrollView.
      id = R.id.screen_image;
      ImageView screenImage = ViewBindings.findChildViewById(rootView, id);
      if (screenImage == null) {
        break missingId;
      }

      id = R.id.section_description;
      TextView sectionDescription = ViewBindings.findChildViewById(rootView, id);
      if (sectionDescription == null) {
        break missingId;
      }

      id = R.id.section_label;
      TextView sectionLabel = ViewBindings.findChildViewById(rootView, id);
      if (sectionLabel == null) {
        break missingId;
      }

      // This is the second cast of the same root, so a wrong root type has already failed above.
      return new FragmentWelcomeBinding((ScrollView) rootView, baseLayout, baseScrollview,
          screenImage, sectionDescription, sectionLabel);
    }
    // The name comes from whichever ID failed last, for example the image's when screen_image is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
