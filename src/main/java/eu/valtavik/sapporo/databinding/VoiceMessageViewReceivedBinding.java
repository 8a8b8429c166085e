/*
 * Binds the voice_message_view_received layout, a RelativeLayout holding a progress bar, a play
 * button and a length label, to typed fields. inflate builds the view tree and hands it to bind,
 * which looks up each required child by id in a fixed order and builds the binding only when all
 * three are found. If any is missing, bind throws with the resource name of the first missing id
 * instead of returning a partial binding.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class VoiceMessageViewReceivedBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ImageButton voiceMessageBtn;

  @NonNull
  public final TextView voiceMessageLength;

  private VoiceMessageViewReceivedBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar progressBar, @NonNull ImageButton voiceMessageBtn,
      @NonNull TextView voiceMessageLength) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.voiceMessageBtn = voiceMessageBtn;
    this.voiceMessageLength = voiceMessageLength;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoiceMessageViewReceivedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoiceMessageViewReceivedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToParent false gives the root the parent's layout params but
    // returns the root itself; attaching is done below.
    View root = inflater.inflate(R.layout.voice_message_view_received, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoiceMessageViewReceivedBinding bind(@NonNull View rootView) {
    // id holds the first required view that is missing, for the error message.
    int id;
    // Each break leaves the block with id still set to the lookup that failed; for example, if
    // progressBar is found but voiceMessageBtn is not, id is R.id.voiceMessageBtn and the message
    // names it.
    missingId: {
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.voiceMessageBtn;
      ImageButton voiceMessageBtn = ViewBindings.findChildViewById(rootView, id);
      if (voiceMessageBtn == null) {
        break missingId;
      }

      id = R.id.voiceMessageLength;
      TextView voiceMessageLength = ViewBindings.findChildViewById(rootView, id);
      if (voiceMessageLength == null) {
        break missingId;
      }

      return new VoiceMessageViewReceivedBinding((RelativeLayout) rootView, progressBar,
          voiceMessageBtn, voiceMessageLength);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
