package app.core;

/** The type kind 6 keeps its supplier under; every ValueSupplier is one. */
public interface ValueHolder {
}
