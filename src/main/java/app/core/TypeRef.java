/*
 * Holds a view model's Class for ClassMapping to unwrap.
 */
package app.core;

/** A view model's type, as a Kotlin caller names it. */
public final class TypeRef {
    public final Class<?> type;

    public TypeRef(Class<?> type) {
        this.type = type;
    }
}
