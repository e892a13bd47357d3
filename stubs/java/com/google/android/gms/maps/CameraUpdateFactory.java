// Stand-in for Google Maps' CameraUpdateFactory, written for this project: makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((camera, width, height, density) -> new CameraPosition(camera.target, camera.zoom + 1));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((camera, width, height, density) -> new CameraPosition(target, zoom));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((camera, width, height, density) -> position);
    }

    /**
     * Centres the bounds and zooms so they fill the map, less padding px on each side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((camera, width, height, density) -> new CameraPosition(bounds.getCenter(),
                Projection.zoomToFit(bounds, (width - 2 * padding) / density, (height - 2 * padding) / density, camera.zoom)));
    }
}
