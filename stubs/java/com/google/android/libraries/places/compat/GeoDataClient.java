// Stand-in for the Places compat library's GeoDataClient, written for this project: place search handed on to android.location.Geocoder.
package com.google.android.libraries.places.compat;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each task is complete when it is returned: the Geocoder lookup runs on the calling thread. A
 * place id is the place's "latitude,longitude"; getPlaceById knows the places that predictions
 * returned in this process, from any client.
 */
public class GeoDataClient {

    private static final int MAX_PREDICTIONS = 5;

    private static final Map<String, Place> PREDICTED = new ConcurrentHashMap<>();

    private final Context context;

    GeoDataClient(Context context) {
        this.context = context;
    }

    /**
     * Geocoder has no bias, so the bounds are not applied. With a filter, only addresses in its
     * country are kept, and with the cities type only those with a locality, described as
     * "locality, country".
     */
    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(String query, LatLngBounds bounds, AutocompleteFilter filter) {
        List<Address> addresses;
        try {
            addresses = new Geocoder(context).getFromLocationName(query, MAX_PREDICTIONS);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        boolean cities = filter != null && filter.typeFilter == AutocompleteFilter.TYPE_FILTER_CITIES;
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Address address : addresses == null ? new ArrayList<Address>() : addresses) {
            if (filter != null && filter.country != null && !filter.country.equalsIgnoreCase(address.getCountryCode())
                    || cities && address.getLocality() == null) {
                continue;
            }
            String text = cities || address.getMaxAddressLineIndex() < 0
                    ? address.getLocality() + ", " + address.getCountryName()
                    : address.getAddressLine(0);
            String placeId = address.getLatitude() + "," + address.getLongitude();
            PREDICTED.put(placeId, new Place(text, new LatLng(address.getLatitude(), address.getLongitude())));
            predictions.add(new AutocompletePrediction(placeId, text));
        }
        return Tasks.forResult(new AutocompletePredictionBufferResponse(predictions));
    }

    /**
     * Fails with IllegalArgumentException for an id no prediction returned.
     */
    public Task<PlaceBufferResponse> getPlaceById(String... placeIds) {
        List<Place> places = new ArrayList<>();
        for (String placeId : placeIds) {
            Place place = PREDICTED.get(placeId);
            if (place == null) {
                return Tasks.forException(new IllegalArgumentException("unknown place id " + placeId));
            }
            places.add(place);
        }
        return Tasks.forResult(new PlaceBufferResponse(places));
    }
}
