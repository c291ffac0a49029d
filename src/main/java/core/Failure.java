/*
 * The outcome of a step that threw: it carries the exception, which Outcomes.exceptionOrNull
 * gives back.
 */
package core;

public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
