// Stand-in for Google Maps' Projection, written for this project: Web Mercator sums between the camera and the visible region.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The world is a square 256 dp wide at zoom 0, twice as wide at each zoom level up.
 */
public final class Projection {

    private static final double TILE_DP = 256;

    private final CameraPosition camera;
    private final float width;
    private final float height;

    Projection(CameraPosition camera, float width, float height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        double world = TILE_DP * Math.pow(2, camera.zoom);
        double halfWidth = width / 2 / world * 360;
        double y = mercatorY(camera.target.latitude);
        double halfHeight = height / 2 / world;
        LatLng southwest = new LatLng(latitude(y + halfHeight), camera.target.longitude - halfWidth);
        LatLng northeast = new LatLng(latitude(y - halfHeight), camera.target.longitude + halfWidth);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /**
     * The zoom at which the bounds fill width by height dp; the current zoom when the map has no
     * room yet.
     */
    static float zoomToFit(LatLngBounds bounds, float width, float height, float current) {
        if (width <= 0 || height <= 0) {
            return current;
        }
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double xSpan = (lngSpan < 0 ? lngSpan + 360 : lngSpan) / 360;
        double ySpan = mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude);
        double zoom = Math.min(log2(width / (TILE_DP * xSpan)), log2(height / (TILE_DP * ySpan)));
        return (float) zoom;
    }

    /** 0 at the north edge of the world, 1 at the south edge. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
