/*
 * Small factories: one wraps a spec string as a ResultInfo id, the other builds a view model
 * reflectively.
 */
package app.core;

public final class BiometricHelper {
    private BiometricHelper() {}

    public static ResultInfo buildResultInfo(String spec) {
        return new ResultInfo(spec);
    }

    /** A view model through its no-argument constructor. */
    public static ViewModelBase createInstance(Class modelClass) {
        try {
            // A missing or inaccessible constructor surfaces as a RuntimeException; a class that
            // isn't a ViewModelBase fails the cast instead.
            return (ViewModelBase) modelClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        }
    }
}
