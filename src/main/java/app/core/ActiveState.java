/*
 * Value type for an active license that compares on both expiresAt and plan, so two states with
 * the same expiry and plan are equal.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

/** License status of an active plan with its expiry time. */
public final class ActiveState implements LicenseStatus {
    public final long expiresAt;
    public final String plan;

    public ActiveState(long expiresAt, String plan) {
        this.expiresAt = expiresAt;
        this.plan = plan;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ActiveState)) return false;
        ActiveState active = (ActiveState) other;
        if (this.expiresAt != active.expiresAt) return false;
        if (!Intrinsics.areEqual(this.plan, active.plan)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the same two fields as equals, so equal states hash alike.
        return (Long.hashCode(expiresAt) * 31) + plan.hashCode();
    }

    @Override
    public final String toString() {
        return "Active(expiresAt=" + expiresAt + ", plan=" + plan + ")";
    }
}
