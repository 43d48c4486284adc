package app.core;

public interface ValueSupplier extends ValueHolder {
    Object get() throws Exception;
}
