/*
 * Holds references to the 18 child views of the list_item_task layout, whose root is a
 * RelativeLayout. The inflate overloads build the view tree and pass its root to bind, which can
 * also take a tree built elsewhere. bind resolves each child by id in a fixed order and constructs
 * an instance only when all of them are present; otherwise it throws, naming the first absent id.
 * Every public field of a returned binding is therefore non-null.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.ui.views.EditText;

/**
 * bind is the only way to obtain an instance, since the constructor is private.
 */
public final class ListItemTaskBinding implements ViewBinding {
  /**
   * bind casts the root to RelativeLayout, so a tree with another root class throws
   * ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView comments;

  /**
   * Declared as LinearLayout, and the view in the layout must be that class or a subclass, because
   * bind's assignment casts the lookup result.
   */
  @NonNull
  public final LinearLayout constraintLayout;

  @NonNull
  public final TextView descriptionField;

  @NonNull
  public final ImageView dynamicIndicator;

  @NonNull
  public final LinearLayout horizontalAttachments;

  @NonNull
  public final TextView nameField;

  @NonNull
  public final AppCompatButton packageStatusButton;

  /**
   * This is the app's own eu.valtavik.sapporo.ui.views.EditText, not android.widget.EditText, so
   * the view with this id must be of that class or a subclass.
   */
  @NonNull
  public final EditText responseField;

  @NonNull
  public final TextView showImagesButton;

  @NonNull
  public final TextView sitePathDetailsField;

  @NonNull
  public final TextView textview;

  @NonNull
  public final LinearLayout typeBoolView;

  /**
   * typeBoolViewNo and typeBoolViewYes share the type AppCompatButton, so exchanging them in the
   * constructor call would compile but swap the two buttons.
   */
  @NonNull
  public final AppCompatButton typeBoolViewNo;

  @NonNull
  public final AppCompatButton typeBoolViewYes;

  @NonNull
  public final TextView typeField;

  @NonNull
  public final ImageView typeIcon;

  @NonNull
  public final ImageView unsyncedIcon;

  @NonNull
  public final LinearLayout verticalAttachments;

  /**
   * Parameters follow the alphabetical order that bind uses when it calls this constructor.
   */
  private ListItemTaskBinding(@NonNull RelativeLayout rootView, @NonNull TextView comments,
      @NonNull LinearLayout constraintLayout, @NonNull TextView descriptionField,
      @NonNull ImageView dynamicIndicator, @NonNull LinearLayout horizontalAttachments,
      @NonNull TextView nameField, @NonNull AppCompatButton packageStatusButton,
      @NonNull EditText responseField, @NonNull TextView showImagesButton,
      @NonNull TextView sitePathDetailsField, @NonNull TextView textview,
      @NonNull LinearLayout typeBoolView, @NonNull AppCompatButton typeBoolViewNo,
      @NonNull AppCompatButton typeBoolViewYes, @NonNull TextView typeField,
      @NonNull ImageView typeIcon, @NonNull ImageView unsyncedIcon,
      @NonNull LinearLayout verticalAttachments) {
    this.rootView = rootView;
    this.comments = comments;
    this.constraintLayout = constraintLayout;
    this.descriptionField = descriptionField;
    this.dynamicIndicator = dynamicIndicator;
    this.horizontalAttachments = horizontalAttachments;
    this.nameField = nameField;
    this.packageStatusButton = packageStatusButton;
    this.responseField = responseField;
    this.showImagesButton = showImagesButton;
    this.sitePathDetailsField = sitePathDetailsField;
    this.textview = textview;
    this.typeBoolView = typeBoolView;
    this.typeBoolViewNo = typeBoolViewNo;
    this.typeBoolViewYes = typeBoolViewYes;
    this.typeField = typeField;
    this.typeIcon = typeIcon;
    this.unsyncedIcon = unsyncedIcon;
    this.verticalAttachments = verticalAttachments;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the view bind received, typed as RelativeLayout.
    return rootView;
  }

