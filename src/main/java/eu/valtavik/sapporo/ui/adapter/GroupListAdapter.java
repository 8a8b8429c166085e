/*
 * Lists groups in a RecyclerView backed by the group data service, showing each group's name and
 * its user and group counts. Each bound row stores its Group as the view tag and is registered for
 * the activity's context menu. A tap opens that menu when chat creation is enabled in the main
 * company. A long press returns true, so the context menu does not open that way.
 */
package eu.valtavik.sapporo.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import eu.valtavik.sapporo.data.model.Group;
import eu.valtavik.sapporo.data_services.GroupDataService;
import eu.valtavik.sapporo.databinding.GroupListItemBinding;
import eu.valtavik.sapporo.misc.PreferencesHelper;

public class GroupListAdapter extends ServiceboundAdapter<Group, GroupListAdapter.GroupViewHolder> {

    private Activity mContext;

    public GroupListAdapter(final Activity context) {
        super(GroupDataService.getInstance(), context);
        mContext = context;
    }

    @Override
    public void onBindItemViewHolder(GroupViewHolder holder, int position) {
        Group Group = mList.get(position);
        holder.bind(Group);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        GroupListItemBinding binding =
                GroupListItemBinding.inflate(LayoutInflater.from(mContext), parent, false);
        return new GroupViewHolder(binding);
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final GroupListItemBinding binding;

        GroupViewHolder(GroupListItemBinding binding) {
            super(binding.getRoot());
            binding.getRoot().setOnClickListener(this);
            binding.getRoot().setOnLongClickListener(this);
            this.binding = binding;
        }

        public void bind(Group group) {
            // The tag lets code holding only the row view read back its group.
            binding.getRoot().setTag(group);
            binding.name.setText(group.getName());
            binding.users.setText(String.valueOf(group.getUsers()));
            binding.groups.setText(String.valueOf(group.getGroups()));
            // Runs on every bind, including rebinds of the same recycled root view.
            mContext.registerForContextMenu(binding.getRoot());
        }

        @Override
        public void onClick(View view) {

            if (PreferencesHelper.chatCreationEnabledInMainCompany(mContext)) {
                mContext.openContextMenu(binding.getRoot());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Consuming the long press keeps it from opening the context menu, so the tap is the
            // only way to open it.
            return true;
        }
    }
}
