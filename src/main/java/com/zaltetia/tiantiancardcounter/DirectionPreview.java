/*
 * Draws a schematic phone showing where the game picture and hand sit for the chosen direction. It
 * also provides small outline icons for the direction buttons. `direction()` stores the value,
 * updates the accessibility text and triggers a redraw. `onDraw` fits a fixed 360×300 design space
 * into the view and picks a landscape or portrait phone. `phone()` draws the frame, then clips and
 * rotates the game table to fit the frame. All helpers share one `Paint`, so each sets the
 * attributes it needs before drawing.
 */
package com.zaltetia.tiantiancardcounter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

final class DirectionPreview extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Compared by string in `onDraw`. Any value other than "自动" or "横向" is drawn as a portrait
     * phone.
     */
    private String direction = "横向";

    DirectionPreview(Context context) {
        super(context);
    }

    void direction(String value) {
        direction = value;
        setContentDescription("屏幕方向图示：" + value);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Fits the 360×300 design space inside the view, centred. For example, a 330×300px view
        // gives a scale of min(0.917, 1.0) = 0.917.
        float scale = Math.min(getWidth() / 360f, getHeight() / 300f);
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.scale(scale, scale);

        if (direction.equals("自动")) {
            phone(canvas, 0, -32, 294f, 156f, 0);
            label(canvas, "自动识别方向", 0, 100, 17, 0xff116064);
        } else if (direction.equals("横向")) {
            phone(canvas, 0, 0, 320f, 174f, 0);
        } else {
            // "竖屏" turns the game a quarter turn counter-clockwise and "反向" a quarter turn
            // clockwise. "立屏" and any unknown value leave it upright.
            float rotation = direction.equals("竖屏") ? -90
                    : (direction.equals("反向") ? 90 : 0);
            phone(canvas, 0, 0, 154f, 268f, (int) rotation);
        }
        canvas.restore();
    }

    private void phone(Canvas canvas, float cx, float cy, float width, float height,
                       int rotation) {
        canvas.save();
        canvas.translate(cx, cy);
        float halfWidth = width / 2f;
        float halfHeight = height / 2f;
        box(canvas, -halfWidth, -halfHeight, width, height, 19f, 0xff243b3c);
        box(canvas, -halfWidth + 5, -halfHeight + 5, width - 10, height - 10, 15f, 0xffd6e7df);
        canvas.save();
        // Confines the game table to the screen area inside the bezel, so a rotated table cannot
        // spill over the frame.
        canvas.clipRect(-halfWidth + 10, -halfHeight + 12,
                halfWidth - 10, halfHeight - 14);
        canvas.rotate(rotation);
        // When rotated, the table's sides are swapped so its long side runs along the phone's tall
        // side. For the 154×268 portrait phone, this gives a 244×134 table.
        float gameWidth = rotation == 0 ? width - 20 : height - 24;
        float gameHeight = rotation == 0 ? height - 26 : width - 20;
        table(canvas, gameWidth, gameHeight);
        canvas.restore();
        // Drawn after the restore, so the dark rank strip and the gesture bar stay unrotated on
        // the phone itself.
        box(canvas, -halfWidth + 12, -halfHeight + 16, width - 24, 22, 4f, 0xff252b34);
        label(canvas, "大 小 2 A K Q J 10 9", 0, -halfHeight + 31,
                Math.min(10f, (width - 24) / 22f), 0xfff8f5ec);
        box(canvas, -width * 0.17f, halfHeight - 10, width * 0.34f, 3, 2f, 0xff102f32);
        canvas.restore();
    }

    private void table(Canvas canvas, float width, float height) {
        box(canvas, -width / 2f, -height / 2f, width, height, 8f, 0xffb5d1c9);
        label(canvas, "游戏画面", 0, -height * 0.10f,
                Math.min(17f, width * 0.11f), 0xff52766b);
        float topPlayersY = -height * 0.05f;
        avatar(canvas, -width / 2f + 18, topPlayersY);
        avatar(canvas, width / 2f - 18, topPlayersY);

        String[] ranks = {"2", "A", "K", "Q", "J", "10", "9", "8", "7"};
        // Card width is capped at 22 units and shrinks so nine cards fit. At a width of 300,
        // (300−16)/9 ≈ 31.6 is capped to 22.
        float cardWidth = Math.min(22f, ((width - 16) / ranks.length));
        float cardHeight = Math.min(37f, height * 0.25f);
        for (int i = 0; i < ranks.length; i++) {
            // Centres the row on x = 0. Offsets run from −4.5 to +3.5 card widths, and each card
            // is one unit narrower than its slot to leave a gap.
            float offset = (i - ranks.length / 2f) * cardWidth;
            float cy = height / 2f - cardHeight;
            box(canvas, offset, cy - 8, cardWidth - 1, cardHeight, 3f, 0xfffffcf5);
            label(canvas, ranks[i], offset + cardWidth / 2f, cy + 8,
                    Math.min(13f, cardWidth * 0.60f), i % 3 == 0 ? 0xffb54c41 : 0xff263b3d);
        }
        box(canvas, -12, -10, 24, 30, 3f, 0xfffffcf5);
        label(canvas, "A", 0, 10, 15, 0xff263b3d);
    }

    private void avatar(Canvas canvas, float cx, float cy) {
        paint.setColor(0xff739e91);
        canvas.drawCircle(cx, cy, 11, paint);
        paint.setColor(0xffe5eee5);
        canvas.drawCircle(cx, cy - 3, 4, paint);
        canvas.drawOval(cx - 6, cy + 2, cx + 6, cy + 8, paint);
    }

    private void box(Canvas canvas, float left, float top, float width, float height,
                     float radius, int color) {
        paint.setColor(color);
        canvas.drawRoundRect(left, top, left + width, top + height, radius, radius, paint);
    }

    private void label(Canvas canvas, String text, float cx, float y,
                       float size, int color) {
        paint.setColor(color);
        // The paint is shared with `box` and `avatar`, so every text attribute is set on each call
        // rather than relied on from an earlier call.
        paint.setTextSize(size);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, cx, y, paint);
    }

    static final class DirectionIcon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int index;

        DirectionIcon(int index) {
            this.index = index;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            // Maps a 30×28 design grid onto whatever bounds the button gives the icon.
            canvas.scale(getBounds().width() / 30f, getBounds().height() / 28f);
            paint.setColor(0xff116064);
            paint.setStrokeWidth(1.8f);
            paint.setStyle(Paint.Style.STROKE);
            // Index 0 draws a wide landscape outline (28×18). The others draw a narrow portrait
            // outline (16×26).
            float insetX = index == 0 ? 1f : 7f;
            float insetY = index == 0 ? 5f : 1f;
            canvas.drawRoundRect(insetX, insetY, 30 - insetX, 28 - insetY,
                    3f, 3f, paint);
            paint.setStrokeWidth(2.4f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Gesture bar just above the bottom edge of the outline.
            float barY = 28 - insetY - 4;
            canvas.drawLine(11, barY, 19, barY, paint);
            if (index == 1 || index == 2) {
                float startX = index == 1 ? 11 : 19;
                float endX = index == 1 ? 19 : 11;
                // Index 1 gets an arrow pointing right, with the head at x = 19. Index 2 gets an
                // arrow pointing left, with the head at x = 11. Index 3 has no arrow.
                float arrowDirection = index == 1 ? -3 : 3;
                paint.setStrokeWidth(1.5f);
                canvas.drawLine(startX, 12, endX, 12, paint);
                canvas.drawLine(endX + arrowDirection, 9, endX, 12, paint);
                canvas.drawLine(endX + arrowDirection, 15, endX, 12, paint);
            }
            // Resets the cap because the paint persists between draws. Without this, the next
            // outline would be stroked with round caps.
            paint.setStrokeCap(Paint.Cap.BUTT);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
