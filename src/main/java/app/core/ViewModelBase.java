package app.core;

/** The type every view model the factory creates extends. */
public abstract class ViewModelBase {
}
