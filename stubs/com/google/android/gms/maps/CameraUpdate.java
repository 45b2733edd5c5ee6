// Stand-in for play-services-maps' CameraUpdate (maps cannot live beside the support library, BUILD.md): a camera target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
