/*
 * Paints a card-counting HUD with a left block of rank cells and, to its right, one row per
 * visible seat holding a seat label, an optional count column, and that seat's play history or a
 * status line. The render methods, access, seatCountMode and dualHandHistory only store state and
 * request a redraw, and onDraw reads that state on the next draw. When access has marked the view
 * blocked, onDraw paints only a notice panel and returns early. Every drawing helper shares one
 * Paint, so each step sets colour, alignment and size before it draws.
 */
package com.zaltetia.tiantiancardcounter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

import java.util.regex.Matcher;

final class OverlayView extends View {
    private boolean firstDraw = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * counts and deck are indexed like ranks, with 15 entries; deck holds the full-deck count per
     * rank, which onDraw compares against. seatCounts stays empty until a snapshot with a shown
     * count mode arrives.
     */
    private int[] counts = new int[15], deck, seatCounts = new int[0];
    private String status = "等待完整手牌", gameName = "斗地主";
    private String allowanceCaption = "";
    private boolean ready, accessBlocked, showAllowance, dualHand, starJokers;
    /**
     * Indexed by seat; the default gives three seats with no plays.
     */
    private String[][] histories = {new String[0], new String[0], new String[0]};
    private final String[] ranks = CardCounterEngine.RANKS;
    private final Path panelClip = new Path();
    private final float cornerRadius;
    private String[] labels = {"上", "我", "下"};
    private int ownSeat = 1, decks = 1;
    private HistoryPresentation.DualHandHistory dualHandHistory =
            HistoryPresentation.DualHandHistory.BOTH;
    private SeatCountPresentation.Mode countMode = SeatCountPresentation.Mode.HIDDEN;
    /**
     * Kept so seatCountMode can recompute seatCounts without a new snapshot; the array-based
     * render clears it.
     */
    private AndroidGameSnapshot countSnapshot;
    /** Null hides the prediction row. */
    private HandPrediction.Result prediction;

    OverlayView(Context c) {
        super(c);
        deck = AndroidGameProfile.newDeck();
        paint.setTypeface(Typeface.create("sans", Typeface.NORMAL));
        // Converts 6dp to pixels, so a density of 2.0 gives a 12px radius.
        cornerRadius = 6 * c.getResources().getDisplayMetrics().density;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        // Rebuilt on every size change because the clip is in view pixels and onDraw clips every
        // frame to it.
        panelClip.reset();
        panelClip.addRoundRect(0, 0, contentWidth(), contentHeight(),
                cornerRadius, cornerRadius, Path.Direction.CW);
    }

    /** Set when the membership state needs attention; the caption then shows its notice. */
    boolean membershipBlocked;

    /**
     * The membership state is only queried when blocked; if it needs attention, its notice
     * replaces the caption. The caption also becomes the accessibility description.
     */
    void access(String caption, boolean blocked, boolean active) {
        MembershipPresentation.State state =
                blocked ? MembershipAccess.state(getContext()) : null;
        membershipBlocked = state != null && state.needsAttention();
        if (membershipBlocked) caption = state.notice();
        allowanceCaption = caption;
        accessBlocked = blocked;
        showAllowance = active;
        setContentDescription(caption);
        invalidate();
    }

    private float contentWidth() { return getWidth() / 1f; }

    private float contentHeight() {
        // Clamped to at least 1 so the row heights and text sizes derived from it stay positive.
        return Math.max(1f, getHeight() / 1f);
    }

    void gameName(String game) { gameName = game; }

    private String displayStatus() {
        return OverlayWaitingMessage.format(ready, status, gameName, allowanceCaption, showAllowance);
    }

    void prediction(HandPrediction.Result result) {
        prediction = result;
        invalidate();
    }

    void dualHandHistory(HistoryPresentation.DualHandHistory mode) {
        dualHandHistory = mode;
        invalidate();
    }

    /**
     * Recomputed from the last snapshot so a mode change shows at once; with no snapshot the
     * result depends on SeatCountPresentation.values.
     */
    void seatCountMode(SeatCountPresentation.Mode mode) {
        countMode = mode;
        seatCounts = SeatCountPresentation.values(countSnapshot, mode, ready);
        invalidate();
    }

    /**
     * remaining is cloned, so later changes by the caller do not alter the display, but
     * playHistory is kept by reference. A null remaining shows all zeros, and a null history shows
     * three empty rows.
     */
    void render(int[] remaining, boolean knownDeal, String gameStatus, String[][] playHistory) {
        countSnapshot = null;
        seatCounts = new int[0];
        counts = remaining == null ? new int[15] : remaining.clone();
        ready = knownDeal;
        status = gameStatus == null ? "" : gameStatus;
        histories = playHistory == null ? new String[][] {new String[0], new String[0], new String[0]} : playHistory;
        invalidate();
    }

