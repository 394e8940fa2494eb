package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the detector's output tensor: 300 candidates of six values each, x1, y1, x2, y2 in the
 * 800x800 letterboxed input (the frame scaled to fit and centred), then score and class index of
 * MnnDetector.LABELS. Candidates under the confidence threshold are dropped, and of two boxes of
 * one class that overlap by more than half the weaker one goes. Boxes come out as fractions of the
 * frame; classes 0..14 are cards, the rest objects.
 */
final class DetectorPostprocessor {
    static final int VALUES = 6;
    private static final float OVERLAP = 0.5f;

    private DetectorPostprocessor() {}

    static AndroidInferenceResult decode(float[] raw, int width, int height, long detectorMillis) {
        float scale = MnnDetector.INPUT_SIZE / (float) Math.max(width, height);
        float padX = (MnnDetector.INPUT_SIZE - width * scale) / 2f;
        float padY = (MnnDetector.INPUT_SIZE - height * scale) / 2f;
        List<AndroidDetection> kept = new ArrayList<>();
        int rawCount = 0;
        for (int offset = 0; offset + VALUES <= raw.length; offset += VALUES) {
            float score = raw[offset + 4];
            int classId = Math.round(raw[offset + 5]);
            if (!(score >= MnnDetector.CONFIDENCE_THRESHOLD) || classId < 0
                    || classId >= MnnDetector.LABELS.length) continue;
            rawCount++;
            float left = (raw[offset] - padX) / scale / width;
            float top = (raw[offset + 1] - padY) / scale / height;
            float right = (raw[offset + 2] - padX) / scale / width;
            float bottom = (raw[offset + 3] - padY) / scale / height;
            if (!(right > left) || !(bottom > top)) continue;
            AndroidDetection detection = new AndroidDetection(classId, MnnDetector.LABELS[classId],
                    score, (left + right) / 2f, (top + bottom) / 2f, right - left, bottom - top);
            boolean keep = true;
            for (int index = 0; index < kept.size() && keep; index++) {
                AndroidDetection other = kept.get(index);
                if (other.classId != classId || overlap(other, detection) <= OVERLAP) continue;
                if (other.confidence >= score) keep = false;
                else kept.remove(index--);
            }
            if (keep) kept.add(detection);
        }
        List<AndroidDetection> cards = new ArrayList<>();
        List<AndroidDetection> objects = new ArrayList<>();
        for (AndroidDetection detection : kept) (detection.isCard() ? cards : objects).add(detection);
        return new AndroidInferenceResult(cards, objects, rawCount, detectorMillis);
    }

    /** Intersection over union of two boxes. */
    private static float overlap(AndroidDetection a, AndroidDetection b) {
        float w = Math.min(a.centerX + a.width / 2f, b.centerX + b.width / 2f)
                - Math.max(a.centerX - a.width / 2f, b.centerX - b.width / 2f);
        float h = Math.min(a.centerY + a.height / 2f, b.centerY + b.height / 2f)
                - Math.max(a.centerY - a.height / 2f, b.centerY - b.height / 2f);
        if (w <= 0f || h <= 0f) return 0f;
        float both = w * h;
        return both / (a.width * a.height + b.width * b.height - both);
    }
}
