/*
 * Handles a tap in a list dialog: the tapped index picks a string from sources, which is written
 * to the shared settings under the key source, then the dialog closes and the main screen is
 * rebuilt to show the choice.
 */
package app.core;

import android.content.DialogInterface;

import com.og.callrecording.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/** Stores the audio source picked in the dialog and rebuilds the main screen. */
public final class SourceSelectListener implements DialogInterface.OnClickListener {
    public final Prefs prefsHolder;
    public final List sources;
    public final MainActivity activity;

    public SourceSelectListener(Prefs holder, List sources, MainActivity activity) {
        this.prefsHolder = holder;
        this.sources = sources;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which must be a valid index into sources, so the list must keep the same order as the
        // dialog's items.
        String source = (String) sources.get(which);
        Intrinsics.checkNotNullParameter(source, "v");
        prefsHolder.settings.edit().putString("source", source).apply();
        dialog.dismiss();
        activity.rebuildUi();
    }
}
