// Stand-in for play-services-maps' MapsInitializer (maps cannot live beside the support library, BUILD.md): nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * Returns 0, the success code: the stand-in map needs no services.
     */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
