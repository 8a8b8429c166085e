package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

/**
 * Binding for list_item_attachment. Both child fields are set only when bind finds both views, so
 * neither is null.
 */
public final class ListItemAttachmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView attachmentFilename;

  @NonNull
  public final ImageView attachmentThumbnail;

  private ListItemAttachmentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView attachmentFilename, @NonNull ImageView attachmentThumbnail) {
    this.rootView = rootView;
    this.attachmentFilename = attachmentFilename;
    this.attachmentThumbnail = attachmentThumbnail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates list item attachment binding.
   *
   * @param inflater the inflater
   * @return the list item attachment binding
   */
  @NonNull
  public static ListItemAttachmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates list item attachment binding.
   *
   * @param inflater the inflater
   * @param parent the parent
   * @param attachToParent attach to parent
   * @return the list item attachment binding
   */
  @NonNull
  public static ListItemAttachmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root. Attaching is done below, so the
    // parent is only a source of layout params here.
    View root = inflater.inflate(R.layout.list_item_attachment, parent, false);
    // When this flag is true, parent must be non-null, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds list item attachment binding.
   *
   * @param rootView the root view
   * @return the list item attachment binding
   */
  @NonNull
  public static ListItemAttachmentBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by ID.
    int id;
    missingId: {
      id = R.id.attachment_filename;
      TextView attachmentFilename = ViewBindings.findChildViewById(rootView, id);
      if (attachmentFilename == null) {
        break missingId;
      }

      id = R.id.attachment_thumbnail;
      ImageView attachmentThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (attachmentThumbnail == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws a ClassCastException at this cast.
      return new ListItemAttachmentBinding((LinearLayout) rootView, attachmentFilename,
          attachmentThumbnail);
    }
    // This is reached only through a break. The filename is checked before the thumbnail, so a
    // layout missing both reports the filename.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
