// Stand-in for play-services-maps' MapView (maps cannot live beside the support library, BUILD.md): an empty view that hands out its GoogleMap once created.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap();
        }
    }

    /**
     * As with the real view, the callback runs later on the main thread, and only after onCreate.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                // If onCreate has not run by now, the callback is dropped, while the library's
                // view holds it until the map exists.
                if (map != null) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
