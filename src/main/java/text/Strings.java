/*
 * Text checks shared by the Java files, handed on to the Kotlin standard library.
 */
package text;

public final class Strings {
    private Strings() {
    }

    /** True when the text is empty or holds only whitespace. */
    public static boolean isBlank(CharSequence text) {
        return kotlin.text.StringsKt.isBlank(text);
    }
}
