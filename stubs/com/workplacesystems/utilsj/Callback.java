// Stand-in for UtilsJ's Callback (not served in the form the app calls): a hook run once that may set a result.
package com.workplacesystems.utilsj;

public abstract class Callback<T> {

    private T result;

    /** The work; it may call setResult. */
    protected abstract void evaluate();

    protected void setResult(T result) {
        this.result = result;
    }

    /** Runs evaluate and returns what it set (null if nothing). */
    public T execute() {
        result = null;
        evaluate();
        return result;
    }
}
