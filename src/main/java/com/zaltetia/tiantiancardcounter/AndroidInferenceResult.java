package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class AndroidInferenceResult {
final List<AndroidDetection> cards;
final List<AndroidDetection> objects;
final int rawDetectionCount;
final long detectorMillis;
final int wakengBadges;
/** The masked part of the frame as fractions left, top, right, bottom, or null. */
private final float[] exclusion;

AndroidInferenceResult(
List<AndroidDetection> cards,
List<AndroidDetection> objects,
int rawDetectionCount,
long detectorMillis) {
this(cards, objects, rawDetectionCount, detectorMillis, 0, null);
}

private AndroidInferenceResult(
List<AndroidDetection> cards,
List<AndroidDetection> objects,
int rawDetectionCount,
long detectorMillis,
int wakengBadges,
float[] exclusion) {
// Both lists are copied into unmodifiable lists, and null lists throw.
this.cards = Collections.unmodifiableList(new ArrayList<>(cards));
this.objects = Collections.unmodifiableList(new ArrayList<>(objects));
this.rawDetectionCount = rawDetectionCount;
this.detectorMillis = detectorMillis;
this.wakengBadges = wakengBadges;
this.exclusion = exclusion;
}

/** True when the area, in fractions of the frame, overlaps the part masked out of the capture. */
boolean excludes(float left, float top, float right, float bottom) {
return exclusion != null && left < exclusion[2] && right > exclusion[0]
&& top < exclusion[3] && bottom > exclusion[1];
}

/** The same result with other cards; extra detector time is added to this one's. */
AndroidInferenceResult withCards(List<AndroidDetection> cards, long extraMillis) {
return new AndroidInferenceResult(cards, objects, rawDetectionCount,
detectorMillis + extraMillis, wakengBadges, exclusion);
}

AndroidInferenceResult withWakengBadges(int mask) {
return new AndroidInferenceResult(cards, objects, rawDetectionCount, detectorMillis, mask, exclusion);
}

/**
 * Records the capture mask, given in pixels of the unrotated source, as fractions of the frame
 * that detection saw after a clockwise rotation by degrees.
 */
AndroidInferenceResult withCaptureExclusion(OverlayCaptureMask.Region mask,
int sourceWidth, int sourceHeight, int degrees) {
if (mask == null || sourceWidth <= 0 || sourceHeight <= 0) return this;
float l = mask.left / (float) sourceWidth, t = mask.top / (float) sourceHeight;
float r = mask.right / (float) sourceWidth, b = mask.bottom / (float) sourceHeight;
float[] rect;
switch (((degrees % 360) + 360) % 360) {
case 90: rect = new float[]{1f - b, l, 1f - t, r}; break;
case 180: rect = new float[]{1f - r, 1f - b, 1f - l, 1f - t}; break;
case 270: rect = new float[]{t, 1f - r, b, 1f - l}; break;
default: rect = new float[]{l, t, r, b};
}
return new AndroidInferenceResult(cards, objects, rawDetectionCount, detectorMillis, wakengBadges, rect);
}
}
