/*
 * Unwraps a TypeRef to the Class it holds.
 */
package app.core;

public final class ClassMapping {
    private ClassMapping() {}

    public static Class toJavaClass(TypeRef typeRef) {
        return typeRef.type;
    }
}
