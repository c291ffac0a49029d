/*
 * The single value that an action returns when it has no result.
 */
package core;

public final class NoResult {
    public static final NoResult INSTANCE = new NoResult();

    private NoResult() {
    }

    @Override
    public final String toString() {
        return "NoResult";
    }
}