    void render(AndroidGameSnapshot s, boolean knownDeal) {
        // A null snapshot keeps the previous labels, deck, seat and deck settings and only resets
        // counts, status and history.
        if (s == null) {
            render(null, knownDeal, "", null);
            return;
        }
        labels = s.seatLabels.clone();
        deck = s.deck.clone();
        ownSeat = s.ownSeat;
        decks = s.decks;
        dualHand = s.dualHand;
        starJokers = s.starJokers;
        // The delegated render clears countSnapshot and seatCounts, so both must be assigned after
        // it. Its invalidate only schedules a later draw, which then sees the seat counts set
        // here.
        render(s.remaining, knownDeal, s.status, s.histories);
        countSnapshot = s;
        seatCounts = SeatCountPresentation.values(s, countMode, knownDeal);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Logged once, on the first draw of this view.
        if (firstDraw) {
            firstDraw = false;
            CaptureDiagnostics.event("overlay_first_draw");
        }
        // Saved once so both the blocked early return and the normal end restore the canvas to the
        // same point.
        int state = canvas.save();
        canvas.scale(1f, 1f);
        canvas.clipPath(panelClip);
        float w = contentWidth(), h = contentHeight();
        paint.setColor(Color.rgb(35, 39, 48));
        canvas.drawRoundRect(0, 0, w, h, cornerRadius, cornerRadius, paint);
        if (accessBlocked) {
            paint.setColor(Color.rgb(255, 211, 111));
            paint.setTextAlign(Paint.Align.CENTER);
            // The membership notice is shown as is; otherwise a caption containing 核验 picks the
            // verifying title, and any other caption picks the exhausted-allowance title.
            String title = membershipBlocked ? allowanceCaption
                    : allowanceCaption.contains("核验") ? "正在核验奖励额度" : "可用额度已用完";
            setFittedTextSize(title, w - 24, Math.min(h * 0.36f, 18 * getResources().getDisplayMetrics().scaledDensity));
            drawCentered(canvas, title, w / 2f, h * 0.37f);
            paint.setColor(Color.WHITE);
            String help = "点击回应用购买 · 付款成功后自动恢复";
            setFittedTextSize(help, w - 24, Math.min(h * 0.26f, 13 * getResources().getDisplayMetrics().scaledDensity));
            // The help line is replaced and re-fitted for membership notices and for verifying
            // captions.
            if (membershipBlocked) help = "点击回设置核验会员权益";
            else if (allowanceCaption.contains("核验")) help = allowanceCaption;
            setFittedTextSize(help, w - 24, Math.min(h * 0.26f, 13 * getResources().getDisplayMetrics().scaledDensity));
            drawCentered(canvas, help, w / 2f, h * 0.76f);
            canvas.restoreToCount(state);
            return;
        }
        // The prediction row takes the bottom strip; the rest of the panel is laid out above it.
        if (prediction != null) {
            paint.setColor(Color.rgb(28, 56, 64));
            canvas.drawRect(0, h * 0.81f, w, h, paint);
            String line = prediction.message != null ? "预测 · " + prediction.message
                    : "预测 · " + labels[0] + " " + predicted(prediction.rows[0]) + "   "
                    + labels[labels.length - 1] + " " + predicted(prediction.rows[1]);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.LEFT);
            setFittedTextSize(line, w - 12, h * 0.13f);
            drawCenteredLeft(canvas, line, 6, h * 0.905f);
            h *= 0.81f;
        }
        float compactHeight = h;
        // In dual-hand mode the selected mode decides which seats get rows; otherwise every
        // labelled seat gets one.
        int[] historySeats = dualHand ? dualHandHistory.seats() : HistoryPresentation.seats(labels.length);
        float typographyRowHeight = HistoryPresentation.typographyRowHeight(compactHeight, historySeats.length, dualHand);
        float seatWidth = HistoryPresentation.labelWidth(compactHeight, historySeats.length,
                dualHand ? dualHandHistory : null);
        SeatCountPresentation.Layout geometry = SeatCountPresentation.layout(
                w, typographyRowHeight, seatWidth, countMode);
        float rankWidth = geometry.cardWidth;
        // With starJokers, rank index 1 is skipped, so there are 14 cells; a 280px card width
        // gives 20px cells instead of about 18.7px.
        float cellWidth = rankWidth / (starJokers ? 14f : 15f), topHeight = h / 2f;
        for (int i = 0; i < 15; i++) {
            if (starJokers && i == 1) continue;
            // Cells after the skipped one shift left by one, so rank 2 is drawn in slot 1.
            int index = starJokers && i > 1 ? i - 1 : i;
            paint.setColor(Color.rgb(248, 248, 246));
            canvas.drawRoundRect(index * cellWidth + 1, 1, (index + 1) * cellWidth - 1,
                    topHeight - 1, 3, 3, paint);
            // With starJokers, slot 0 is labelled 王; otherwise the two joker ranks are shortened
            // to one character.
            String label = starJokers && i == 0 ? "王" : ranks[i].equals("大王") ? "大"
                    : ranks[i].equals("小王") ? "小" : ranks[i];
            paint.setColor(Color.BLACK); paint.setTextAlign(Paint.Align.CENTER);
            float labelSize = Math.min(cellWidth * 0.8f, topHeight * 0.66f);
            setFittedTextSize(label, cellWidth - 4, labelSize);
            drawCentered(canvas, label, index * cellWidth + cellWidth / 2f, topHeight / 2f);
            // Before a known deal the count is -1 and is drawn as a dash.
            int remaining = ready ? counts[i] : -1;
            String count = remaining >= 0 ? String.valueOf(remaining) : "—";
            // Zero or unknown is gray, a count equal to the full-deck count is red, ranks 0 and 1
            // or counts below 4 are white, and everything else is amber. With deck[i]=8, a count
            // of 8 is red, 5 is amber and 3 is white.
            paint.setColor(remaining <= 0 ? Color.GRAY
                    : remaining == deck[i] ? Color.rgb(255, 96, 104)
                    : i < 2 || remaining < 4 ? Color.WHITE : Color.rgb(255, 194, 87));
            setFittedTextSize(count, cellWidth - 4, Math.min(cellWidth * 0.8f, topHeight * 0.66f));
            drawCentered(canvas, count, index * cellWidth + cellWidth / 2f, topHeight + topHeight / 2f);
        }
        // In dual-hand mode before a deal, if the own hand is not shown, the status moves to the
        // first visible row so it stays visible.
        int statusSeat = dualHand && !ready && !dualHandHistory.showOwn ? historySeats[0] : ownSeat;
        float row = h / historySeats.length, historyLeft = geometry.historyX;
        // When no visible row has history, the status is drawn once, centered across the history band.
        boolean centerWaitingStatus = OverlayWaitingMessage.centerInHistory(
                historySeats, histories, status);
        for (int seatOffset = 0; seatOffset < historySeats.length; seatOffset++) {
            int i = historySeats[seatOffset];
            paint.setColor(Color.rgb(42, 74, 84));
            canvas.drawRect(rankWidth, seatOffset * row, rankWidth + seatWidth, (seatOffset + 1) * row, paint);
            paint.setTextAlign(Paint.Align.CENTER); paint.setColor(Color.rgb(60, 205, 224));
            setFittedTextSize(labels[i], seatWidth - 4, typographyRowHeight * 0.64f);
            drawCentered(canvas, labels[i], rankWidth + seatWidth / 2f, seatOffset * row + row / 2f);
            // The hidden mode has no count column.
            if (countMode != SeatCountPresentation.Mode.HIDDEN) {
                paint.setColor(Color.rgb(39, 50, 59));
                canvas.drawRect(rankWidth + seatWidth, seatOffset * row,
                        rankWidth + seatWidth + geometry.countWidth, (seatOffset + 1) * row, paint);
                // Seats beyond the computed counts show a dash.
                int observedCount = i < seatCounts.length ? seatCounts[i] : -1;
                paint.setColor(observedCount < 0 ? Color.GRAY : Color.rgb(232, 199, 122));
                paint.setTextAlign(Paint.Align.CENTER);
                String countText = observedCount < 0 ? "—" : String.valueOf(observedCount);
                setFittedTextSize(countText, geometry.countWidth - 6, typographyRowHeight * 0.68f);
                drawCentered(canvas, countText, rankWidth + seatWidth + geometry.countWidth / 2f,
                        seatOffset * row + row / 2f);
            }
            if (centerWaitingStatus) continue;
            paint.setTextAlign(Paint.Align.LEFT); paint.setColor(Color.WHITE);
            paint.setTextSize(typographyRowHeight * 0.75f);
            boolean hasHistory = i < histories.length && histories[i].length > 0;
            // Rows without history show the status only on the status seat and a dash elsewhere.
            String line = hasHistory ? HistoryPresentation.history(histories[i], decks, gameName)
                    : i == statusSeat ? displayStatus() : "—";
            // Only status and dash lines are shrunk to fit; history lines keep their size and are
            // squeezed horizontally below.
            if (!hasHistory) setFittedTextSize(line, w - 6 - historyLeft, typographyRowHeight * 0.6f);
            int historyState = canvas.save();
            // Each row is clipped so scaled or long text cannot spill into neighbouring rows or
            // the right margin.
            canvas.clipRect(historyLeft, seatOffset * row, w - 6, (seatOffset + 1) * row);
            if (hasHistory) {
                // The scale comes from the measured history width against the free width; the
                // canvas is translated before scaling so the squeeze is anchored at historyLeft.
                float horizontalScale = HistoryPresentation.horizontalScale(
                        historyWidth(line), w - 6 - historyLeft);
                canvas.translate(historyLeft, 0);
                canvas.scale(horizontalScale, 1f);
                drawHistory(canvas, line, 0, seatOffset * row + row / 2f);
            }
            else drawCenteredLeft(canvas, line, historyLeft, seatOffset * row + row / 2f);
            canvas.restoreToCount(historyState);
        }
        // Skipped when the layout leaves no positive width for the history band.
        if (centerWaitingStatus && w - 6 > historyLeft) {
            String line = displayStatus();
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.WHITE);
            setFittedTextSize(line, w - 6 - historyLeft, typographyRowHeight * 0.68f);
            // This clip is undone by the final restoreToCount.
            canvas.clipRect(historyLeft, 0, w - 6, h);
            drawCentered(canvas, line, (historyLeft + w - 6) / 2f, h / 2f);
        }
        canvas.restoreToCount(state);
    }

    /**
     * Draws the text in segments split on the QUANTITY pattern's first group, painting each
     * matched quantity amber and the rest white. It advances left by each segment's measured
     * width, so the paint must already be left-aligned and sized.
     */
    private void drawHistory(Canvas canvas, String history, float left, float y) {
        Matcher matcher = HistoryPresentation.QUANTITY.matcher(history);
        int start = 0;
        while (matcher.find()) {
            String prefix = history.substring(start, matcher.start(1));
            paint.setColor(Color.WHITE);
            drawCenteredLeft(canvas, prefix, left, y);
            left += paint.measureText(prefix);
            String quantity = matcher.group(1);
            paint.setColor(Color.rgb(255, 194, 87));
            drawCenteredLeft(canvas, quantity, left, y);
            left += paint.measureText(quantity);
            start = matcher.end(1);
        }
        paint.setColor(Color.WHITE);
        drawCenteredLeft(canvas, history.substring(start), left, y);
    }

    /**
     * Measures the same segments that drawHistory draws, so the horizontal scale matches what is
     * actually drawn.
     */
    private float historyWidth(String history) {
        float width = 0;
        Matcher matcher = HistoryPresentation.QUANTITY.matcher(history);
        int start = 0;
        while (matcher.find()) {
            width += paint.measureText(history.substring(start, matcher.start(1)));
            width += paint.measureText(matcher.group(1));
            start = matcher.end(1);
        }
        return width + paint.measureText(history.substring(start));
    }

    /**
     * Shrinks by 1px per step until the text fits or the size reaches 10px, so very long text can
     * still overflow. A preferred size below 10 is used unchanged.
     */
    private void setFittedTextSize(String text, float maxWidth, float preferred) {
        paint.setTextSize(preferred);
        while (paint.measureText(text) > maxWidth && paint.getTextSize() > 10f)
            paint.setTextSize(paint.getTextSize() - 1f);
    }

    private static String predicted(int[] row) {
        StringBuilder cards = new StringBuilder();
        for (int rank = 0; rank < row.length; rank++)
            for (int copy = 0; copy < row[rank]; copy++) cards.append(HandPrediction.RANKS[rank]);
        return cards.length() == 0 ? "—" : cards.toString();
    }

    private void drawCentered(Canvas canvas, String text, float center, float middle) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The ascent is negative and the descent positive, so subtracting half their sum centres
        // the glyph box on middle. With an ascent of -14 and a descent of 4, the baseline sits 5px
        // below middle.
        canvas.drawText(text, center, middle - (metrics.ascent + metrics.descent) / 2f, paint);
    }

    private void drawCenteredLeft(Canvas canvas, String text, float left, float middle) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Same vertical centring as drawCentered, with x treated as the left edge under the
        // paint's current alignment.
        canvas.drawText(text, left, middle - (metrics.ascent + metrics.descent) / 2f, paint);
    }
}
