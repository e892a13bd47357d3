// Stand-in for Google Maps' Marker, written for this project: a marker on the map, kept with the options it was made from.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {

    private final MarkerOptions options;
    private final Consumer<Marker> onRemove;
    private final Consumer<Marker> onShowInfoWindow;

    /**
     * Made by GoogleMap.addMarker, which is told when the marker is removed or its info window is
     * shown.
     */
    public Marker(MarkerOptions options, Consumer<Marker> onRemove, Consumer<Marker> onShowInfoWindow) {
        this.options = options;
        this.onRemove = onRemove;
        this.onShowInfoWindow = onShowInfoWindow;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void remove() {
        onRemove.accept(this);
    }

    public void showInfoWindow() {
        onShowInfoWindow.accept(this);
    }
}
