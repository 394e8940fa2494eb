package com.zaltetia.tiantiancardcounter;

final class AndroidDetection {
final int classId;
final String label;
final float confidence;
final float centerX;
final float centerY;
final float width;
final float height;

AndroidDetection(
int classId,
String label,
float confidence,
float centerX,
float centerY,
float width,
float height) {
this.classId = classId;
this.label = label;
this.confidence = confidence;
this.centerX = centerX;
this.centerY = centerY;
this.width = width;
this.height = height;
}

/**
 * Class ids 0–14 are the 15 card ranks, matching the DECK index range. Any other id is not a card.
 */
boolean isCard() {
return classId >= 0 && classId < 15;
}
}
