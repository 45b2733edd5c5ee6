// Stand-in for the GCM Network Manager (play-services-gcm, not served): a task handed to GcmNetworkManager.
package com.google.android.gms.gcm;

/**
 * Unlike the library's Task, it is not Parcelable and has no getters for network or charging.
 */
public abstract class Task {
    private final String serviceName;
    private final String tag;
    private final boolean updateCurrent;
    private final int requiredNetwork;
    private final boolean requiresCharging;

    Task(Builder builder) {
        serviceName = builder.serviceName;
        tag = builder.tag;
        updateCurrent = builder.updateCurrent;
        requiredNetwork = builder.requiredNetwork;
        requiresCharging = builder.requiresCharging;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }

    public boolean isUpdateCurrent() {
        return updateCurrent;
    }

    public abstract static class Builder {
        protected String serviceName;
        protected String tag;
        protected boolean updateCurrent;
        protected int requiredNetwork;
        protected boolean requiresCharging;

        public abstract Task build();
    }
}
