/*
 * The paid check that startPaidCheck starts on its own thread: it asks LicenseChecker, then on the
 * UI thread ends the check, and for a check the user asked for shows what the server said, before
 * rebuilding the screen, so a licence that became active opens the main screen.
 */
package app.core;

import com.og.callrecording.MainActivity;

/** Runs one licence check for the activation screen. */
public final class StatusLoader implements Runnable {
    public final MainActivity activity;
    /** True when the user asked for the check; only then is its answer shown. */
    public final boolean force;

    public StatusLoader(MainActivity activity, boolean force) {
        this.activity = activity;
        this.force = force;
    }

    @Override
    public final void run() {
        LicenseStatus status = LicenseChecker.checkLicense(activity);
        activity.runOnUiThread(() -> {
            activity.setChecking(false);
            if (force) activity.setStatusMessage(message(status));
            activity.rebuildUi();
        });
    }

    private static String message(LicenseStatus status) {
        if (status instanceof ActiveState) return "Activated. Thank you!";
        if (status instanceof ErrorState) {
            return ((ErrorState) status).offline
                    ? "Your phone is offline. Connect to the internet and try again."
                    : "Could not check right now. Please try again later.";
        }
        return "Not activated yet. We activate your phone once your payment arrives.";
    }
}
