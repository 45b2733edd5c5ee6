// Stand-in for play-services-maps' OnMapReadyCallback (maps cannot live beside the support library, BUILD.md).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
