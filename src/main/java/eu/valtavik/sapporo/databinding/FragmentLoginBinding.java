/*
 * Binds the views of the fragment_login layout, whose root must be a ConstraintLayout. inflate
 * builds the tree and passes its root to bind, which looks up twelve child views by id in a fixed
 * order and calls the private constructor only when all were found. The first id that resolves to
 * null stops the lookups and is reported by name in a NullPointerException. Callers then read each
 * widget from a final public field and the root from getRoot.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import eu.valtavik.sapporo.R;

public final class FragmentLoginBinding implements ViewBinding {
  /**
   * Private and returned by getRoot; it is the view passed to bind, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout azureHolder;

  @NonNull
  public final Button bLogin;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final ScrollView contentScrollView;

  @NonNull
  public final Spinner environmentSelector;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etUsername;

  @NonNull
  public final TextView forgotPasswordLabel;

  /**
   * A Guideline is a ConstraintLayout positioning helper, yet it is still a required child here,
   * so removing it from the layout makes bind throw.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final AppCompatImageView imageView;

  @NonNull
  public final ImageButton msLoginButton;

  /**
   * Typed as CircularProgressView from the com.github.rahatarmanahmed.cpv library rather than a
   * platform ProgressBar, so code driving it must use that class's methods.
   */
  @NonNull
  public final CircularProgressView pbLogin;

  private FragmentLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout azureHolder, @NonNull Button bLogin, @NonNull LinearLayout content,
      @NonNull ScrollView contentScrollView, @NonNull Spinner environmentSelector,
      @NonNull EditText etPassword, @NonNull EditText etUsername,
      @NonNull TextView forgotPasswordLabel, @NonNull Guideline guideline,
      @NonNull AppCompatImageView imageView, @NonNull ImageButton msLoginButton,
      @NonNull CircularProgressView pbLogin) {
    this.rootView = rootView;
    this.azureHolder = azureHolder;
    this.bLogin = bLogin;
    this.content = content;
    this.contentScrollView = contentScrollView;
    this.environmentSelector = environmentSelector;
    this.etPassword = etPassword;
    this.etUsername = etUsername;
    this.forgotPasswordLabel = forgotPasswordLabel;
    this.guideline = guideline;
    this.imageView = imageView;
    this.msLoginButton = msLoginButton;
    this.pbLogin = pbLogin;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attach, so no layout params are built from a container for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always false here: attaching inside the inflater would make it return the parent, while bind
    // needs the inflated root, so the addView below attaches it instead.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id is overwritten before each lookup so that on a break it holds the first missing view's
    // id; for example a layout lacking both etPassword and pbLogin is reported as missing
    // etPassword, since it is looked up earlier.
    missingId: {
      id = R.id.azureHolder;
      LinearLayout azureHolder = ViewBindings.findChildViewById(rootView, id);
      if (azureHolder == null) {
        break missingId;
      }

      id = R.id.bLogin;
      Button bLogin = ViewBindings.findChildViewById(rootView, id);
      if (bLogin == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.contentScrollView;
      ScrollView contentScrollView = ViewBindings.findChildViewById(rootView, id);
      if (contentScrollView == null) {
        break missingId;
      }

      id = R.id.environmentSelector;
      Spinner environmentSelector = ViewBindings.findChildViewById(rootView, id);
      if (environmentSelector == null) {
        break missingId;
      }

      id = R.id.etPassword;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etUsername;
      EditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.forgotPasswordLabel;
      TextView forgotPasswordLabel = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordLabel == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.imageView;
      AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.ms_login_button;
      ImageButton msLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (msLoginButton == null) {
        break missingId;
      }

      id = R.id.pbLogin;
      CircularProgressView pbLogin = ViewBindings.findChildViewById(rootView, id);
      if (pbLogin == null) {
        break missingId;
      }

      // The cast throws a ClassCastException when the root given to bind is not a
      // ConstraintLayout, even though every child was found.
      return new FragmentLoginBinding((ConstraintLayout) rootView, azureHolder, bLogin, content,
          contentScrollView, environmentSelector, etPassword, etUsername, forgotPasswordLabel,
          guideline, imageView, msLoginButton, pbLogin);
    }
    // Converts the id to its resource name for the error text, so the failure names the view
    // rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
