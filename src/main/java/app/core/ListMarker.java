package app.core;

/** Marks the app's read-only list types. */
public interface ListMarker {
}
