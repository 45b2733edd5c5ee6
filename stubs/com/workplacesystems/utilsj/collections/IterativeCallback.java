// Stand-in for UtilsJ's IterativeCallback (not served in the form the app calls): visits each element of a collection and may set a result.
package com.workplacesystems.utilsj.collections;

public abstract class IterativeCallback<T, R> {

    private R result;

    /** Called once per element, in order. */
    protected abstract void visit(T element);

    protected void setResult(R result) {
        this.result = result;
    }

    /** Visits every element while holding the collection's lock; returns the last result set (null if none). */
    public R query(FilterableArrayList<? extends T> collection) {
        result = null;
        synchronized (collection) {
            for (T element : collection) {
                visit(element);
            }
        }
        return result;
    }
}
