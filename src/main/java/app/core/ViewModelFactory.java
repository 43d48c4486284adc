/*
 * Three ways to create a view model: by class, or by class or type with extras.
 */
package app.core;

public interface ViewModelFactory {
    ViewModelBase create(Class modelClass);

    ViewModelBase create(TypeRef modelType, ModelExtras extras);

    ViewModelBase create(Class modelClass, ModelExtras extras);
}
