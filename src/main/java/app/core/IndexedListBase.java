/*
 * List base where size() returns count() and remove(int) returns getElement(i); subclasses
 * implement those two plus AbstractList's get(int).
 */
package app.core;

import java.util.AbstractList;

public abstract class IndexedListBase extends AbstractList implements ListMarker {
    @Override
    public final Object remove(int i) {
        return getElement(i);
    }

    @Override
    public final int size() {
        return count();
    }

    public abstract int count();

    public abstract Object getElement(int i);
}
