/*
 * Collection helpers shared by the Java files, handed on to the Kotlin standard library.
 */
package collections;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** Joins the items' strings with the separator between them. */
    public static String joinToString(Iterable<?> items, CharSequence separator) {
        return kotlin.collections.CollectionsKt.joinToString(items, separator, "", "", -1, "...", null);
    }
}
