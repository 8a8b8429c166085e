/*
 * Binds R.layout.activity_media_gallery by inflating it or taking a given root, then finding the
 * attachments RecyclerView and the no-attachments TextView by id. If either is absent, binding
 * fails. Both inflate overloads funnel into bind, which holds the lookups.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class ActivityMediaGalleryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView attachmentsList;

  @NonNull
  public final TextView noAttachmentsText;

  private ActivityMediaGalleryBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView attachmentsList, @NonNull TextView noAttachmentsText) {
    this.rootView = rootView;
    this.attachmentsList = attachmentsList;
    this.noAttachmentsText = noAttachmentsText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMediaGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMediaGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here, and addView does the attaching, so
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_media_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMediaGalleryBinding bind(@NonNull View rootView) {
    // id holds the last id tried, so after a break it names the view that was not found.
    int id;
    // Breaking out of this labeled block skips the return and reaches the throw. The lookups run
    // in order, so only the first missing view is reported.
    missingId: {
      id = R.id.attachments_list;
      RecyclerView attachmentsList = ViewBindings.findChildViewById(rootView, id);
      if (attachmentsList == null) {
        break missingId;
      }

      id = R.id.noAttachmentsText;
      TextView noAttachmentsText = ViewBindings.findChildViewById(rootView, id);
      if (noAttachmentsText == null) {
        break missingId;
      }

      return new ActivityMediaGalleryBinding((LinearLayout) rootView, attachmentsList,
          noAttachmentsText);
    }
    // getResourceName gives a name of the form package:id/entry, for example
    // package:id/noAttachmentsText when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
