// Stand-in for Google Play Licensing (LVL, not served): the licence server is never reached, so every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    private final Context context;
    private final Policy policy;
    private final String encodedPublicKey;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.encodedPublicKey = encodedPublicKey;
    }

    /**
     * Always answers "not licensed".
     */
    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        // Answers at once on the caller's thread, while the library answers later on a background
        // thread.
        callback.dontAllow(Policy.NOT_LICENSED);
    }
}
