// Stand-in for Google Play Licensing (LVL, not served): the policy a licence check is judged by.
package com.google.android.vending.licensing;

/**
 * Only NOT_LICENSED is declared, while the library's interface also has LICENSED, RETRY and
 * allowAccess.
 */
public interface Policy {
    int NOT_LICENSED = 0x0231;
}
