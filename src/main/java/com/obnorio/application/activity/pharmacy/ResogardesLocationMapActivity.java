/*
 * Shows one pharmacy on a Google map, using the name, coordinates and distance passed as extras.
 * setupMap requests the map asynchronously while none is held, and onMapReady stores it and calls
 * drawMarker. drawMarker adds a single marker whose info window, filled by MarkerInfoAdapter,
 * opens at once. It then animates the camera to the marker at zoom 15 and closes the screen when
 * the info window is tapped.
 */
package com.obnorio.application.activity.pharmacy;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obnorio.application.R;
import com.obnorio.application.ui.BaseMapActivity;

public class ResogardesLocationMapActivity extends BaseMapActivity implements OnMapReadyCallback {

    private GoogleMap map;

    private SupportMapFragment mapFragment;

    private String pharmacyName;

    private Double latitude;

    private Double longitude;

    private String distance;

    /**
     * Only onCreate calls this, while map is still null, so the first draw always goes through
     * onMapReady.
     */
    private void setupMap() {
        if (map == null) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_location);
            // Retaining the fragment keeps it and its map across configuration changes instead of
            // recreating them.
            mapFragment.setRetainInstance(true);
            mapFragment.getMapAsync(this);
        } else {
            drawMarker();
        }
    }

    private void drawMarker() {
        LatLng location = new LatLng(latitude, longitude);

        final MarkerOptions markerOptions = new MarkerOptions();
        // The title carries the pharmacy name and the snippet carries the distance text; the info
        // adapter reads both back from the marker.
        markerOptions.position(location).title(pharmacyName).snippet(distance).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pinhead));

        final MarkerInfoAdapter infoAdapter = new MarkerInfoAdapter();
        // The adapter is set before showInfoWindow below, so the window opens with the custom
        // contents.
        map.setInfoWindowAdapter(infoAdapter);

        Marker addedMarker = map.addMarker(markerOptions);

        addedMarker.showInfoWindow();

        CameraPosition cameraPosition = new CameraPosition.Builder().target(location).zoom(15).build();

        // move map camera
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Turning on the device-position layer requires location permission to have been granted.
        map.setMyLocationEnabled(true);

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pharmacy_location_map);

        // Set the title, for ActionBar
        setTitle(R.string.pharmacy_location_map_title);

        // get the bundle values
        Bundle b = getIntent().getExtras();

        // Without extras these fields stay null. When extras exist, getDouble gives 0.0 for a
        // missing coordinate.
        if (b != null) {
            pharmacyName = b.getString("nomPharmacie");
            latitude = b.getDouble("latitude");
            longitude = b.getDouble("longitude");
            distance = b.getString("distance");
        }

        setupMap();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        drawMarker();
    }

    public class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * Inflated once and refilled each time a marker's window is shown.
         */
        private final View contentView;

        MarkerInfoAdapter() {
            contentView = getLayoutInflater().inflate(R.layout.info_window_content, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // return null => @getInfoContents is used

            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // With neither title nor snippet, returning null leaves the window to the map's
            // default contents.
            if (marker.getTitle() == null && marker.getSnippet() == null) {
                return null;
            }

            // bind the marker infos to the window content
            fillWindow(marker, contentView);

            return contentView;
        }

        private void fillWindow(Marker marker, View view) {

            View badge = view.findViewById(R.id.badge);
            // The badge is always hidden here. A null title or snippet becomes empty text, so
            // earlier values never linger in the reused view.
            badge.setVisibility(View.GONE);

            String title = marker.getTitle();
            TextView titleUi = view.findViewById(R.id.info_window_content_name);
            if (title != null) {
                titleUi.setText(title);
            } else {
                titleUi.setText("");
            }

            String snippet = marker.getSnippet();
            TextView snippetUi = view.findViewById(R.id.info_window_content_address);
            if (snippet != null) {
                snippetUi.setText(snippet);
            } else {
                snippetUi.setText("");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
