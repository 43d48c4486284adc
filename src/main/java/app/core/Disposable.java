/*
 * Something that releases what it holds when dispose is called.
 */
package app.core;

public interface Disposable {
    void dispose();
}
