// Stand-in for Google Play Licensing (LVL, not served): keeps its salt and ids; nothing is stored through it here.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt;
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
