/*
 * Reads the outcome of a step: a Failure gives its exception, any other value counts as success.
 */
package core;

public final class Outcomes {
    private Outcomes() {
    }

    public static Throwable exceptionOrNull(Object outcome) {
        return outcome instanceof Failure ? ((Failure) outcome).exception : null;
    }
}
