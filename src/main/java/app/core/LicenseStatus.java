/*
 * What the licence server said of this phone: ActiveState with its expiry and plan, INACTIVE when
 * it has no plan, or ErrorState when the check could not be made.
 */
package app.core;

/** The outcome of one licence check. */
public interface LicenseStatus {
    /** The server knows no active plan for this phone. */
    LicenseStatus INACTIVE = new LicenseStatus() {
        @Override
        public String toString() {
            return "Inactive";
        }
    };
}
