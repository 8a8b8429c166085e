/*
 * Binds messages as thread entries: each row runs an entry animation and, for a reply, shows its
 * root parent's first child rather than the reply itself.
 */
package eu.valtavik.sapporo.ui.adapter;

import android.app.Activity;

import androidx.annotation.NonNull;

import eu.valtavik.sapporo.data.Alarm;

public class ThreadedMessageAdapter extends MessageAdapter {

    public ThreadedMessageAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public void onBindItemViewHolder(@NonNull MessageViewHolder holder, int position) {
        runEnterAnimation(holder.itemView, position);
        Alarm msg = mList.get(position);

        // If this message is a reply, show the first child of its root parent instead.
        if (msg.getRoot_parent_id() != 0) {
            Alarm root = msg.getRootParent();
            // If the root is not found or has no children, the reply itself is bound.
            if (root != null && root.getChildren().size() > 0) {
                msg = (Alarm) root.getChildren().get(0);
            }
        }

        holder.bind(msg);

    }
}
