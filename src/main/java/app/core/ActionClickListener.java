/*
 * Adapts a Function0 to a View click listener so a view can run it directly; the clicked view is
 * not used and the action's return value is dropped.
 */
package app.core;

import android.view.View;

import kotlin.jvm.functions.Function0;

/** Runs the wrapped action when the view is clicked. */
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Function0<?> action;

    public ActionClickListener(Function0<?> action, int taskType) {
        kind = taskType;
        this.action = action;
    }

    @Override
    public final void onClick(View ignored) {
        // Every kind runs the action the same way, so kind does not change what a click does.
        switch (kind) {
            case 0:
                action.invoke();
                break;
            case 1:
                action.invoke();
                break;
            default:
                action.invoke();
                break;
        }
    }
}
