/*
 * Binds a chat row layout with a LinearLayout root and two required TextViews, one for the
 * added-user or topic text and one for the message time. bind resolves both ids and returns the
 * binding, or throws naming the missing one. The inflate overloads inflate the layout and call
 * bind on its root.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.valtavik.sapporo.R;

public final class ChatAdduserAndTopicBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView chatAdduserTopicTextview;

  @NonNull
  public final TextView chatMessageTime;

  private ChatAdduserAndTopicBinding(@NonNull LinearLayout rootView,
      @NonNull TextView chatAdduserTopicTextview, @NonNull TextView chatMessageTime) {
    this.rootView = rootView;
    this.chatAdduserTopicTextview = chatAdduserTopicTextview;
    this.chatMessageTime = chatMessageTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatAdduserAndTopicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatAdduserAndTopicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps root as the layout's own root view for bind.
    // Attaching afterwards with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.chat_adduser_and_topic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatAdduserAndTopicBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.chat_adduser_topic_textview;
      TextView chatAdduserTopicTextview = ViewBindings.findChildViewById(rootView, id);
      if (chatAdduserTopicTextview == null) {
        break missingId;
      }

      // Reached only when the topic text view was found; if both views are missing, the message
      // names chat_adduser_topic_textview.
      id = R.id.chatMessageTime;
      TextView chatMessageTime = ViewBindings.findChildViewById(rootView, id);
      if (chatMessageTime == null) {
        break missingId;
      }

      // The LinearLayout cast assumes the layout's root type and throws ClassCastException
      // otherwise.
      return new ChatAdduserAndTopicBinding((LinearLayout) rootView, chatAdduserTopicTextview,
          chatMessageTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
