/*
 * Scroll callback for a staggered grid. It keeps three pieces of state: the page last asked for,
 * the item count seen then, and whether a load is pending. It calls onLoadMore when the last
 * visible item comes within a threshold of the end.
 */
package com.pellalia;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Asks for the next page when the grid is scrolled near its end. Page 0 is the one already shown;
 * each call passes the next page number and the item count, and no further call comes until the
 * count has grown (or shrunk, which starts again from page 0).
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;

    private final StaggeredGridLayoutManager _layoutManager;
    private int _currentPage = 0;
    private int _previousTotal = 0;
    private boolean _loading = true;

    public EndlessRecyclerViewScrollListener(StaggeredGridLayoutManager layoutManager) {
        _layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int total = _layoutManager.getItemCount();
        int lastVisible = 0;
        // With several spans, each column reports its own last visible position, and the largest
        // one stands for the whole grid.
        for (int p : _layoutManager.findLastVisibleItemPositions(null)) lastVisible = Math.max(lastVisible, p);

        if (total < _previousTotal) {
            _currentPage = 0;
            _previousTotal = total;
            _loading = total == 0;
        }
        if (_loading && total > _previousTotal) {
            _loading = false;
            _previousTotal = total;
        }
        // The threshold is five rows, so it scales with the span count; for example, with 2 spans,
        // 40 items and last visible 31, 31 + 10 > 40, so page 1 is asked for.
        if (!_loading && lastVisible + VISIBLE_THRESHOLD * _layoutManager.getSpanCount() > total) {
            _currentPage++;
            onLoadMore(_currentPage, total);
            _loading = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
