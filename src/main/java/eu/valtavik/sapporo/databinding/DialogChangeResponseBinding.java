/*
 * Binds the change-response dialog layout, whose root is a ScrollView, to typed fields: a message
 * EditText, a LinearLayout holding quick replies, and two RadioButtons. inflate creates the tree
 * from R.layout.dialog_change_response and delegates to bind. bind looks up the four children in a
 * fixed order and either returns a fully populated binding or throws an exception naming the first
 * id it could not find.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class DialogChangeResponseBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText etMessage;

  @NonNull
  public final LinearLayout llQuickReplyContainer;

  @NonNull
  public final RadioButton rbNOK;

  @NonNull
  public final RadioButton rbOK;

  private DialogChangeResponseBinding(@NonNull ScrollView rootView, @NonNull EditText etMessage,
      @NonNull LinearLayout llQuickReplyContainer, @NonNull RadioButton rbNOK,
      @NonNull RadioButton rbOK) {
    this.rootView = rootView;
    this.etMessage = etMessage;
    this.llQuickReplyContainer = llQuickReplyContainer;
    this.rbNOK = rbNOK;
    this.rbOK = rbOK;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChangeResponseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChangeResponseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the ScrollView root that bind casts. When
    // attachToParent is true, parent must be non-null, or addView throws.
    View root = inflater.inflate(R.layout.dialog_change_response, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChangeResponseBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below when a required view is missing.
    int id;
    // The lookups run in a fixed order and stop at the first miss. For example, if etMessage is
    // found but llQuickReplyContainer is null, id stays R.id.llQuickReplyContainer, and rbNOK and
    // rbOK are never searched.
    missingId: {
      id = R.id.etMessage;
      EditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.llQuickReplyContainer;
      LinearLayout llQuickReplyContainer = ViewBindings.findChildViewById(rootView, id);
      if (llQuickReplyContainer == null) {
        break missingId;
      }

      id = R.id.rbNOK;
      RadioButton rbNOK = ViewBindings.findChildViewById(rootView, id);
      if (rbNOK == null) {
        break missingId;
      }

      id = R.id.rbOK;
      RadioButton rbOK = ViewBindings.findChildViewById(rootView, id);
      if (rbOK == null) {
        break missingId;
      }

      // The root view must be a ScrollView for this cast to succeed.
      return new DialogChangeResponseBinding((ScrollView) rootView, etMessage,
          llQuickReplyContainer, rbNOK, rbOK);
    }
    // id names the view whose lookup triggered the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
