/*
 * Creates view models by class through BiometricHelper.createInstance; the TypeRef overload
 * converts to a Java class and the extras overload drops its extras, so in this class all three
 * end in create(Class).
 */
package app.core;

public class ViewModelFactoryImpl implements ViewModelFactory {
    public static ViewModelFactoryImpl instance;

    @Override
    public ViewModelBase create(Class modelClass) {
        return BiometricHelper.createInstance(modelClass);
    }

    @Override
    public final ViewModelBase create(TypeRef modelType, ModelExtras extras) {
        return create(ClassMapping.toJavaClass(modelType), extras);
    }

    @Override
    public ViewModelBase create(Class cls, ModelExtras creationExtras) {
        return create(cls);
    }
}
