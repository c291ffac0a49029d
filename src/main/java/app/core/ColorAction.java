/*
 * Returns a color integer from the app's resources for an index fixed at construction; invoke
 * boxes the int as an Object so the class fits the Function0 interface.
 */
package app.core;

import com.og.callrecording.R;

import kotlin.jvm.functions.Function0;

/** Resolves one of the app's theme colors, selected by index. */
public final class ColorAction implements Function0<Object> {
    public final int kind;
    public final BaseLayoutActivity context;

    public ColorAction(BaseLayoutActivity context, int colorIndex) {
        this.kind = colorIndex;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        // Indexes 0 to 7 pick bg, amber_tonal, surface, on_surface, muted, outline, red and
        // red_tonal; any other index, negative ones included, falls back to amber.
        switch (kind) {
            case 0:
                return context.getColor(R.color.bg);
            case 1:
                return context.getColor(R.color.amber_tonal);
            case 2:
                return context.getColor(R.color.surface);
            case 3:
                return context.getColor(R.color.on_surface);
            case 4:
                return context.getColor(R.color.muted);
            case 5:
                return context.getColor(R.color.outline);
            case 6:
                return context.getColor(R.color.red);
            case 7:
                return context.getColor(R.color.red_tonal);
            default:
                return context.getColor(R.color.amber);
        }
    }
}
