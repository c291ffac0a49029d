/*
 * Runnable whose kind picks one of three jobs. Kind 0 runs LicenseChecker.checkLicense on whatever
 * thread runs it, then posts kind 1 to the activity's UI thread, which rebuilds the interface only
 * when the license is not active. Kind 2, built by the constructor taking a RecorderService, calls
 * CallRecorder.finish and logs any exception under the tag CallRecording instead of letting it
 * escape the thread.
 */
package app.core;

import android.util.Log;

import com.og.callrecording.MainActivity;
import com.og.callrecording.RecorderService;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

/** Background and UI-thread steps of the license check, and finishing a recording. */
public final class MainTask implements Runnable {
    public final int kind;
    public final Object target;


    public MainTask(MainActivity activity, int taskType) {
        this.kind = taskType;
        this.target = activity;
    }

    /**
     * The service argument is not kept; only the recorder is stored and the kind is fixed at 2.
     */
    public MainTask(RecorderService service, CallRecorder r) {
        this.kind = 2;
        this.target = r;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                LicenseChecker.checkLicense(activity);
                // Rebuilding the interface must happen on the main thread, so the result step is
                // posted rather than run here.
                activity.runOnUiThread(new MainTask(activity, 1));
                break;
            }
            case 1: {
                MainActivity activity2 = (MainActivity) target;
                if (!LicenseChecker.isLicenseActive(activity2)) {
                    activity2.rebuildUi();
                }
                break;
            }
            default: {
                CallRecorder r = (CallRecorder) target;
                Object result;
                try {
                    r.finish();
                    result = Unit.INSTANCE;
                } catch (Throwable error) {
                    result = ResultKt.createFailure(error);
                }
                Throwable exceptionOrNull = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                if (exceptionOrNull != null) {
                    Log.e("CallRecording", "finish failed", exceptionOrNull);
                }
                break;
            }
        }
    }
}
