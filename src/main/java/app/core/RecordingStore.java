/*
 * Keeps the list of recordings as a JSON array, newest first, in the "recordings" preferences, whose
 * last_error the recorder also writes. INSTANCE is the lock that every change of the list holds.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecordingStore {
    public static final RecordingStore INSTANCE = new RecordingStore();

    /** The microphone sources to pick from, by the key stored as the source setting. */
    public static final Map<String, String> sourceLabels;

    static {
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("auto", "Auto");
        labels.put("mic", "Microphone");
        labels.put("voice_communication", "Voice call");
        labels.put("voice_recognition", "Voice recognition");
        labels.put("camcorder", "Camcorder");
        sourceLabels = Collections.unmodifiableMap(labels);
    }

    private RecordingStore() {
    }

    private static SharedPreferences stored(Context context) {
        return context.getApplicationContext().getSharedPreferences("recordings", Context.MODE_PRIVATE);
    }

    public static JSONArray loadRecordingList(Context context) throws JSONException {
        return new JSONArray(stored(context).getString("list", "[]"));
    }

    public static void saveRecordingList(Context context, JSONArray list) {
        stored(context).edit().putString("list", list.toString()).apply();
    }

    /** The entries whose recording is still in MediaStore, newest first. */
    public static List<JSONObject> getExistingRecordings(Context context) throws JSONException {
        JSONArray all = loadRecordingList(context);
        List<JSONObject> existing = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            if (exists(context, Uri.parse(entry.getString("uri")))) existing.add(entry);
        }
        existing.sort((a, b) -> Long.compare(b.optLong("start"), a.optLong("start")));
        return existing;
    }

    private static boolean exists(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, null, null, null)) {
            return cursor != null && cursor.moveToFirst();
        } catch (RuntimeException unreadable) {
            return false;
        }
    }
}
