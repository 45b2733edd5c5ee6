// Stand-in for the hidden framework interface that ACRA 4.9.2 names and android-all 15 no longer has (BUILD.md).
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
