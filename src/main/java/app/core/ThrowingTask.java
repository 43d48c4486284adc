/*
 * A unit of work that may throw any checked exception.
 */
package app.core;

public interface ThrowingTask {
    void execute() throws Exception;
}