  /**
   * The parent is null, so the root's layout_* attributes produce no layout params and the view
   * comes back detached.
   */
  @NonNull
  public static ListItemTaskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent only so layout params can be built, and always uses false so the inflater
    // returns the layout root that bind needs.
    View root = inflater.inflate(R.layout.list_item_task, parent, false);
    // parent must be non-null when attachToParent is true, or addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemTaskBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // A break leaves this block with id set to the failing lookup, skipping the remaining lookups
    // and the return.
    missingId: {
      id = R.id.comments;
      TextView comments = ViewBindings.findChildViewById(rootView, id);
      if (comments == null) {
        break missingId;
      }

      id = R.id.constraint_layout;
      LinearLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.description_field;
      TextView descriptionField = ViewBindings.findChildViewById(rootView, id);
      if (descriptionField == null) {
        break missingId;
      }

      id = R.id.dynamic_indicator;
      ImageView dynamicIndicator = ViewBindings.findChildViewById(rootView, id);
      if (dynamicIndicator == null) {
        break missingId;
      }

      id = R.id.horizontalAttachments;
      LinearLayout horizontalAttachments = ViewBindings.findChildViewById(rootView, id);
      if (horizontalAttachments == null) {
        break missingId;
      }

      id = R.id.name_field;
      TextView nameField = ViewBindings.findChildViewById(rootView, id);
      if (nameField == null) {
        break missingId;
      }

      id = R.id.package_status_button;
      AppCompatButton packageStatusButton = ViewBindings.findChildViewById(rootView, id);
      if (packageStatusButton == null) {
        break missingId;
      }

      id = R.id.response_field;
      // The result is cast to the app's EditText here, so a view of another class with this id
      // throws ClassCastException rather than taking the missing-view path.
      EditText responseField = ViewBindings.findChildViewById(rootView, id);
      if (responseField == null) {
        break missingId;
      }

      id = R.id.showImagesButton;
      TextView showImagesButton = ViewBindings.findChildViewById(rootView, id);
      if (showImagesButton == null) {
        break missingId;
      }

      id = R.id.site_path_details_field;
      TextView sitePathDetailsField = ViewBindings.findChildViewById(rootView, id);
      if (sitePathDetailsField == null) {
        break missingId;
      }

      id = R.id.textview;
      TextView textview = ViewBindings.findChildViewById(rootView, id);
      if (textview == null) {
        break missingId;
      }

      // Order decides what is reported. For example, if both type_bool_view_no and unsynced_icon
      // are absent, the exception names type_bool_view_no, since that lookup comes earlier.
      id = R.id.type_bool_view;
      LinearLayout typeBoolView = ViewBindings.findChildViewById(rootView, id);
      if (typeBoolView == null) {
        break missingId;
      }

      id = R.id.type_bool_view_no;
      AppCompatButton typeBoolViewNo = ViewBindings.findChildViewById(rootView, id);
      if (typeBoolViewNo == null) {
        break missingId;
      }

      id = R.id.type_bool_view_yes;
      AppCompatButton typeBoolViewYes = ViewBindings.findChildViewById(rootView, id);
      if (typeBoolViewYes == null) {
        break missingId;
      }

      id = R.id.type_field;
      TextView typeField = ViewBindings.findChildViewById(rootView, id);
      if (typeField == null) {
        break missingId;
      }

      id = R.id.type_icon;
      ImageView typeIcon = ViewBindings.findChildViewById(rootView, id);
      if (typeIcon == null) {
        break missingId;
      }

      id = R.id.unsynced_icon;
      ImageView unsyncedIcon = ViewBindings.findChildViewById(rootView, id);
      if (unsyncedIcon == null) {
        break missingId;
      }

      // The 18th and last lookup; passing it means all required views were found.
      id = R.id.verticalAttachments;
      LinearLayout verticalAttachments = ViewBindings.findChildViewById(rootView, id);
      if (verticalAttachments == null) {
        break missingId;
      }

      // The root is cast only after every child was found, so an absent child is reported before a
      // wrong root class.
      return new ListItemTaskBinding((RelativeLayout) rootView, comments, constraintLayout,
          descriptionField, dynamicIndicator, horizontalAttachments, nameField,
          packageStatusButton, responseField, showImagesButton, sitePathDetailsField, textview,
          typeBoolView, typeBoolViewNo, typeBoolViewYes, typeField, typeIcon, unsyncedIcon,
          verticalAttachments);
    }
    // Reached only through a break, with id naming the absent view. getResourceName yields its
    // package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers never get a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
