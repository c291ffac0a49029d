/*
 * Shows a two-button alert before a recording is deleted. Nothing is removed here: only the Delete
 * button's DeleteClickListener, built with the same activity and id, does the removal. Cancel has
 * a null listener, so it only closes the dialog.
 */
package app.core;

import android.app.AlertDialog;

import com.og.callrecording.RecordingsActivity;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

import org.json.JSONObject;

/** Asks for confirmation before a recording is deleted. */
public final class DeleteConfirmAction implements Function0<Object> {
    public final RecordingsActivity activity;
    public final JSONObject entry;
    public final String label;
    public final long id;
    public final String source;

    public DeleteConfirmAction(RecordingsActivity activity, String label, JSONObject entry, String source, long id) {
        this.activity = activity;
        this.label = label;
        this.entry = entry;
        this.source = source;
        this.id = id;
    }

    @Override
    public final Object invoke() {
        // The message joins the label, the day label of the entry's start time and the source,
        // e.g. label Call and source mic give Call, then the day, then mic. optLong returns 0 when
        // start is missing, so the day label is then formed from time 0.
        new AlertDialog.Builder(activity)
            .setTitle("Delete recording?")
            .setMessage(this.label + ", " + RecordingsActivity.formatDayLabel(this.entry.optLong("start")) + " " + this.source + ".\nThis can't be undone.")
            .setPositiveButton("Delete", new DeleteClickListener(activity, this.id))
            .setNegativeButton("Cancel", null)
            .show();
        return Unit.INSTANCE;
    }
}
