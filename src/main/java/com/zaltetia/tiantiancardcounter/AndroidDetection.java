/*
 * Holds one detector hit: a class id, label, confidence, a box given by its center and size, and
 * an unknown-suit flag. isCard treats ids 0 through 14 as cards and any other id as a non-card
 * object.
 */
package com.zaltetia.tiantiancardcounter;

final class AndroidDetection {
final int classId;
final String label;
final float confidence;
final float centerX;
final float centerY;
final float width;
final float height;
final boolean unknownSuit;

AndroidDetection(
int classId,
String label,
float confidence,
float centerX,
float centerY,
float width,
float height) {
// Without the last argument, unknownSuit defaults to false.
this(classId, label, confidence, centerX, centerY, width, height, false);
}

AndroidDetection(
int classId,
String label,
float confidence,
float centerX,
float centerY,
float width,
float height,
boolean unknownSuit) {
this.classId = classId;
this.label = label;
this.confidence = confidence;
this.centerX = centerX;
this.centerY = centerY;
this.width = width;
this.height = height;
this.unknownSuit = unknownSuit;
}

boolean isCard() {
return classId >= 0 && classId < 15;
}
}
