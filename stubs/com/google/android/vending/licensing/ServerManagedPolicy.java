// Stand-in for Google Play Licensing (LVL, not served): a policy that never holds a licence.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    private final Context context;
    private final Obfuscator obfuscator;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
