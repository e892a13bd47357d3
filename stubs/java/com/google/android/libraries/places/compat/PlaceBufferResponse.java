// Stand-in for the Places compat library's PlaceBufferResponse, written for this project: the places found by id.
package com.google.android.libraries.places.compat;

import java.util.List;

public final class PlaceBufferResponse {

    private final List<Place> places;

    PlaceBufferResponse(List<Place> places) {
        this.places = places;
    }

    public Place get(int index) {
        return places.get(index);
    }
}
