package com.zaltetia.tiantiancardcounter;

/**
 * Holds one detector runner, built by the factory for OpenCL when asked and available, else for
 * CPU. When the OpenCL runner cannot be built, or fails on a detection before it has ever
 * succeeded, it is closed and a CPU runner takes its place for that and later detections.
 */
final class DetectorFallback<I, O> {
    interface Runner<I, O> {
        O run(I input);
        void close();
    }

    interface Factory<I, O> {
        /** Null when the backend cannot be created. */
        Runner<I, O> create(boolean useOpenCl);
    }

    private final Factory<I, O> factory;
    private Runner<I, O> runner;
    private boolean openCl;
    private boolean succeeded;

    DetectorFallback(Factory<I, O> factory) { this.factory = factory; }

    void initialize(boolean openClAvailable) {
        close();
        if (openClAvailable) {
            try {
                runner = factory.create(true);
            } catch (RuntimeException error) {
                CaptureDiagnostics.failure("detector_opencl", error);
            }
        }
        openCl = runner != null;
        if (runner == null) runner = factory.create(false);
    }

    O detect(I input) {
        Runner<I, O> current = runner;
        if (current == null) return null;
        try {
            O output = current.run(input);
            if (output != null || !openCl || succeeded) {
                succeeded |= output != null;
                return output;
            }
        } catch (RuntimeException error) {
            if (!openCl || succeeded) throw error;
            CaptureDiagnostics.failure("detector_opencl", error);
        }
        current.close();
        openCl = false;
        runner = factory.create(false);
        return runner == null ? null : detect(input);
    }

    boolean ready() { return runner != null; }

    void close() {
        Runner<I, O> current = runner;
        runner = null;
        succeeded = false;
        if (current != null) current.close();
    }
}
