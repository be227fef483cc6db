/*
 * Draws a thin colored line below each list row; getItemOffsets reserves that row's bottom space,
 * and onDraw paints the line there using the same stroke width.
 */
package com.eltetia.android.ota_client.access_log;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();

    public DividerItemDecoration(final Context context, int color, float widthInDp) {
        paint.setColor(color);
        // Converts dp to pixels for the current screen; at a density of 2.0, 1 dp gives a 2 px
        // stroke.
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInDp, context.getResources().getDisplayMetrics()));
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        int position = ((RecyclerView.LayoutParams)view.getLayoutParams()).getViewLayoutPosition();
        if (position < state.getItemCount()) {
            // The bottom offset equals the stroke width truncated to whole pixels, leaving room
            // for the line under the row.
            outRect.set(0, 0, 0, (int) paint.getStrokeWidth());
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        // Half the stroke, so a line centered on this y lies inside the reserved gap; a 2 px
        // stroke sits 1 px below the row.
        final int inset = (int) (paint.getStrokeWidth() / 2);
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View view = parent.getChildAt(i);
            int position = ((RecyclerView.LayoutParams)view.getLayoutParams()).getViewLayoutPosition();
            if (position < state.getItemCount()) {
                c.drawLine(view.getLeft(), view.getBottom() + inset, view.getRight(), view.getBottom() + inset, paint);
            }
        }
    }
}
