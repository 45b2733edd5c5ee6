// Stand-in for UtilsJ's SyncUtils: runs a Callback while holding a mutex.
package com.workplacesystems.utilsj.collections;

import com.workplacesystems.utilsj.Callback;

public final class SyncUtils {

    private SyncUtils() {
    }

    public static <T> T synchronizeRead(Object mutex, Callback<T> callback) {
        synchronized (mutex) {
            return callback.execute();
        }
    }
}
