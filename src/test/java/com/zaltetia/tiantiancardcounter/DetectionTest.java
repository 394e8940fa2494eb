package com.zaltetia.tiantiancardcounter;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** Decoding of the detector's output tensor, and stacked hands. */
public class DetectionTest {
    @Test
    public void decodeMapsLetterboxedBoxesDropsWeakOnesAndKeepsTheStrongerOfAnOverlap() {
        float[] raw = new float[1800];
        // A 1600x800 frame fills 800x400 of the input, centred 200 down.
        float[][] rows = {
                {400, 400, 440, 440, 0.9f, 12},   // a 2 at frame (800..880, 400..480)
                {402, 402, 442, 442, 0.6f, 12},   // the same 2 again, weaker
                {100, 300, 140, 340, 0.2f, 0},    // under the threshold
                {600, 300, 640, 340, 0.8f, 16},   // the landlord marker, an object
        };
        for (int i = 0; i < rows.length; i++) System.arraycopy(rows[i], 0, raw, i * 6, 6);
        AndroidInferenceResult result = DetectorPostprocessor.decode(raw, 1600, 800, 5);
        assertEquals(1, result.cards.size());
        assertEquals(1, result.objects.size());
        AndroidDetection two = result.cards.get(0);
        assertEquals(0.9f, two.confidence, 0f);
        assertEquals(840f / 1600f, two.centerX, 1e-4f);
        assertEquals(440f / 800f, two.centerY, 1e-4f);
        assertEquals(16, result.objects.get(0).classId);
    }

    @Test
    public void stackedHandAddsNoAcceptedCardTwice() {
        List<AndroidDetection> column = List.of(
                new AndroidDetection(0, "3", 0.9f, 0.5f, 0.50f, 0.04f, 0.1f),
                new AndroidDetection(0, "3", 0.9f, 0.5f, 0.44f, 0.04f, 0.1f),
                new AndroidDetection(0, "3", 0.9f, 0.5f, 0.38f, 0.04f, 0.1f));
        assertEquals(3, StackedHandLayout.extend(column, column, true).size());
    }
}
