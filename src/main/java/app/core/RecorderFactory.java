/*
 * Gives callers a MediaRecorder built with the Context constructor, keeping the deprecation
 * suppression in one place.
 */
package app.core;

import android.content.Context;

public abstract class RecorderFactory {
    /** Creates a MediaRecorder bound to the given context. */
    @SuppressWarnings("deprecation")
    public static android.media.MediaRecorder createRecorder(Context context) {
        return new android.media.MediaRecorder(context);
    }
}
