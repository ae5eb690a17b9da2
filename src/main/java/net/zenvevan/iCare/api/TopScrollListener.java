/*
 * Works like EndlessScrollListener, but loads earlier pages near the top of the list instead of
 * the bottom. A request is made whenever the first visible index is below threshold and no load is
 * pending. The loading flag clears once the item count exceeds previousTotal, which also advances
 * page.
 */
package net.zenvevan.iCare.api;

import android.util.Log;
import android.widget.AbsListView;

public abstract class TopScrollListener implements AbsListView.OnScrollListener {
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
        // Example: firstVisibleItem 3 is below threshold 5, so page + 1 is requested unless a load
        // is still pending.
        if (!loading && (firstVisibleItem < threshold)) {
            loading = loadNextPage(page + 1, totalItemCount);
        }
    }

    /**
     * Lets callers set the count that must be exceeded before the next load is considered
     * finished.
     */
    public void setPreviousTotal(int previousTotal) {
        this.previousTotal = previousTotal;
    }

    public abstract boolean loadNextPage(int page, int totalItemsCount);
}
