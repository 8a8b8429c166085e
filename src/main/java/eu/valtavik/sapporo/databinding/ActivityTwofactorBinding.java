/*
 * Binds the activity_twofactor layout to nine typed view fields plus its RelativeLayout root.
 * Eight of them are found by searching under the root. mainContent is the root itself, so
 * mainContent and getRoot return the same object. inflate creates the tree and passes it to bind,
 * which throws on the first missing child rather than building a partial binding.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputEditText;

import eu.valtavik.sapporo.R;

public final class ActivityTwofactorBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextInputEditText inputCodeField;

  /**
   * Holds the same RelativeLayout as rootView, not a separate child view.
   */
  @NonNull
  public final RelativeLayout mainContent;

  @NonNull
  public final ImageView screenImage;

  @NonNull
  public final TextView title;

  @NonNull
  public final Button twoFLoginButton;

  @NonNull
  public final TextView twoFactorCodeExpiration;

  @NonNull
  public final TextView twofactorHint;

  private ActivityTwofactorBinding(@NonNull RelativeLayout rootView, @NonNull AppBarLayout appbar,
      @NonNull Button cancelButton, @NonNull TextInputEditText inputCodeField,
      @NonNull RelativeLayout mainContent, @NonNull ImageView screenImage, @NonNull TextView title,
      @NonNull Button twoFLoginButton, @NonNull TextView twoFactorCodeExpiration,
      @NonNull TextView twofactorHint) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.cancelButton = cancelButton;
    this.inputCodeField = inputCodeField;
    this.mainContent = mainContent;
    this.screenImage = screenImage;
    this.title = title;
    this.twoFLoginButton = twoFLoginButton;
    this.twoFactorCodeExpiration = twoFactorCodeExpiration;
    this.twofactorHint = twofactorHint;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTwofactorBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is not attached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTwofactorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with the flag false so parent only supplies layout params. Attaching happens below
    // when asked, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_twofactor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTwofactorBinding bind(@NonNull View rootView) {
    // Each lookup first stores its ID in id, so the exception after a break names the view whose
    // lookup returned null.
    int id;
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.input_code_field;
      TextInputEditText inputCodeField = ViewBindings.findChildViewById(rootView, id);
      if (inputCodeField == null) {
        break missingId;
      }

      // The root carries this view's ID, and a search through the root's children would not match
      // the root itself, so it is taken by casting rootView. This step neither sets id nor breaks
      // out; a non-RelativeLayout root fails here with ClassCastException.
      RelativeLayout mainContent = (RelativeLayout) rootView;

      id = R.id.screen_image;
      ImageView screenImage = ViewBindings.findChildViewById(rootView, id);
      if (screenImage == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.two_f_login_button;
      Button twoFLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (twoFLoginButton == null) {
        break missingId;
      }

      id = R.id.two_factor_code_expiration;
      TextView twoFactorCodeExpiration = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorCodeExpiration == null) {
        break missingId;
      }

      id = R.id.twofactor_hint;
      TextView twofactorHint = ViewBindings.findChildViewById(rootView, id);
      if (twofactorHint == null) {
        break missingId;
      }

      // rootView and mainContent are passed as the same reference, and both end up in the binding.
      return new ActivityTwofactorBinding((RelativeLayout) rootView, appbar, cancelButton,
          inputCodeField, mainContent, screenImage, title, twoFLoginButton, twoFactorCodeExpiration,
          twofactorHint);
    }
    // Reached only through a break. An absent title, for example, gives a message ending in
    // package:id/title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
