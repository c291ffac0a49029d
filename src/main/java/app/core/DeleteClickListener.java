/*
 * Rebuilds the stored recording list without entries whose id equals the chosen one, deleting each
 * matched entry's content URI through the ContentResolver, then saves the list and refreshes the
 * activity. Load, filter and save all run while holding the RecordingStore.INSTANCE lock, the same
 * lock CallRecorder.finish holds when it adds a new entry, so a recording finishing at the same
 * moment is not lost between the load and the save.
 */
package app.core;

import android.content.DialogInterface;
import android.net.Uri;

import com.og.callrecording.RecordingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** Removes the recording with the given id from the stored list and deletes its file. */
public final class DeleteClickListener implements DialogInterface.OnClickListener {
    public final RecordingsActivity activity;
    public final long id;

    public DeleteClickListener(RecordingsActivity activity, long id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface ignored, int ignored2) {
        try {
            synchronized (RecordingStore.INSTANCE) {
                JSONArray list = RecordingStore.loadRecordingList(activity);
                JSONArray kept = new JSONArray();
                int n = list.length();
                int i = 0;
                while (i < n) {
                    JSONObject entry = list.getJSONObject(i);
                    // Every entry with a matching id is dropped and its file deleted; with no
                    // match the list is saved unchanged.
                    if (entry.getLong("id") == id) {
                        // Errors while deleting the file are ignored.
                        try {
                            activity.getContentResolver().delete(Uri.parse(entry.getString("uri")), null, null);
                        } catch (Throwable error) {
                            // Intentional best-effort cleanup
                        }
                    } else {
                        kept.put(entry);
                    }
                    ++i;
                }
                RecordingStore.saveRecordingList(activity, kept);
            }

            // After the lock is released, the activity's list is replaced from the store and
            // redrawn.
            activity.recordings = RecordingStore.INSTANCE.getExistingRecordings(activity);
            activity.renderPage();
        } catch (Throwable error) {
            // Any failure, such as a JSONException from getLong or getString, is rethrown as the
            // same exception, because onClick cannot declare checked ones.
            throw rethrowUnchecked(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
