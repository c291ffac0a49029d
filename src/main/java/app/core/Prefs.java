/*
 * The app's settings: record_calls (whether calls are recorded) and source (the microphone source's
 * key in RecordingStore.sourceLabels).
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
    public final SharedPreferences settings;

    public Prefs(Context context) {
        settings = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }
}
