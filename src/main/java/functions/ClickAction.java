/*
 * An action that a click, a dialog button or a colour lookup runs; ActionClickListener hands a
 * view's click to it.
 */
package functions;

/** One runnable action with a result, NoResult.INSTANCE where it has none. */
public interface ClickAction {
    Object perform();
}
