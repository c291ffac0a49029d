/*
 * Dispatches a click on the recordings screen by the integer kind fixed at construction. Kinds 0
 * to 2 cast target to RecordingsActivity and every other kind casts it to RecordingIntentAction,
 * so the creator must pair each kind with the matching object or the cast throws
 * ClassCastException. Paging changes the activity's currentPage, asks it to redraw with
 * renderPage, then scrolls back to the top; every branch returns Unit.INSTANCE.
 */
package app.core;

import android.widget.ScrollView;

import com.og.callrecording.RecordingsActivity;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

/*
 * Actions of the recordings screen: close it, page back, page forward, or run a
 * wrapped recording action.
 */
public final class RecordingsAction implements Function0<Object> {
    /**
     * Selects the branch in invoke: 0 closes the activity, 1 pages back, 2 pages forward,
     * anything else runs the wrapped action.
     */
    public final int kind;
    public final Object target;

    public RecordingsAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                final RecordingsActivity activity = (RecordingsActivity) target;
                activity.finish();
                break;
            }
            case 1: {
                RecordingsActivity activity = (RecordingsActivity) target;
                // currentPage changes before renderPage so the redraw shows the new page, for
                // example page 3 becomes page 2.
                --activity.currentPage;
                activity.renderPage();
                // Always start a new page at the top, not stuck at the middle of the old list.
                ScrollView scrollView = activity.scrollView;
                if (scrollView == null) {
                    // An unset scrollView ends the click with an exception naming the property
                    // scroll rather than a plain null dereference.
                    Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
                scrollView.scrollTo(0, 0);
                break;
            }
            case 2: {
                RecordingsActivity activity = (RecordingsActivity) target;
                ++activity.currentPage;
                activity.renderPage();
                // Always start a new page at the top, not stuck at the middle of the old list.
                ScrollView scrollView = activity.scrollView;
                if (scrollView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
                scrollView.scrollTo(0, 0);
                break;
            }
            default: {
                final RecordingIntentAction action = (RecordingIntentAction) target;
                action.invoke();
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
