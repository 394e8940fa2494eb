/*
 * Builds page chrome: a background drawable that fills the body colour and paints a
 * header-coloured band across the root view's top padding, and a wrapper that lays a top shadow
 * over a ScrollView and fades the shadow in as the content scrolls. Both are static factories with
 * no shared state.
 */
package com.zaltetia.tiantiancardcounter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

final class HeaderChrome {
    static final int COLOR = Color.rgb(238, 240, 228);
    static final int DIVIDER = Color.rgb(221, 226, 211);
    static final int PAGE_INSET_DP = 16;

    static Drawable pageBackground(final View root, final int bodyColor) {
        return new Drawable() {
            private final Paint paint = new Paint();

            @Override
            public void draw(Canvas canvas) {
                // The body colour fills the whole bounds first, then the band is painted over it
                // from y = 0 to root.getPaddingTop(). Width and padding are read on every draw, so
                // a later padding change moves the band on the next redraw.
                paint.setColor(bodyColor);
                canvas.drawRect(getBounds(), paint);
                paint.setColor(COLOR);
                canvas.drawRect(0, 0, root.getWidth(), root.getPaddingTop(), paint);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.OPAQUE;
            }
        };
    }

    static FrameLayout scrollViewport(Context context, ScrollView scrollView) {
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout viewport = new FrameLayout(context);
        // The scroll view is added before the shadow, so FrameLayout draws the shadow on top of
        // it.
        viewport.addView(scrollView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        View shadow = new View(context);
        shadow.setBackground(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.argb(24, 16, 47, 50), Color.TRANSPARENT}));
        // The shadow starts fully transparent, so nothing shows while the content is at its top.
        shadow.setAlpha(0f);
        shadow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        viewport.addView(shadow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(8 * density),
                Gravity.TOP));
        // Alpha rises linearly over the first 12 dp of scroll and then stays at 1. For example, at
        // density 2 the ramp is 24 px, so scrollY 12 gives 0.5. This replaces any scroll-change
        // listener set earlier on the scroll view.
        scrollView.setOnScrollChangeListener((view, scrollX, scrollY, previousX, previousY) ->
                shadow.setAlpha(Math.min(1f, scrollY / (12f * density))));
        return viewport;
    }
}
