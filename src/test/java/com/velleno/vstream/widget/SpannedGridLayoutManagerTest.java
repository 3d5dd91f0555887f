/*
 * Tests SpannedGridLayoutManager's placement of tiles. The span lookup gives item 0 a square of
 * big by big cells and every other item one cell. The grid is measured and laid out at 600 by
 * 2000, and each child's bounds are read back from the layout manager.
 */
package com.velleno.vstream.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.velleno.vstream.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class SpannedGridLayoutManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A bare adapter of empty views; only the item count matters for layout.
     */
    private static class Tiles extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int count;

        Tiles(int count) {
            this.count = count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    /** Lays out a grid where item 0 covers big x big cells, as the live view's mosaic does. */
    private RecyclerView grid(int columns, int big, int items, float ratio) {
        RecyclerView rv = new RecyclerView(context);
        // Arguments: context, span lookup, column count, and cell height as a fraction of cell
        // width.
        rv.setLayoutManager(new SpannedGridLayoutManager(context, new SpannedGridLayoutManager.GridSpanLookup() {
            @Override
            public SpannedGridLayoutManager.SpanInfo getSpanInfo(int position) {
                return position == 0 ? new SpannedGridLayoutManager.SpanInfo(big, big)
                        : new SpannedGridLayoutManager.SpanInfo(1, 1);
            }
        }, columns, ratio));
        rv.setAdapter(new Tiles(items));
        // 2000 px is taller than the three 100 px rows, so every item gets a child view.
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 2000);
        return rv;
    }

    private static Rect bounds(RecyclerView rv, int position) {
        View v = rv.getLayoutManager().findViewByPosition(position);
        return new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    @Test
    public void sixWayMosaicPutsTheBigTileTopLeftAndFillsAroundIt() {
        // 3 columns of 200 px, cells 0.5 as high as wide: 100 px.
        RecyclerView rv = grid(3, 2, 6, 0.5f);
        assertEquals(6, rv.getChildCount());
        // The 2 by 2 tile spans two 200 px columns and two 100 px rows.
        assertEquals(new Rect(0, 0, 400, 200), bounds(rv, 0));
        // Items 1 and 2 stack in the free third column beside the big tile.
        assertEquals(new Rect(400, 0, 600, 100), bounds(rv, 1));
        assertEquals(new Rect(400, 100, 600, 200), bounds(rv, 2));
        // The next three items fill the third row from left to right.
        assertEquals(new Rect(0, 200, 200, 300), bounds(rv, 3));
        assertEquals(new Rect(200, 200, 400, 300), bounds(rv, 4));
        assertEquals(new Rect(400, 200, 600, 300), bounds(rv, 5));
    }
}
