/*
 * Binds the volume_seekbar layout, a LinearLayout with a SeekBar and a TextView, into typed
 * fields. Either inflate overload creates the tree and calls bind, which requires both children
 * and throws NullPointerException naming the first one it cannot find.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class VolumeSeekbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView volumeSeekBarDialogText;

  private VolumeSeekbarBinding(@NonNull LinearLayout rootView, @NonNull SeekBar seekBar,
      @NonNull TextView volumeSeekBarDialogText) {
    this.rootView = rootView;
    this.seekBar = seekBar;
    this.volumeSeekBarDialogText = volumeSeekBarDialogText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VolumeSeekbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VolumeSeekbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed for layout params only; the result is the new root, attached below if
    // asked, and a null parent with attachToParent true makes addView throw.
    View root = inflater.inflate(R.layout.volume_seekbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VolumeSeekbarBinding bind(@NonNull View rootView) {
    // id holds the first required view that is missing, for the error message.
    int id;
    // Lookups run seekBar first, then volume_seek_bar_dialog_text; if both are missing, id is left
    // at R.id.seekBar and only that one is named.
    missingId: {
      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.volume_seek_bar_dialog_text;
      TextView volumeSeekBarDialogText = ViewBindings.findChildViewById(rootView, id);
      if (volumeSeekBarDialogText == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded.
      return new VolumeSeekbarBinding((LinearLayout) rootView, seekBar, volumeSeekBarDialogText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
