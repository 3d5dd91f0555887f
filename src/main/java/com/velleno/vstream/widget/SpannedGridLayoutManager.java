/*
 * Each layout pass places every item from scratch: placeItems turns span sizes into cell
 * rectangles, the lowest rectangle bottom gives the content height, and each item is measured and
 * laid out in pixels, shifted up by scrollOffset. scrollVerticallyBy only moves the attached
 * children and updates scrollOffset, which the next layout pass reuses after clamping it to the
 * new content height. A view is attached for every adapter position, not only the visible ones.
 */
package com.velleno.vstream.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical grid of equal cells in which an item may cover several columns and rows. The cell
 * width is the width divided by the column count, the cell height is that width times
 * itemHeightToWidthRatio. Items are placed in adapter order, each in the first free spot (row by
 * row, left to right) where all the cells it covers are free; an item wider than the grid is cut
 * to the column count. The grid scrolls vertically when it is taller than the view.
 */
public class SpannedGridLayoutManager extends RecyclerView.LayoutManager {
    private final GridSpanLookup spanLookup;
    private final int columns;
    private final float cellAspectRatio;

    /**
     * Pixels the content is scrolled up, from 0 to contentHeight minus the visible height.
     */
    private int scrollOffset;
    private int contentHeight;

    public SpannedGridLayoutManager(Context context, GridSpanLookup spanLookup, int columns, float cellAspectRatio) {
        this.spanLookup = spanLookup;
        this.columns = Math.max(1, columns);
        this.cellAspectRatio = cellAspectRatio;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every child is scrapped and laid out again, so the views follow adapter changes.
        detachAndScrapAttachedViews(recycler);
        int itemCount = state.getItemCount();
        if (itemCount == 0) {
            contentHeight = 0;
            scrollOffset = 0;
            return;
        }
        // Integer division: 1000 px wide with no padding and 3 columns gives 333 px cells, leaving
        // 1 px unused at the right; a ratio of 0.5 then makes them 166 px tall.
        int cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / columns;
        int cellHeight = (int) (cellWidth * cellAspectRatio);

        List<Rect> cells = placeItems(itemCount);
        int rows = 0;
        for (Rect r : cells) {
            rows = Math.max(rows, r.bottom);
        }
        contentHeight = rows * cellHeight;
        int maxScroll = Math.max(0, contentHeight - (getHeight() - getPaddingTop() - getPaddingBottom()));
        // Keeps the offset in range when the content has become shorter.
        scrollOffset = Math.min(scrollOffset, maxScroll);

        Rect insets = new Rect();
        for (int position = 0; position < itemCount; position++) {
            Rect r = cells.get(position);
            View view = recycler.getViewForPosition(position);
            addView(view);
            // Decoration insets and margins are taken out of the span's area, so the view plus
            // them fills its cells exactly.
            calculateItemDecorationsForChild(view, insets);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            int width = r.width() * cellWidth;
            int height = r.height() * cellHeight;
            int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, width - insets.left - insets.right
                    - lp.leftMargin - lp.rightMargin), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, height - insets.top - insets.bottom
                    - lp.topMargin - lp.bottomMargin), View.MeasureSpec.EXACTLY);
            view.measure(widthSpec, heightSpec);
            int left = getPaddingLeft() + r.left * cellWidth + lp.leftMargin;
            // Row r starts at r times cellHeight less the scroll, so rows above the offset get
            // negative tops.
            int top = getPaddingTop() + r.top * cellHeight - scrollOffset + lp.topMargin;
            layoutDecorated(view, left, top, left + width - lp.leftMargin - lp.rightMargin,
                    top + height - lp.topMargin - lp.bottomMargin);
        }
    }

    /**
     * Cell rectangles (in columns and rows) of every item, by adapter position.
     */
    private List<Rect> placeItems(int itemCount) {
        List<Rect> cells = new ArrayList<>(itemCount);
        List<boolean[]> taken = new ArrayList<>();
        for (int position = 0; position < itemCount; position++) {
            // Without a lookup every item takes one cell, which gives a plain grid.
            SpanInfo span = spanLookup == null ? SpanInfo.SINGLE_CELL : spanLookup.getSpanInfo(position);
            int colSpan = Math.max(1, Math.min(columns, span.columnSpan));
            int rowSpan = Math.max(1, span.rowSpan);
            int row = 0;
            int col = 0;
            search:
            for (row = 0; ; row++) {
                for (col = 0; col + colSpan <= columns; col++) {
                    if (isFree(taken, row, col, rowSpan, colSpan)) {
                        break search;
                    }
                }
            }
            for (int r = row; r < row + rowSpan; r++) {
                // Grows the occupancy table as spans reach new rows.
                while (taken.size() <= r) {
                    taken.add(new boolean[columns]);
                }
                for (int c = col; c < col + colSpan; c++) {
                    taken.get(r)[c] = true;
                }
            }
            // The Rect holds cell units, with left and right as columns and top and bottom as
            // rows, bottom exclusive; a 2x2 item at row 1, column 0 gives (0, 1, 2, 3).
            cells.add(new Rect(col, row, col + colSpan, row + rowSpan));
        }
        return cells;
    }

    private boolean isFree(List<boolean[]> taken, int row, int col, int rowSpan, int colSpan) {
        // Rows not yet in taken hold nothing, so only rows below the table size are checked.
        for (int r = row; r < row + rowSpan && r < taken.size(); r++) {
            for (int c = col; c < col + colSpan; c++) {
                if (taken.get(r)[c]) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int maxScroll = Math.max(0, contentHeight - (getHeight() - getPaddingTop() - getPaddingBottom()));
        // Clamps between top and bottom: at offset 100 with maxScroll 120, a dy of 50 gives 120
        // and consumes 20; returning less than dy tells RecyclerView that the edge was reached.
        int newOffset = Math.max(0, Math.min(maxScroll, scrollOffset + dy));
        int consumed = newOffset - scrollOffset;
        scrollOffset = newOffset;
        offsetChildrenVertical(-consumed);
        return consumed;
    }

    public interface GridSpanLookup {
        SpanInfo getSpanInfo(int position);
    }

    public static class SpanInfo {
        static final SpanInfo SINGLE_CELL = new SpanInfo(1, 1);

        public final int columnSpan;
        public final int rowSpan;

        public SpanInfo(int columnSpan, int rowSpan) {
            this.columnSpan = columnSpan;
            this.rowSpan = rowSpan;
        }
    }
}
