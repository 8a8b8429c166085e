/*
 * Gives typed access to the voice_message_view_sent layout: a RelativeLayout root with a
 * ProgressBar, an ImageButton and a TextView for the length. bind resolves the three children in
 * the order progressBar, voiceMessageBtn, voiceMessageLength. Both inflate overloads go through
 * it, so every binding returned has all fields non-null.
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

public final class VoiceMessageViewSentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ImageButton voiceMessageBtn;

  @NonNull
  public final TextView voiceMessageLength;

  private VoiceMessageViewSentBinding(@NonNull RelativeLayout rootView,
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
  public static VoiceMessageViewSentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached; the returned root has no parent until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoiceMessageViewSentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.voice_message_view_sent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoiceMessageViewSentBinding bind(@NonNull View rootView) {
    // id holds the first required view that is missing, for the error message.
    int id;
    missingId: {
      id = R.id.progressBar;
      // ViewBindings.findChildViewById searches the root's descendants, not the root itself, and
      // returns null when nothing matches.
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

      // The root cast assumes the layout's top element is a RelativeLayout.
      return new VoiceMessageViewSentBinding((RelativeLayout) rootView, progressBar,
          voiceMessageBtn, voiceMessageLength);
    }
    // getResourceName turns the failing id into its package:type/entry name, so the exception
    // shows which view the layout lacks; when several are missing, only the first in lookup order
    // is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
