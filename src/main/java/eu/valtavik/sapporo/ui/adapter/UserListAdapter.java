/*
 * Lists users with their name, skills, acknowledgement icon and an optional selection checkbox,
 * and filters them by acknowledgement answer and name. mList holds the rows on screen, while
 * allData keeps the full set that every filter run starts from; userDataRetrieved() must be called
 * after mList is refilled so later filters see the new users. When multiselect is on, a row tap
 * flips its checkbox and the user's membership in selecteds, which selectAll, unSelectAll and each
 * published filter result also change.
 */
package eu.valtavik.sapporo.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.User;
import eu.valtavik.sapporo.databinding.ContactListItemBinding;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private Context context;
    public List<User> mList;
    /**
     * Full user set that filtering reads from, so narrowing mList never loses users.
     */
    private List<User> allData = new ArrayList<>();
    /**
     * Selection follows the User objects themselves, not positions, and is checked with contains
     * on every bind.
     */
    private final List<User> selecteds = new ArrayList<>();
    private int mId;
    private RecyclerView mRecyclerView;

    private final int selectedColor;
    private final int unSelectedColor = Color.WHITE;

    private boolean multiselectEnabled = false;
    private boolean showAliasesOnly = false;
    private boolean hideResponses;
    /**
     * Starts at ACK_ONLY_RESPONDERS, so the first filter run skips users with no answer at all.
     */
    public String ack_filter = ackType.ACK_ONLY_RESPONDERS;

    /**
     * Returns the selection list itself, so callers see and can change the adapter's selection.
     */
    public List<User> getSelecteds(){
        return selecteds;
    }

    public UserListAdapter(final Context context,
                           final boolean multiselectEnabled,
                           List<User> data,
                           boolean showAliasesOnly, boolean hideResponses) {
        mList = data;
        // mList takes the given list as is, while allData gets its own copy of the list's contents
        // at this moment.
        allData.addAll(data);
        this.context = context;
        mId = PreferencesHelper.getUserId(context);
        selectedColor = context.getResources().getColor(R.color.secapp_500_blue_transparent_9);
        this.multiselectEnabled = multiselectEnabled;
        this.showAliasesOnly = showAliasesOnly;
        this.hideResponses = hideResponses;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ContactListItemBinding binding = ContactListItemBinding.inflate(LayoutInflater.from(context), parent, false);
        return new ContactViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ContactViewHolder mHolder = (ContactViewHolder) holder;
        User u = mList.get(position);
        mHolder.mUser = u;
 
        // With showAliasesOnly the name comes from getDisplayNameWithPossibleAlias; otherwise the
        // plain name is shown.
        if (showAliasesOnly) {
            mHolder.binding.contactListItemName.setText(u.getDisplayNameWithPossibleAlias());
        } else {
            mHolder.binding.contactListItemName.setText(u.getName());
        }

        mHolder.binding.contactListItenSkills.setText(u.getSkillsString());

        Resources res = context.getResources();
        if (!hideResponses) {

            @Nullable String ackString = u.getAck_answer();
            // A null answer hides the icon; "ok" and "nok" show their own icons, the empty answer
            // (the ACK_NO_ANSWER value) shows the NA icon, and any other string hides it.
            if (ackString == null) {
                mHolder.binding.contactListItemAvailabilityIcon.setVisibility(View.GONE);
            } else {
                mHolder.binding.contactListItemAvailabilityIcon.setVisibility(View.VISIBLE);
                switch (ackString) {
                    case "ok":
                        mHolder.binding.contactListItemAvailabilityIcon.setImageDrawable(
                                ResourcesCompat.getDrawable(res, R.drawable.ic_message_ok, null));

                        break;
                    case "nok":
                        mHolder.binding.contactListItemAvailabilityIcon.setImageDrawable(
                                ResourcesCompat.getDrawable(res, R.drawable.ic_message_nok, null));

                        break;
                    case "":
                        mHolder.binding.contactListItemAvailabilityIcon.setImageDrawable(
                                ResourcesCompat.getDrawable(res, R.drawable.ic_message_na, null));
                        break;
                    default:
                        mHolder.binding.contactListItemAvailabilityIcon.setVisibility(View.GONE);
                        break;
                }
            }
        } else {
            mHolder.binding.contactListItemAvailabilityIcon.setVisibility(View.GONE);
        }
        // Checkbox state is reset from selecteds on each bind because holders are reused across
        // users.
        mHolder.binding.cbDeleteUser.setChecked(selecteds.contains(u));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ContactListItemBinding binding;
        private User mUser;

        ContactViewHolder(ContactListItemBinding binding) {
            super(binding.getRoot());
            binding.getRoot().setOnClickListener(this);

            // The checkbox is made visible only when multiselect is on; otherwise it keeps the
            // layout's own visibility.
            if (multiselectEnabled) {
                binding.cbDeleteUser.setVisibility(View.VISIBLE);
            }
            this.binding = binding;

            int background = ThemeUtils.getThemeBackgroundColor(context);
            binding.cbDeleteUser.setButtonTintList(ColorStateList.valueOf(background));
        }

        @Override
        public void onClick(View view) {
            // Outside multiselect a tap does nothing. The checkbox and the selecteds entry are
            // flipped separately, so they stay in step only because onBindViewHolder set the
            // checkbox from selecteds.
            if (multiselectEnabled) {
                // Handle Checkbox
                binding.cbDeleteUser.setChecked(!binding.cbDeleteUser.isChecked());

                if (selecteds.contains(mUser)) {
                    selecteds.remove(mUser);
                } else {
                    selecteds.add(mUser);
                }
            }
        }
    }

    public void userDataRetrieved() {
        // Rebuilds the snapshot from the current mList, making that data the base for every later
        // filter run.
        allData = new ArrayList<>();
        allData.addAll(mList);
    }

    @Override
    public Filter getFilter() {

        return new Filter() {

            @Override
            protected void publishResults(CharSequence cs, FilterResults results) {
                // The selection is dropped on every new result so it cannot hold users that are no
                // longer shown.
                selecteds.clear();
                mList = (List) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<User> filtersList = new ArrayList<>();
                // The constraint is lowercased and compared against lowercased names; an empty
                // constraint keeps every user from the chosen category, since any string contains
                // the empty string.
                String letters = constraint.toString().toLowerCase();
                List<User> dataToFilter = new ArrayList<>();

                // ACK_ALL_USER keeps everyone, ACK_ONLY_RESPONDERS keeps users with any non-null
                // answer, and any other value keeps users whose answer equals it exactly. For
                // example, filter "nok" with constraint "an" keeps users who answered "nok" and
                // whose name contains "an".
                switch (ack_filter) {
                    case ackType.ACK_ALL_USER:
                        dataToFilter.addAll(allData);
                        break;
                    case ackType.ACK_ONLY_RESPONDERS:
                        for (User u : allData) {
                            if (u.getAck_answer() != null) {
                                dataToFilter.add(u);
                            }
                        }
                        break;
                    case ackType.ACK_NOK:
                    case ackType.ACK_NO_ANSWER:
                    case ackType.ACK_OK:
                    default:
                        for (User u : allData) {
                            if (u.getAck_answer() != null && u.getAck_answer().equals(ack_filter)) {
                                dataToFilter.add(u);
                            }
                        }
                        break;
                }

                // Filter by name
                for (int i = 0; i < dataToFilter.size(); i++) {
                    User u = dataToFilter.get(i);
                    if (u.getName().toLowerCase().contains(letters.toString())) {
                        filtersList.add(u);
                    }
                }


                results.count = filtersList.size();
                results.values = filtersList;
                return results;
            }
        };
    }

    /**
     * Restricts ack_filter values to these five strings for lint checks; SOURCE retention means
     * nothing of the annotation remains at runtime.
     */
    @StringDef({ackType.ACK_NO_ANSWER, ackType.ACK_NOK, ackType.ACK_OK, ackType.ACK_ALL_USER, ackType.ACK_ONLY_RESPONDERS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ackType {
        String ACK_NO_ANSWER = "";
        String ACK_OK = "ok";
        String ACK_NOK = "nok";
        String ACK_ALL_USER = "all_users";
        String ACK_ONLY_RESPONDERS = "only_responders";
    }

    /**
     * Only stores the category; it takes effect the next time the filter runs.
     */
    public void setFilter(String ack_filter) {
        this.ack_filter = ack_filter;
    }

    public void selectAll() {
        // Removing the visible users first keeps each from appearing twice once they are all added
        // back; selected users outside mList are kept.
        selecteds.removeAll(mList);
        selecteds.addAll(mList);
        notifyDataSetChanged();
    }

    public void unSelectAll() {
        selecteds.clear();
        notifyDataSetChanged();
    }

}
