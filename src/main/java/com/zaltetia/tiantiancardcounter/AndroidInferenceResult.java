package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class AndroidInferenceResult {
final List<AndroidDetection> cards;
final List<AndroidDetection> objects;
final int rawDetectionCount;
final long detectorMillis;

AndroidInferenceResult(
List<AndroidDetection> cards,
List<AndroidDetection> objects,
int rawDetectionCount,
long detectorMillis) {
// Both lists are copied into unmodifiable lists, and null lists throw.
this.cards = Collections.unmodifiableList(new ArrayList<>(cards));
this.objects = Collections.unmodifiableList(new ArrayList<>(objects));
this.rawDetectionCount = rawDetectionCount;
this.detectorMillis = detectorMillis;
}
}
