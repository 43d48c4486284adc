package app.core;

/** Extra values for a view model's creation; this factory takes none from them. */
public final class ModelExtras {
}
