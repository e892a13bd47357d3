/*
 * Shows one pharmacy, passed in the launching intent's extras under "pharmacy", as a marker on a
 * map. onCreate reads the pharmacy and calls initMap, which requests the map asynchronously. When
 * the map is ready, onMapReady stores it and showPharmacyMarker places the marker, opens its info
 * window, centres the camera at zoom 15 and turns on the my-location layer. The inner adapter
 * fills that info window and reads the outer activity's pharmacy for its status icon. Clicking the
 * info window or the home button closes the activity.
 */
package com.obnorio.application.activity.pharmacy;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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
import com.obnorio.application.model.Pharmacy;
import com.obnorio.application.ui.BaseActivity;

public class PharmacyLocationMapActivity extends BaseActivity implements OnMapReadyCallback {

  /**
   * Set in onCreate before initMap runs, because showPharmacyMarker reads its coordinates, name
   * and distance label.
   */
  private Pharmacy pharmacy;
  /**
   * Stays null until onMapReady; initMap uses that null to choose between requesting the map and
   * drawing the marker at once.
   */
  private GoogleMap map;

  /**
   * Inits the map view.
   */
  private void initMap() {
    if (map == null) {
      SupportMapFragment mapFragment =
              ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_location));
      // Keeps the fragment instance when the activity is recreated, for example on rotation.
      mapFragment.setRetainInstance(true);
      mapFragment.getMapAsync(this);
    } else {
      showPharmacyMarker();
    }
  }

  /**
   * Shows a marker at the position of the pharmacy.
   */
  private void showPharmacyMarker() {
    LatLng pharmacyLocation = new LatLng(pharmacy.latitude, pharmacy.longitude);
    MarkerOptions markerOpt = new MarkerOptions().position(pharmacyLocation);
    markerOpt.title(pharmacy.name).snippet(pharmacy.getDistanceLabel())
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pinhead));
    // The adapter is set before addMarker and showInfoWindow, so the window opened below already
    // uses the custom contents.
    map.setInfoWindowAdapter(new PharmacyInfoWindowAdapter());
    Marker pharmacyMarker = map.addMarker(markerOpt);
    pharmacyMarker.showInfoWindow();

    CameraPosition cameraPosition =
        new CameraPosition.Builder().target(pharmacyLocation).zoom(15f).build();
    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    map.setMyLocationEnabled(true);

    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
      @Override
      public void onInfoWindowClick(Marker marker) {
        // Clicking the info window closes the screen and returns to the caller.
        finish();
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_pharmacy_location_map);

    setTitle(R.string.pharmacy_location_map_title);

    Bundle bundle = getIntent().getExtras();
    // The caller must put a serializable Pharmacy under this exact key.
    pharmacy = (Pharmacy) bundle.getSerializable("pharmacy");
    initMap();

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

  }

  @Override
  public void onMapReady(GoogleMap map) {
    this.map = map;

    showPharmacyMarker();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  public class PharmacyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final View infoView;

    public PharmacyInfoWindowAdapter() {
      // One view is inflated once and reused for every info window, so each fill overwrites what
      // the last one left.
      infoView = getLayoutInflater().inflate(R.layout.info_window_content, null);
    }

    @Override
    public View getInfoContents(Marker marker) {
      // Returning null here makes the map draw its default contents. A marker with a title or a
      // snippet gets the custom view.
      if (marker.getTitle() != null || marker.getSnippet() != null) {
        fillInfoContents(marker, infoView);
        return infoView;
      } else {
        return null;
      }
    }

    /**
     * A null frame tells the map to call getInfoContents and wrap its view in the standard bubble.
     */
    @Override
    public View getInfoWindow(Marker marker) {
      // Use the default frame
      return null;
    }

    /**
     * Fills the info window content.
     *
     * @param marker the marker
     * @param view   the view object that will contain content info
     */
    private void fillInfoContents(Marker marker, View view) {
      view.findViewById(R.id.badge).setVisibility(View.GONE);

      String title = marker.getTitle();
      ImageView img = view.findViewById(R.id.info_window_state_image);
      if (pharmacy != null) {
        // Status 1 shows green, 3 shows red, and 2 or 4 show grey. Any other code leaves whatever
        // image the reused view already holds.
        switch (pharmacy.statusCode) {
          case 1:
            img.setImageResource(R.drawable.indicator_green);
            break;
          case 3:
            img.setImageResource(R.drawable.indicator_red);
            break;
          case 4:
          case 2:
            img.setImageResource(R.drawable.indicator_grey);
            break;
        }
      }
      TextView nameTv = view.findViewById(R.id.info_window_content_name);

      // A null title or snippet is cleared to empty text, so the reused view shows no stale text
      // from an earlier marker.
      if (title != null) {
        nameTv.setText(title);
      } else {
        nameTv.setText("");
      }

      String snippet = marker.getSnippet();
      TextView addressTv = view.findViewById(R.id.info_window_content_address);
      if (snippet != null) {
        addressTv.setText(snippet);
      } else {
        addressTv.setText("");
      }

    }

  }


}
