// Stand-in for Google Play Licensing (LVL, not served): the callback a licence check reports to.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
