/*
 * Lays out children in a grid of equal-width, equal-height cells, using as many columns as fit a
 * minimum width, capped by maxColumns. onMeasure sets columns, cellWidth and rowHeight, and
 * onLayout reads those fields, so layout depends on a measure pass having run first.
 */
package com.zaltetia.tiantiancardcounter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class ChoiceGrid extends ViewGroup {
    private final int minimum;
    private final int maxColumns;
    private final int gap;
    private int columns;
    private int cellWidth;
    private int rowHeight;

    ChoiceGrid(Context context, int minimumDp, int maxColumns) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        // The minimum cell width in pixels grows with font scale only above 1.33: for 100dp at
        // density 2, scale 1 gives 200px and scale 2 gives 300px.
        minimum = Math.round(minimumDp * density * Math.max(1f,
                getResources().getConfiguration().fontScale * .75f));
        gap = Math.round(8 * density);
        this.maxColumns = maxColumns;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // With width 1000, gap 16 and minimum 200, 1016/216 gives 4 columns, and cellWidth is then
        // (1000-48)/4 = 238. At least one column is kept even when none fits.
        columns = Math.max(1, Math.min(maxColumns,
                (width + gap) / (minimum + gap)));
        cellWidth = Math.max(1, (width - gap * (columns - 1)) / columns);
        rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        int rows = (getChildCount() + columns - 1) / columns;
        // Every row takes the tallest child's height. With no children there are zero rows and the
        // height is zero.
        int height = rowHeight * rows + gap * Math.max(0, rows - 1);
        setMeasuredDimension(resolveSize(width, widthSpec),
                resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            int column = i % columns;
            int row = i / columns;
            int childLeft = column * (cellWidth + gap);
            int childTop = row * (rowHeight + gap);
            getChildAt(i).layout(childLeft, childTop, childLeft + cellWidth, childTop + rowHeight);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
}
