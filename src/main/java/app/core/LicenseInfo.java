/*
 * One setup step of the main screen: whether it is done, its icon, title and explanation, and the
 * MainAction whose kind picks the step's buttons.
 */
package app.core;

public final class LicenseInfo {
    public final boolean valid;
    /** A drawable resource. */
    public final int icon;
    public final String title;
    public final String message;
    public final MainAction action;

    public LicenseInfo(boolean valid, int icon, String title, String message, MainAction action) {
        this.valid = valid;
        this.icon = icon;
        this.title = title;
        this.message = message;
        this.action = action;
    }
}
