/*
 * Combines Disposable with a boolean error-handling call and access to a parent TaskJob.
 */
package app.core;

public interface ErrorHandler extends Disposable {
    boolean handleError(Throwable th);

    TaskJob getParent();
}
