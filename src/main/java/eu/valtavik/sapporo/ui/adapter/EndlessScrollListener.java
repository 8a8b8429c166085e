/*
 * Drives paging for a RecyclerView with a linear layout. On each scroll it checks whether the last
 * visible item is within five positions of the end. If the callback reports no load in progress,
 * it advances a page counter and calls onLoadMore. A shrinking item count is taken as a reset, and
 * the counter starts over.
 */
package eu.valtavik.sapporo.ui.adapter;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import javax.annotation.Nonnull;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int mStartingPage = 0;
    private int mCurrentPage = 0;
    private int mLastTotal = 0;

    private LinearLayoutManager mLayoutManager;
    private IsLoadingCallback mIsLoadingCallback;

    public interface IsLoadingCallback {
        boolean isLoading();
    }

    private static final int mVisibleThreshold = 5;

    public EndlessScrollListener(@Nonnull LinearLayoutManager layoutManager, @Nonnull IsLoadingCallback isLoadingCallback) {
        mLayoutManager = layoutManager;
        mIsLoadingCallback = isLoadingCallback;
    }

    @Override
    public void onScrolled(@Nonnull RecyclerView view, int dx, int dy) {
        onScrolledAction();
    }

    public void onScrolledAction() {
        int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
        int totalItemCount = mLayoutManager.getItemCount();
        // Fewer items than last seen restarts paging. For example, a total of 60 that drops to 20
        // sets the page back to 0 and remembers 20.
        if (totalItemCount < mLastTotal) {
            mCurrentPage = mStartingPage;
            mLastTotal = totalItemCount;
        }
        if (totalItemCount > mLastTotal) {
            mLastTotal = totalItemCount;
        }
        boolean isLoading = mIsLoadingCallback.isLoading();
        // Example: with 40 items and last visible 36, 36 + 5 = 41 > 40, so page 1 is requested.
        if (!isLoading && (lastVisiblePosition + mVisibleThreshold) > totalItemCount) {
            mCurrentPage++;
            onLoadMore(mCurrentPage, totalItemCount);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
