// Stand-in for UtilsJ's SynchronizedNavigableMap (never released): a NavigableMap view whose every call locks the view itself.
package com.workplacesystems.utilsj.collections.decorators;

import java.util.Collections;
import java.util.NavigableMap;

public final class SynchronizedNavigableMap {

    private SynchronizedNavigableMap() {
    }

    /** The returned view is its own lock, so SyncUtils.synchronizeRead(view, ...) excludes every other call on it. */
    public static <K, V> NavigableMap<K, V> decorate(NavigableMap<K, V> map) {
        return Collections.synchronizedNavigableMap(map);
    }
}
