package com.zaltetia.tiantiancardcounter;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapped three-player hand at seat 0 or 2 that was seen but is neither complete nor missing
 * only its first card: some of its slots went undetected. recover runs the detector again on the
 * group's surroundings, at most every RETRY_MILLIS, and adds the confident cards it finds where
 * the frame has none.
 */
final class WrappedGroupRecovery {
    static final class Group {
        final ThreePlayerWrappedTable.Candidate layout;
        final List<AndroidDetection> slots;

        Group(ThreePlayerWrappedTable.Candidate layout) {
            this.layout = layout;
            slots = layout.all;
        }
    }

    private static final long RETRY_MILLIS = 500L;
    private long last = Long.MIN_VALUE;

    static Group inspect(List<AndroidDetection> cards, float[] scale, int seat) {
        ThreePlayerWrappedTable.Candidate candidate =
                ThreePlayerWrappedTable.inspect(cards, scale, seat);
        if (candidate == null || candidate.complete || candidate.missingFirst
                || candidate.lower.isEmpty()) return null;
        return new Group(candidate);
    }

    void reset() { last = Long.MIN_VALUE; }

    AndroidInferenceResult recover(Bitmap frame, AndroidInferenceResult result, Group group,
            ThreePlayerWrappedRecovery.Detector detector) {
        long now = SystemClock.elapsedRealtime();
        if (group == null || !group.layout.visible(result)
                || last != Long.MIN_VALUE && now >= last && now - last < RETRY_MILLIS) return result;
        last = now;
        int width = frame.getWidth();
        int height = frame.getHeight();
        float[] box = group.layout.groupContextCrop(width, height);
        int left = Math.max(0, (int) (box[0] * width));
        int top = Math.max(0, (int) (box[1] * height));
        int right = Math.min(width, (int) Math.ceil(box[2] * width));
        int bottom = Math.min(height, (int) Math.ceil(box[3] * height));
        if (right <= left || bottom <= top) return result;
        Bitmap crop = Bitmap.createBitmap(frame, left, top, right - left, bottom - top);
        try {
            AndroidInferenceResult tile = detector.detect(crop);
            if (tile == null) return result;
            List<AndroidDetection> merged = new ArrayList<>(result.cards);
            for (AndroidDetection found : tile.cards) {
                if (found.classId > 12 || found.confidence < 0.65f) continue;
                float x = (left + found.centerX * (right - left)) / width;
                float y = (top + found.centerY * (bottom - top)) / height;
                float w = found.width * (right - left) / width;
                float h = found.height * (bottom - top) / height;
                boolean taken = false;
                for (AndroidDetection card : merged) {
                    taken |= Math.abs(card.centerX - x) < Math.min(card.width, w) * 0.5f
                            && Math.abs(card.centerY - y) < Math.min(card.height, h) * 0.5f;
                }
                if (!taken) merged.add(new AndroidDetection(found.classId, found.label,
                        found.confidence, x, y, w, h, found.unknownSuit));
            }
            return merged.size() == result.cards.size() ? result
                    : result.withCards(merged, tile.detectorMillis);
        } finally {
            if (crop != frame) crop.recycle();
        }
    }
}
