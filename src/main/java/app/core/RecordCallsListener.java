/*
 * The Record calls switch: stores its state as record_calls and rebuilds the main screen, whose
 * status card then shows recording as on or paused.
 */
package app.core;

import android.widget.CompoundButton;

import com.og.callrecording.MainActivity;

public final class RecordCallsListener implements CompoundButton.OnCheckedChangeListener {
    public final Prefs prefs;
    public final MainActivity activity;

    public RecordCallsListener(Prefs prefs, MainActivity activity) {
        this.prefs = prefs;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        prefs.settings.edit().putBoolean("record_calls", checked).apply();
        activity.rebuildUi();
    }
}
