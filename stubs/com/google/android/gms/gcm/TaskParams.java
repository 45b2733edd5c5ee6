// Stand-in for the GCM Network Manager (play-services-gcm, not served): what a task run is started with.
package com.google.android.gms.gcm;

/**
 * No getTag or getExtras, unlike the library's.
 */
public class TaskParams {
    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }
}
