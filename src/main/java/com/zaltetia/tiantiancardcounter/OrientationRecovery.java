package com.zaltetia.tiantiancardcounter;

/** Tracks the frame rotation and cycles through the four rotations after detections are lost. */
final class OrientationRecovery {
    private boolean searching;
    private int rotation;
    private int trial;
    private int missing;
    private int confirmations;

    int nextRotation() {
        return searching ? trial : rotation;
    }

    boolean searching() {
        return searching;
    }

    void surfaceChanged() {
        searching = true;
        trial = rotation;
        missing = 0;
        confirmations = 0;
    }

    /** Returns whether a committed rotation is in use after this frame. */
    boolean accept(boolean anyReliable, boolean candidateReliable) {
        if (!searching) {
            // While a rotation is committed, four consecutive unreliable frames restart the search
            // from that rotation.
            if (anyReliable) missing = 0;
            else if (++missing >= 4) surfaceChanged();
            return !searching;
        }
        if (candidateReliable) {
            // A trial rotation needs two consecutive reliable frames before it is committed.
            if (++confirmations >= 2) {
                rotation = trial;
                searching = false;
                missing = 0;
                return true;
            }
            return false;
        }
        confirmations = 0;
        // An unreliable frame resets the confirmations and tries the next quarter turn, wrapping
        // from 270 to 0.
        trial = (trial + 90) % 360;
        return false;
    }
}
