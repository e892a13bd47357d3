// Stand-in for Google Maps' CameraUpdate, written for this project: a move of the camera, worked out against the map's size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        /**
         * The camera after the move, from the camera before it and the map's size in px.
         */
        CameraPosition apply(CameraPosition camera, int width, int height, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
