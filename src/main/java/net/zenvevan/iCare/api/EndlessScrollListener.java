/*
 * Requests further pages when an AbsListView scrolls to within threshold items of its end. The
 * loading flag blocks new requests after loadNextPage returns true. When totalItemCount grows past
 * previousTotal, the flag is cleared, the new total is recorded and page advances by one.
 */
package net.zenvevan.iCare.api;

import android.util.Log;
import android.widget.AbsListView;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    private int threshold = 5;
    private int page = 0;
    private int previousTotal = 0;
    private boolean loading = false;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Log.d("MeasureData", "totalItemCount=" + totalItemCount + ",prev=" + previousTotal + ", loading=" + loading + ",first=" + firstVisibleItem + ", visibles=" + visibleItemCount);
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
            page++;
        }
        // Example: first item 10, 6 visible, threshold 5 gives 21. That is at least a total of 20,
        // so page + 1 is requested.
        if (!loading && ((firstVisibleItem + visibleItemCount + threshold) >= totalItemCount)) {
            loading = loadNextPage(page + 1, totalItemCount);
        }
    }

    /**
     * Resets the baseline count. For example, after the list is cleared, this lets growth be
     * detected again.
     */
    public void setPreviousTotal(int previousTotal) {
        this.previousTotal = previousTotal;
    }

    // returns true if a load was started; no further page is requested until the item count grows
    public abstract boolean loadNextPage(int page, int totalItemsCount);
}
