/*
 * Holds one call recording's state: the MediaRecorder, the file descriptor it writes to, the
 * MediaStore URI of the output and metadata such as app name and voip flag. finish stops and
 * releases the recorder, looks up the number and contact name for dialer calls, renames the
 * MediaStore row and clears its pending flag, then adds a JSON entry to the list kept by
 * RecordingStore. It sleeps 1.5 seconds for dialer calls, so it must not run on the UI thread;
 * MainTask runs it and logs any failure.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallRecorder {
    public final Context context;
    public final boolean voip;
    public final String callSource;
    public final String appName;
    public final String tag;
    public String contactName;
    public String title;
    /**
     * finish nulls this first, so a second call returns at once and AmplitudeSampler sees the
     * change.
     */
    public android.media.MediaRecorder recorder;
    public android.os.ParcelFileDescriptor output;
    public android.net.Uri uri;
    /**
     * Written by AmplitudeSampler on another thread and read by finish, hence volatile.
     */
    public volatile int peakLevel;
    /**
     * Fixed at construction and reused as the entry's id and start, the anchor of the call-log
     * window and the filename timestamp.
     */
    public final long startTime;
    public String source;

    public CallRecorder(Context context, boolean voip, String callSource, String appName, String tag) {
        this.context = context;
        this.voip = voip;
        this.callSource = callSource;
        this.appName = appName;
        this.tag = tag;
        this.startTime = System.currentTimeMillis();
    }

    public final void finish() throws InterruptedException, JSONException {
        final android.media.MediaRecorder r = this.recorder;
        if (r == null) return;

        this.recorder = null;
        long end = System.currentTimeMillis();
        // A failed stop() means the recording is unusable and gets deleted below
        boolean stopFailed = false;
        try {
            r.stop();
        } catch (Throwable error) {
            stopFailed = true;
        }
        try {
            r.release();
        } catch (Throwable ignored) {
        }
        // Close the ParcelFileDescriptor that backed the MediaStore row.
        try {
            if (output != null) {
                output.close();
            }
        } catch (Throwable ignored) {
        }

        // Without a MediaStore URI there is nothing to rename or list, so no entry is saved.
        android.net.Uri u = this.uri;
        if (u == null) return;
        android.content.ContentResolver cr = context.getContentResolver();
        if (stopFailed) {
            // Recording failed — remove the partial MediaStore row.
            try {
                cr.delete(u, null, null);
            } catch (Throwable ignored) {
            }
            return;
        }

        // The call log is only consulted for dialer calls.
        String number = null;
        if (!voip) {
            Thread.sleep(1500L);  // Give the system call log a moment to be written
            if (context.checkSelfPermission("android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED) {
                // Newest call-log number from 90 seconds before the start until the end
                try {
                    // For example, a start at 100000 ms and an end at 160000 ms query calls dated
                    // 10000 to 160000, newest first, and only the first row is read.
                    Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                            new String[]{"number"}, "date BETWEEN ? AND ?",
                            new String[]{String.valueOf(startTime - 90000), String.valueOf(end)}, "date DESC");
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                String found = cursor.getString(0);
                                if (found != null && !StringsKt.isBlank(found)) {
                                    number = found;
                                }
                            }
                        } catch (Throwable error) {
                            CloseableKt.closeFinally(cursor, error);
                            throw error;
                        }
                        cursor.close();
                    }
                } catch (Throwable error) {
                    // Any query failure, such as a SecurityException, counts as no number found.
                    number = null;
                }
            }
        }

        String name = this.contactName;
        // A contact name already set on the session wins; the lookup needs both a number and
        // READ_CONTACTS.
        if (name == null && number != null
                && context.checkSelfPermission("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            try {
                Cursor cursor = context.getContentResolver()
                        .query(lookupUri, new String[]{"display_name"}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            name = cursor.getString(0);
                        }
                    } catch (Throwable error) {
                        CloseableKt.closeFinally(cursor, error);
                        throw error;
                    }
                    cursor.close();
                }
            } catch (Throwable error) {
                // A failed lookup leaves the recording unnamed, so the number is used in the
                // filename instead.
                name = null;
            }
        }

        // Timestamped, human-readable filename
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);
        String ts = sdf.format(new Date(startTime));
        String suffix = name != null ? name : number;
        if (suffix != null) {
            // Backslash, slash, colon, asterisk, question mark, quote, angle brackets and pipe all
            // become underscores.
            Pattern p = Pattern.compile("[\\\\/:*?\"<>|]");
            suffix = p.matcher(suffix).replaceAll("_");
        }
        // Null parts are skipped: with no app name and no suffix the name is only the timestamp,
        // otherwise the present parts are joined with single spaces.
        String[] parts = {ts, appName, suffix};
        ArrayList<String> present = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            if (parts[i] != null) {
                present.add(parts[i]);
            }
        }
        String displayName = CollectionsKt.joinToString(present, " ", "", "", -1, "...", null);
        try {
            android.content.ContentValues cv = new android.content.ContentValues();
            // IS_PENDING 0 makes the row visible to other apps; a failed update is ignored and the
            // row keeps its earlier name.
            cv.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
            cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, displayName + ".m4a");
            cr.update(u, cv, null, null);
        } catch (Throwable ignored) {
        }
        // Empty strings stand in for a missing number, name or source, so readers find every key;
        // duration is end minus startTime in milliseconds.
        JSONObject entry = new JSONObject()
                .put("id", startTime)
                .put("uri", u.toString())
                .put("start", startTime)
                .put("duration", end - startTime)
                .put("app", appName)
                .put("voip", voip)
                .put("number", number != null ? number : "")
                .put("name", name != null ? name : "")
                .put("source", source != null ? source : "")
                .put("peak", peakLevel);
        // Put the newest entry at the head so the recordings list shows
        // most recent first
        synchronized (RecordingStore.INSTANCE) {
            JSONArray all = RecordingStore.loadRecordingList(context);
            JSONArray newer = new JSONArray().put(entry);
            for (int i = 0, n = all.length(); i < n; i++) {
                newer.put(all.get(i));
            }
            RecordingStore.saveRecordingList(context, newer);
        }
    }
}
