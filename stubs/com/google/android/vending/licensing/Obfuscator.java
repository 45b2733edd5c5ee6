// Stand-in for Google Play Licensing (LVL, not served): what the policy stores its answers through.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
