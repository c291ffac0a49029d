/*
 * Maps an integer kind to one action of the main screen and always returns Unit.INSTANCE. Kind
 * 0 and every unlisted kind request runtime permissions, with request codes 2 and 1 so their
 * results can be told apart; 1 starts the paid check with true; 2, 3 and 4 open system settings
 * screens; 9 opens the recordings list.
 */
package app.core;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.og.callrecording.MainActivity;
import com.og.callrecording.RecordingsActivity;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

/** Actions of the main screen: permission requests, settings screens and the recordings list. */
public final class MainAction implements Function0<Object> {
    public final int kind;
    public final MainActivity activity;

    public MainAction(MainActivity activity, int taskType) {
        kind = taskType;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: {
                // Call log and contacts access feed the number and name lookups in
                // CallRecorder.finish; without them recordings get no number or name.
                activity.requestPermissions(
                    new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS},
                    2
                );
                break;
            }
            case 1: {
                activity.startPaidCheck(true);
                break;
            }
            case 2: {
                // The package URI points the system dialog at this app so the user can exempt it
                // from battery optimization.
                activity.startActivity(
                    new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                        Uri.parse("package:" + activity.getPackageName()))
                );
                break;
            }
            case 3: {
                activity.startActivity(
                    new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.parse("package:" + activity.getPackageName()))
                );
                break;
            }
            case 4: {
                activity.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                break;
            }
            case 9: {
                activity.startActivity(new Intent(activity, RecordingsActivity.class));
                break;
            }
            // Kinds 5 to 8 and any other unlisted value land here and ask for microphone and
            // notification permissions with request code 1.
            default: {
                activity.requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                    1
                );
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
