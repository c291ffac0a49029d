/*
 * Builds an intent for one recording URI and hands it to the activity's startActivitySafely. Kind
 * 0 views the file as audio/mp4; any other kind puts the URI as EXTRA_STREAM in an ACTION_SEND and
 * wraps it in a system chooser titled Share recording. invoke always returns
 * Unit.INSTANCE.
 */
package app.core;

import android.content.Intent;
import android.net.Uri;

import com.og.callrecording.RecordingsActivity;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

/** Opens (kind 0) or shares (other kinds) a recording. */
public final class RecordingIntentAction implements Function0<Object> {
    public final int kind;
    public final RecordingsActivity activity;
    public final Uri uri;

    public RecordingIntentAction(RecordingsActivity activity, Uri uri, int taskType) {
        this.kind = taskType;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                // setDataAndType sets both at once, and the audio/mp4 type lets apps that play
                // that format answer the view request.
                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/mp4");
                Intrinsics.checkNotNullExpressionValue(intent, "setDataAndType(...)");
                activity.startActivitySafely(intent);
                break;
            }
            default: {
                Intent intent2 = Intent.createChooser(
                    new Intent(Intent.ACTION_SEND).setType("audio/mp4").putExtra(Intent.EXTRA_STREAM, uri),
                    "Share recording"
                );
                Intrinsics.checkNotNullExpressionValue(intent2, "createChooser(...)");
                activity.startActivitySafely(intent2);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
