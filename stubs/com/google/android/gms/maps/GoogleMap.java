// Stand-in for play-services-maps' GoogleMap (maps cannot live beside the support library, BUILD.md): keeps the camera target and markers, draws no tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private LatLng cameraTarget;
    private final List<MarkerOptions> markers = new ArrayList<>();

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /**
     * Returns void, unlike the library's, which returns a Marker; getMarkers and getCameraTarget
     * are stub-only.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }
}
