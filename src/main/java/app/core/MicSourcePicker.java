/*
 * The Microphone row: lists the sources' labels in a dialog and hands the tap to
 * SourceSelectListener with their keys in the same order.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;

import com.og.callrecording.MainActivity;

import java.util.ArrayList;

public final class MicSourcePicker implements View.OnClickListener {
    public final Prefs prefs;
    public final MainActivity activity;

    public MicSourcePicker(Prefs prefs, MainActivity activity) {
        this.prefs = prefs;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        new AlertDialog.Builder(activity)
                .setTitle("Microphone")
                .setItems(RecordingStore.sourceLabels.values().toArray(new String[0]),
                        new SourceSelectListener(prefs, new ArrayList<>(RecordingStore.sourceLabels.keySet()), activity))
                .show();
    }
}
