/*
 * Draws a filled triangle with its apex on the top edge, centered horizontally on another view, so
 * it points up at the selected choice.
 */
package com.zaltetia.tiantiancardcounter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class ChoicePointer extends View {
    private final View selected;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path triangle = new Path();

    ChoicePointer(Context context, View selected, int color) {
        super(context);
        this.selected = selected;
        paint.setColor(color);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (selected == null) return;
        int[] selectedAt = new int[2];
        int[] own = new int[2];
        selected.getLocationInWindow(selectedAt);
        getLocationInWindow(own);
        // Comparing the window coordinates of both views gives the selected view's center in this
        // view's own x coordinates, even when the views have different parents. The base is 20dp
        // wide and spans the full height.
        float center = selectedAt[0] - own[0] + selected.getWidth() / 2f;
        float width = 10 * getResources().getDisplayMetrics().density;
        triangle.reset();
        triangle.moveTo(center, 0);
        triangle.lineTo(center + width, getHeight());
        triangle.lineTo(center - width, getHeight());
        triangle.close();
        canvas.drawPath(triangle, paint);
    }
}
