/*
 * Value type for a failed license check; two instances are equal exactly when their offline flags
 * match, and hashCode and toString follow that single field.
 */
package app.core;

/** License status when the check failed, noting whether the device was offline. */
public final class ErrorState implements LicenseStatus {
    public final boolean offline;

    public ErrorState(boolean offline) {
        this.offline = offline;
    }

    @Override
    public final boolean equals(Object other) {
        // The same instance skips the field check and counts as equal at once.
        if (this != other) {
            if (!(other instanceof ErrorState)) return false;
            ErrorState errorState = (ErrorState) other;
            if (this.offline != errorState.offline) return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(offline);
    }

    @Override
    public final String toString() {
        return "Error(offline=" + offline + ")";
    }
}
