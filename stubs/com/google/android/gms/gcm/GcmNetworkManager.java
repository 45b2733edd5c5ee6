// Stand-in for the GCM Network Manager (play-services-gcm, not served): keeps the scheduled tasks; Play services never runs them here.
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;

    private static GcmNetworkManager instance;

    private final Map<String, Task> tasks = new ConcurrentHashMap<String, Task>();

    /**
     * The Context is ignored, while the library's manager uses it to reach Google Play services.
     */
    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager();
        }
        return instance;
    }

    public void schedule(Task task) {
        String key = task.getServiceName() + "/" + task.getTag();
        if (task.isUpdateCurrent() || !tasks.containsKey(key)) {
            tasks.put(key, task);
        }
    }

    public void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        tasks.remove(service.getName() + "/" + tag);
    }
}
