/*
 * Sleeps between samples, so it is meant for its own thread. It writes the highest value it reads
 * into the session's volatile peakLevel, which CallRecorder.finish later stores as peak.
 */
package app.core;

/**
 * Samples the recorder's maximum amplitude once a second for six seconds and keeps the
 * highest value in the session, stopping early once the session's recorder has changed.
 */
public final class AmplitudeSampler implements Runnable {
    public final CallRecorder session;
    public final android.media.MediaRecorder recorder;

    public AmplitudeSampler(CallRecorder session, android.media.MediaRecorder recorder) {
        this.session = session;
        this.recorder = recorder;
    }

    @Override
    public final void run() {
        try {
            final CallRecorder cr = session;
            final android.media.MediaRecorder r = recorder;
            for (int i = 0; i < 6; i++) {
                Thread.sleep(1000L);
                int amp;
                try {
                    // Recorder is gone → treat as inactive
                    amp = cr.recorder == r ? r.getMaxAmplitude() : -1;
                } catch (Throwable error) {
                    amp = -1;
                }
                // A failing getMaxAmplitude and a changed recorder both give -1 and end the loop;
                // at most six samples are taken, about six seconds apart from the start.
                if (amp < 0) {
                    break;
                }
                cr.peakLevel = Math.max(cr.peakLevel, amp);
            }
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
