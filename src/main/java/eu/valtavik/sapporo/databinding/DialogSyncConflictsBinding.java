/*
 * Binds the dialog_sync_conflicts layout, whose root is a RelativeLayout. It exposes nine
 * children: four Buttons (accept, acceptAllLocal, acceptAllRemote, cancel), three LinearLayouts
 * (buttons, columns, container) and two TextViews (helpText, title). Both inflate overloads
 * inflate the layout and then call bind. bind resolves the nine ids in a fixed order and either
 * builds the holder or throws naming the first one absent.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class DialogSyncConflictsBinding implements ViewBinding {
  /**
   * The root is typed RelativeLayout, so getRoot returns that type and bind casts the inflated
   * view to it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button accept;

  @NonNull
  public final Button acceptAllLocal;

  @NonNull
  public final Button acceptAllRemote;

  /**
   * buttons is a LinearLayout, separate from the four Button fields; it is looked up by its own id
   * like the rest.
   */
  @NonNull
  public final LinearLayout buttons;

  @NonNull
  public final Button cancel;

  @NonNull
  public final LinearLayout columns;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView helpText;

  @NonNull
  public final TextView title;

  private DialogSyncConflictsBinding(@NonNull RelativeLayout rootView, @NonNull Button accept,
      @NonNull Button acceptAllLocal, @NonNull Button acceptAllRemote,
      @NonNull LinearLayout buttons, @NonNull Button cancel, @NonNull LinearLayout columns,
      @NonNull LinearLayout container, @NonNull TextView helpText, @NonNull TextView title) {
    this.rootView = rootView;
    this.accept = accept;
    this.acceptAllLocal = acceptAllLocal;
    this.acceptAllRemote = acceptAllRemote;
    this.buttons = buttons;
    this.cancel = cancel;
    this.columns = columns;
    this.container = container;
    this.helpText = helpText;
    this.title = title;
  }

  /**
   * getRoot narrows the return type to RelativeLayout, so callers need no cast to use
   * RelativeLayout methods on the root.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSyncConflictsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSyncConflictsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that only the addView below attaches the view; passing attachToParent
    // true with a null parent fails at that call.
    View root = inflater.inflate(R.layout.dialog_sync_conflicts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSyncConflictsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Lookups stop at the first absent view. If accept, acceptAllLocal and acceptAllRemote are
    // found but buttons is not, id is left at R.id.buttons, and the cancel to title lookups never
    // run.
    missingId: {
      id = R.id.accept;
      Button accept = ViewBindings.findChildViewById(rootView, id);
      if (accept == null) {
        break missingId;
      }

      id = R.id.accept_all_local;
      Button acceptAllLocal = ViewBindings.findChildViewById(rootView, id);
      if (acceptAllLocal == null) {
        break missingId;
      }

      id = R.id.accept_all_remote;
      Button acceptAllRemote = ViewBindings.findChildViewById(rootView, id);
      if (acceptAllRemote == null) {
        break missingId;
      }

      id = R.id.buttons;
      LinearLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.columns;
      LinearLayout columns = ViewBindings.findChildViewById(rootView, id);
      if (columns == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.helpText;
      TextView helpText = ViewBindings.findChildViewById(rootView, id);
      if (helpText == null) {
        break missingId;
      }

      // title is resolved last, so a layout missing only title reaches this break after all eight
      // earlier lookups succeeded.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root; a layout whose root is, say, a LinearLayout fails
      // here with ClassCastException.
      return new DialogSyncConflictsBinding((RelativeLayout) rootView, accept, acceptAllLocal,
          acceptAllRemote, buttons, cancel, columns, container, helpText, title);
    }
    // getResourceName turns the failing id into its readable resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
