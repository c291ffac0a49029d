/*
 * One setup step of the main screen: whether it is done, its icon, title and explanation, and the
 * MainAction whose kind picks the step's buttons.
 */
package app.core;

public final class LicenseInfo {
    public final boolean valid;
    /** The step's icon, a drawable resource. */
    public final int level;
    /** The step's title. */
    public final String code;
    public final String message;
    public final MainAction details;

    public LicenseInfo(boolean valid, int level, String code, String message, MainAction details) {
        this.valid = valid;
        this.level = level;
        this.code = code;
        this.message = message;
        this.details = details;
    }
}
