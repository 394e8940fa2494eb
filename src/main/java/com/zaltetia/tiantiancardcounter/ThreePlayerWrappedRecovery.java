/*
 * Runs one recovery pass per frame. When the tracker names a single wrapped target, the pixels
 * around it are snapshotted so DetailCache can return an earlier answer. Otherwise RetrySchedule
 * picks a crop scope, the detector runs on that crop, and ThreePlayerWrappedTable.recover merges
 * the outcome. With no target, single-target state is cleared and the work is delegated to
 * WrappedGroupRecovery. reset clears all three helpers.
 */
package com.zaltetia.tiantiancardcounter;

import android.graphics.Bitmap;
import android.os.SystemClock;

/** Retries detection on cropped regions around wrapped three-player top cards. */
final class ThreePlayerWrappedRecovery {
  private final ThreePlayerWrappedTable.DetailCache detail = new ThreePlayerWrappedTable.DetailCache();
  private final ThreePlayerWrappedTable.RetrySchedule retries =
      new ThreePlayerWrappedTable.RetrySchedule();
  private final WrappedGroupRecovery groupRecovery = new WrappedGroupRecovery();

  void reset() {
    detail.reset();
    retries.reset();
    groupRecovery.reset();
  }

  AndroidInferenceResult recover(
      Bitmap frame,
      AndroidInferenceResult result,
      AndroidTrackerSession tracker,
      Detector detector) {
    ThreePlayerWrappedTable.Candidate target = tracker.wrappedRetry(result);
    if (target == null) {
      detail.reset();
      retries.reset();
      return groupRecovery.recover(frame, result, tracker.wrappedGroupRetry(result), detector);
    }
    // The group path's state is cleared whenever a single target is handled, so the two paths do
    // not carry state across each other.
    groupRecovery.reset();
    int width = frame.getWidth();
    int height = frame.getHeight();
    Bitmap crop = null;
    try {
      AndroidDetection lower = target.top.get(0);
      AndroidDetection gap = target.lower.get(0);
      // The box spans one lower.width on each side of gap.centerX and one lower.height above and
      // below lower.centerY, clamped to the frame.
      int left = Math.max(0, (int) ((gap.centerX - lower.width) * width));
      int top = Math.max(0, (int) ((lower.centerY - lower.height) * height));
      int right = Math.min(width, (int) Math.ceil((gap.centerX + lower.width) * width));
      int bottom = Math.min(height, (int) Math.ceil((lower.centerY + lower.height) * height));
      // Six header ints (frame size and box bounds) come before the pixels, so reuse and remember
      // receive the geometry together with the image. An inverted box makes this allocation throw,
      // which the catch below handles.
      int[] top16Pixels = new int[(right - left) * (bottom - top) + 6];
      top16Pixels[0] = width;
      top16Pixels[1] = height;
      top16Pixels[2] = left;
      top16Pixels[3] = top;
      top16Pixels[4] = right;
      top16Pixels[5] = bottom;
      // Pixels are written from offset 6 with a stride equal to the box width.
      frame.getPixels(top16Pixels, 6, right - left, left, top, right - left, bottom - top);
      AndroidInferenceResult cached = detail.reuse(result, target, top16Pixels, SystemClock.elapsedRealtime());
      if (cached != null) return cached;
      int scope = retries.next(target, SystemClock.elapsedRealtime());
      // A negative scope means no retry is due yet, and the result is returned unchanged. Scope 0
      // uses crop, 1 uses detailCrop and any other scope uses the group context crop.
      if (scope < 0) return result;
      float[] box = scope == 0
          ? target.crop()
          : scope == 1 ? target.detailCrop() : target.groupContextCrop(width, height);
      // Checked before any bitmap is allocated; a target that is no longer visible also drops the
      // detail cache.
      if (!target.visible(result)) {
        detail.reset();
        return result;
      }
      crop = Bitmap.createBitmap(frame, Math.max(0, (int) (box[0] * width)),
          Math.max(0, (int) (box[1] * height)),
          Math.min(width, (int) Math.ceil(box[2] * width)) - Math.max(0, (int) (box[0] * width)),
          Math.min(height, (int) Math.ceil(box[3] * height)) - Math.max(0, (int) (box[1] * height)));
      // The same clamped bounds as the crop, as frame fractions, let the merge map crop detections
      // back to the frame.
      float[] cropMetrics = new float[] {Math.max(0, (int) (box[0] * width)) / (float) width,
          Math.max(0, (int) (box[1] * height)) / (float) height,
          Math.min(width, (int) Math.ceil(box[2] * width)) / (float) width,
          Math.min(height, (int) Math.ceil(box[3] * height)) / (float) height};
      AndroidInferenceResult recovered = ThreePlayerWrappedTable.recover(
          result, detector.detect(crop), target, cropMetrics);
      // Gaining exactly one card restarts the retry schedule.
      if (recovered.cards.size() == result.cards.size() + 1) retries.reset();
      detail.remember(result, recovered, target, top16Pixels, SystemClock.elapsedRealtime());
      return recovered;
    } catch (RuntimeException | OutOfMemoryError ignored) {
      detail.reset();
      return result;
    } finally {
      // Bitmap.createBitmap can return the source bitmap itself, so the frame is never recycled
      // here.
      if (crop != null && crop != frame) crop.recycle();
    }
  }

  interface Detector {
    AndroidInferenceResult detect(Bitmap crop);
  }
}
