/*
 * Provides a base RecyclerView adapter whose rows come from a DataService list, where a null entry
 * stands for a loading-more row with an indeterminate progress bar. Subclasses create and bind the
 * real item holders through the two abstract methods, while this class routes each position to the
 * loading or item path by checking the entry for null.
 */
package eu.valtavik.sapporo.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data_services.DataService;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

abstract class ServiceboundAdapter <T, U extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<T> mList;
    public final List<T> mSelectedList = new ArrayList<>();

    protected final DataService service;

    protected final Context mContext;

    /**
     * Without a service the adapter starts with an empty list; otherwise it uses whatever
     * service.getList() returns.
     */
    ServiceboundAdapter(DataService service, Context context) {
        mContext = context;
        this.service = service;
        if (service == null) {
            mList = new ArrayList<>();
        } else {
            mList = service.getList();
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    @Override
    public int getItemViewType(int position) {
        // Any null element, such as a placeholder appended while more data loads, is drawn as the
        // loading row.
        return mList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            return onCreateViewHolder(parent);
        }
        return new LoadingViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.list_item_loading_more, parent, false), mContext);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder)holder).progressBar.setIndeterminate(true);
        } else {
            // The unchecked cast holds as long as the subclass's onCreateViewHolder(parent)
            // returns holders of type U.
            onBindItemViewHolder((U)holder, position);
        }
    }

    protected void setActionModeIconColors(Menu menu) {
        // Tinting the action mode icons needs an Activity, so with any other Context this does
        // nothing.
        if (!(mContext instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) mContext;
        ThemeUtils.setActionModeIconColors(activity, menu);
    }

    public abstract RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent);

    public abstract void onBindItemViewHolder(@NonNull final U holder, int position);

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;

        LoadingViewHolder(View itemView, Context context) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar2);

            // The spinner is tinted with the theme color once, when the holder is created, and
            // recycled loading rows keep that tint.
            ThemeUtils.setThemeColorToDrawable(
                progressBar.getIndeterminateDrawable(),
                context);
        }

    }
}
