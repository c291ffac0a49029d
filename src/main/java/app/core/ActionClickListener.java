/*
 * Adapts a ClickAction to a View click listener so a view can run it directly; the clicked view is
 * not used and the action's return value is dropped.
 */
package app.core;

import android.view.View;

import functions.ClickAction;

/** Runs the wrapped action when the view is clicked. */
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final ClickAction action;

    public ActionClickListener(ClickAction action, int taskType) {
        kind = taskType;
        this.action = action;
    }

    @Override
    public final void onClick(View ignored) {
        int ordinal = kind;
        ClickAction action = this.action;
        // Every kind runs the action the same way, so kind does not change what a click does.
        switch (ordinal) {
            case 0:
                action.perform();
                break;
            case 1:
                action.perform();
                break;
            default:
                action.perform();
                break;
        }
    }
}
