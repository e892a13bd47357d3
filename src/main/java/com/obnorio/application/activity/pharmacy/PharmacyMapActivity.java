/*
 * Shows pharmacies on a map and refetches clusters and pharmacy markers for the visible region
 * whenever the camera settles, a filter is toggled or an advanced search returns. Once onMapReady
 * delivers the map, setupMapListeners wires the camera, marker and info-window listeners, places
 * the camera and binds the filter bar. Each PharmacySearchTask posts the region, map size, zoom
 * and active filters (plus AppState criteria in advanced-search mode). Its response handler builds
 * MarkerOptions, then on the UI thread swaps them for the markers held in markerToPharmacy. The
 * flags firstLoad, suppressSearch, shouldFitBounds and hasResults decide when the camera is fitted
 * to results and when the idle event that follows must not start another search.
 */
package com.obnorio.application.activity.pharmacy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraIdleListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.ui.ToastHelper;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppState;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;
import com.obnorio.application.util.LevelCodes;
import com.obnorio.application.util.LocationProvider;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.piwik.sdk.extra.TrackHelper;

public class PharmacyMapActivity extends BaseActivity implements OnMapReadyCallback {

	private final static String TAG = PharmacyMapActivity.class.getSimpleName();

	private final static String ANALYTICS_CATEGORY = "recherche_pharmacy";
	private static final String ANALYTICS_ACTION = "Search";

	private final static String ANALYTICS_LIST_NAME = "recherche_simple_de_pharmacy_mode_liste";

	/**
	 * Overwritten for every cluster of every response, so it references only the last cluster
	 * bitmap built; onDestroy recycles that one.
	 */
	private Bitmap clusterBitmap;

	private SupportMapFragment mapFragment;
	private GoogleMap googleMap;

	private ApiClient apiClient;
	private LocationProvider userLocation;
	/**
	 * Fallback centre, always shown at zoom 5 when no usable location is found.
	 */
	private final LatLng defaultLocation = new LatLng(47.025206, 2.52356);
	/**
	 * Markers now on the map, each with its pharmacy; cluster markers map to null. Each handled
	 * response replaces all entries on the UI thread.
	 */
	private final Map<Marker, Pharmacy> markerToPharmacy = new HashMap<Marker, Pharmacy>();

	private LinearLayout filterBarResogarde;
	private ImageView resogardeButton;
	private ImageView searchButton;
	private LinearLayout favoriteSelected;
	private LinearLayout openedSelected;
	private LinearLayout prescriptionsSelected;

	/**
	 * Milliseconds when the last idle-triggered search started; idle events within 1000 ms of it
	 * start no search.
	 */
	private Long lastCameraMoveTime;
	/**
	 * Camera target when the last results were drawn; while it is null, setupMapListeners chooses
	 * the starting camera position.
	 */
	private LatLng lastSearchCenter;
	/**
	 * Stays true until the first response is drawn; the first non-empty results fit the camera.
	 */
	private boolean firstLoad = true;
	// Set when the next camera idle event must not trigger a new search
	private boolean suppressSearch = false;
	/**
	 * Set by the response handler when at least one pharmacy (not cluster) came back; the camera
	 * is fitted only when it is true.
	 */
	private boolean hasResults = false;
	/**
	 * True when the intent carries a camera position, as this activity itself sends when switching
	 * to the list screen.
	 */
	private boolean hasMapExtras;
	/**
	 * Requests that the next results fit the camera; it starts from AppState.searchActive and is
	 * set again by an advanced-search result.
	 */
	private boolean shouldFitBounds = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initMap, which finds the map fragment by R.id.map.
		setContentView(R.layout.activity_pharmacy_map);
		setTitle(R.string.pharmacy_title);

		apiClient = ObnorioApplication.getInstance().getApiClient();
		userLocation = ObnorioApplication.getInstance().getLocation();

		shouldFitBounds = AppState.searchActive;

		if (getIntent().hasExtra("latMap") == true) {
			hasMapExtras = true;
		}

		// On a fresh instance googleMap is null, so this only requests the map; listeners are
		// attached later in onMapReady.
		initMap();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final MenuItem list = menu.add(R.string.list);

		list.setIcon(R.mipmap.ic_action_view_as_list);
		list.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		list.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Records the switch to list mode, then hands the current camera target and zoom
				// to the list screen and finishes this one so it is not left underneath.
				TrackHelper.track().event(ANALYTICS_CATEGORY, ANALYTICS_ACTION)
						.name(ANALYTICS_LIST_NAME).with(ObnorioApplication.getInstance().getTracker());
				Intent changingIntent = new Intent(PharmacyMapActivity.this, PharmacyListActivity.class);
				changingIntent.putExtra("latMap", googleMap.getCameraPosition().target.latitude);
				changingIntent.putExtra("longMap", googleMap.getCameraPosition().target.longitude);
				changingIntent.putExtra("zoomMap", googleMap.getCameraPosition().zoom);
				startActivity(changingIntent);
				PharmacyMapActivity.this.finish();
				// Returning false passes the click on to onOptionsItemSelected, where the item's
				// default id matches no case.
				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		// Stored before setupMapListeners, which reads this field throughout.
		this.googleMap = googleMap;

		setupMapListeners();

		// Must follow setupMapListeners, which looks up the filter views updated here.
		updateFilterIcons();
	}

	@Override
	protected void onDestroy() {

		if (clusterBitmap != null) {
			clusterBitmap.recycle();
		}

		super.onDestroy();
	}

	private void initMap() {

		if (googleMap == null) {

			mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			// A retained fragment keeps its map across configuration changes.
			mapFragment.setRetainInstance(true);
			mapFragment.getMapAsync(this);
		} else {

			setupMapListeners();

			updateFilterIcons();
		}
	}

	private void setupMapListeners() {

		// Zero guarantees the first idle event passes the one-second check.
		lastCameraMoveTime = 0l;

		googleMap.setInfoWindowAdapter(new PharmacyInfoWindowAdapter());

		googleMap.setOnCameraIdleListener(new OnCameraIdleListener() {

			@Override
			public void onCameraIdle() {
				// At most one search per second of idle events, and none while suppressSearch is
				// set. The flag is cleared afterwards either way, so each suppression swallows
				// exactly one idle event.
				if ((System.currentTimeMillis() - lastCameraMoveTime) > 1000l && !suppressSearch) {
					new PharmacySearchTask(googleMap.getProjection().getVisibleRegion().latLngBounds,
							Math.round(googleMap.getCameraPosition().zoom)).execute();
					lastCameraMoveTime = System.currentTimeMillis();
					// The centre is kept in AppState; the task sends these values in
					// advanced-search mode with place text.
					AppState.latitude = googleMap.getCameraPosition().target.latitude;
					AppState.longitude = googleMap.getCameraPosition().target.longitude;
				}

				suppressSearch = false;
			}
		});

		googleMap.setOnMarkerClickListener(new OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				// Cluster markers have no title: zoom in on them
				if (marker.getTitle() == null) {
					googleMap.animateCamera(CameraUpdateFactory.zoomIn(), 500, null);
					// Recentres on the cluster one level closer, e.g. from zoom 10 to zoom 11 at
					// the cluster's position.
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), googleMap
							.getCameraPosition().zoom + 1), 500, null);
					// True consumes the click, so the map's default centring and info window do
					// not happen for clusters.
					return true;
				} else {

					// Clicking a pharmacy lets the map centre it and open its window; the flag
					// keeps the resulting idle event from searching, which would replace the
					// clicked marker.
					suppressSearch = true;
				}

				// False keeps the map's default centring and info window.
				return false;
			}
		});

		googleMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				// Null for cluster markers, so clicking their window opens nothing.
				Pharmacy pharmacy = markerToPharmacy.get(marker);

				if (pharmacy != null) {
					Intent intent = new Intent(PharmacyMapActivity.this, PharmacyDetailsActivity.class);

					Bundle bundle = new Bundle();
					// Passed whole through the bundle, so Pharmacy must be Serializable.
					bundle.putSerializable("pharmacy", pharmacy);

					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		googleMap.setMyLocationEnabled(true);

		// The camera position passed in the intent takes priority; otherwise the last known device
		// location is used, then the last known location, and finally the default centre.
		if (lastSearchCenter == null && hasMapExtras == true) {
			// Missing extras fall back to 0,0 and zoom 4.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(getIntent()
					.getDoubleExtra("latMap", 0d), getIntent().getDoubleExtra("longMap", 0d)), getIntent()
					.getFloatExtra("zoomMap", 4f)));
		} else {

			if (lastSearchCenter == null && getLastKnownLocation() != null) {

				// A zero latitude or longitude is treated as no fix and gives the default centre.
				if (getLastKnownLocation().getLatitude() == 0 || getLastKnownLocation().getLongitude() == 0) {
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 5f));
				} else {
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(getLastKnownLocation()
							.getLatitude(), getLastKnownLocation().getLongitude()), 13f));
				}
			} else if (lastSearchCenter == null) {

				// A latitude outside ±181 marks the last known location as unset.
				if (userLocation.getLatitude() < 181 && userLocation.getLatitude() > -181) {
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userLocation.getLatitude(),
							userLocation.getLongitude()), 13f));
				} else {
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 5f));
				}
			}
		}

		// These lookups happen here, so updateFilterIcons must not run before setupMapListeners.
		filterBarResogarde = findViewById(R.id.filter_bar_resogarde);
		filterBarResogarde.setVisibility(View.VISIBLE);

		resogardeButton = findViewById(R.id.filter_bar_resogarde_button);
		resogardeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				Intent intent = new Intent(PharmacyMapActivity.this, PharmacyResogardesSearchActivity.class);
				startActivity(intent);
			}
		});

		searchButton = findViewById(R.id.filter_bar_search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent advancedSearch = new Intent(PharmacyMapActivity.this, PharmacyAdvancedSearchActivity.class);
				// Request code 501 is matched in onActivityResult.
				startActivityForResult(advancedSearch, 501);
			}
		});

		favoriteSelected = findViewById(R.id.filter_bar_favorite_selected);

		FrameLayout favoriteFilter = findViewById(R.id.filter_bar_favorite_layout);
		favoriteFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles between 0 and 1: 0+1 mod 2 is 1, and 1+1 mod 2 is 0.
				LevelCodes.filterFavorite += 1;
				LevelCodes.filterFavorite = LevelCodes.filterFavorite % 2;

				// Searches the current region at once with the new filter instead of waiting for a
				// camera move.
				new PharmacySearchTask(googleMap.getProjection().getVisibleRegion().latLngBounds, Math
						.round(googleMap.getCameraPosition().zoom)).execute();

				updateFilterIcons();
			}
		});

		openedSelected = findViewById(R.id.filter_bar_opened_selected);

		FrameLayout openedFilter = findViewById(R.id.filter_bar_opened_layout);
		openedFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LevelCodes.filterOpen += 1;
				LevelCodes.filterOpen = LevelCodes.filterOpen % 2;

				new PharmacySearchTask(googleMap.getProjection().getVisibleRegion().latLngBounds, Math
						.round(googleMap.getCameraPosition().zoom)).execute();

				updateFilterIcons();
			}
		});

		prescriptionsSelected = findViewById(R.id.filter_bar_prescriptions_selected);

		FrameLayout prescriptionsFilter = findViewById(R.id.filter_bar_prescriptions_layout);
		prescriptionsFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LevelCodes.filterPrescription += 1;
				LevelCodes.filterPrescription = LevelCodes.filterPrescription % 2;

				new PharmacySearchTask(googleMap.getProjection().getVisibleRegion().latLngBounds, Math
						.round(googleMap.getCameraPosition().zoom)).execute();

				updateFilterIcons();
			}
		});
	}

	/**
	 * Tries GPS first and then the best enabled coarse provider; returns null when there is no fix,
	 * no enabled provider or location permission is denied.
	 */
	@Nullable
	private Location getLastKnownLocation() {

		try {
			final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (location == null) {
				final Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);

				location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
			}

			return location;
		} catch (SecurityException | IllegalArgumentException e) {
			Log.e(TAG, "Location is not activated", e);
		}

		return null;
	}

	/**
	 * doInBackground only assembles the request and hands it to apiClient; results arrive later
	 * through the response handler, and the task itself returns null.
	 */
	private class PharmacySearchTask extends AsyncTask<URL, Void, Long> {

		private final LatLngBounds visibleBounds;
		private final int zoomLevel;
		/**
		 * Keyed by MarkerOptions because real markers can be added only on the UI thread. It
		 * shadows the activity's map, hence the qualified names below.
		 */
		private HashMap<MarkerOptions, Pharmacy> markerToPharmacy;

		public PharmacySearchTask(LatLngBounds visibleBounds, int zoomLevel) {
			this.visibleBounds = visibleBounds;
			this.zoomLevel = zoomLevel;
		}

		@Override
		protected Long doInBackground(final URL... params) {
			// Density converts the map's pixel size to dp, e.g. 1080 px at density 3.0 gives
			// 360.0.
			final DisplayMetrics metrics = getResources().getDisplayMetrics();

			final RequestParams requestParams = AppUtils.buildRequestParams(PharmacyMapActivity.this);

			requestParams.put("lat_ne", String.valueOf(visibleBounds.northeast.latitude));
			requestParams.put("long_ne", String.valueOf(visibleBounds.northeast.longitude));
			requestParams.put("lat_sw", String.valueOf(visibleBounds.southwest.latitude));
			requestParams.put("long_sw", String.valueOf(visibleBounds.southwest.longitude));
			requestParams.put("width", String.valueOf(getSupportFragmentManager().findFragmentById(R.id.map).getView()
					.getWidth()
					/ metrics.density));
			requestParams.put("height", String.valueOf(getSupportFragmentManager().findFragmentById(R.id.map).getView()
					.getHeight()
					/ metrics.density));
			// Sends one less than the rounded camera zoom, e.g. 13 becomes "12".
			requestParams.put("zoom", String.valueOf(this.zoomLevel - 1));

			// Each filter flag is 0 or 1; favourites send the id string from Pharmacy.getAllIds.
			if (LevelCodes.filterFavorite == 1)
				requestParams.put("filter_favorite", Pharmacy.getAllIds());
			if (LevelCodes.filterOpen == 1)
				requestParams.put("filter_open", "1");
			if (LevelCodes.filterPrescription == 1)
				requestParams.put("filter_prescription", "1");

			final AsyncJsonResponseHandler handler = new AsyncJsonResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					PharmacySearchTask.this.markerToPharmacy = new HashMap<MarkerOptions, Pharmacy>();

					// Only individual pharmacies are added, so clusters never widen the fitted
					// area.
					final LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

					try {
						// If either array is missing, the JSONException is logged and the markers
						// built so far are still drawn, replacing the old ones.
						final JSONArray clusters = response.getJSONArray("clusters");
						final JSONArray pointers = response.getJSONArray("pointers");

						for (int i = 0; i < clusters.length(); i++) {
							final JSONObject cluster = clusters.getJSONObject(i);

							LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// Inflated without a parent, so it is measured with UNSPECIFIED specs
							// to get its natural size before it is drawn into a bitmap.
							final View clusterView = inflater.inflate(R.layout.layout_cluster, null);

							TextView nbView = clusterView.findViewById(R.id.cluster_number);
							nbView.setText(cluster.getString("nb_pharmacies"));

							clusterView.setDrawingCacheEnabled(true);

							// Measure the view.
							clusterView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
							    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
							// Then layout the view.
							clusterView.layout(0, 0, clusterView.getMeasuredWidth(), clusterView.getMeasuredHeight());
							clusterView.buildDrawingCache(true);

							// Then we create the bitmap.
							clusterBitmap = Bitmap.createBitmap(clusterView.getDrawingCache());
							clusterView.setDrawingCacheEnabled(false);

							// Cluster markers get no title; the click listener and info window
							// adapter rely on that to tell them apart.
							markerToPharmacy.put(
									new MarkerOptions().position(new LatLng(cluster.getDouble("lat"), cluster.getDouble("long")))
											.icon(BitmapDescriptorFactory.fromBitmap(clusterBitmap)),
									null
							);
						}

						final String allIds = Pharmacy.getAllIds();

						for (int i = 0; i < pointers.length(); i++) {
							final JSONObject pharmacy = pointers.getJSONObject(i);
							final JSONObject location = pointers.getJSONObject(i).getJSONObject("location");
							final LatLng latLng = new LatLng(pointers.getJSONObject(i).getJSONObject("location")
									.getDouble("lat"), pointers.getJSONObject(i).getJSONObject("location")
									.getDouble("long"));

							boundsBuilder.include(latLng);

							// A pharmacy whose id text occurs in the getAllIds string gets the
							// favourite pin and an address snippet; others get the plain pin and a
							// distance label.
							if (allIds.contains(pharmacy.getString("id"))) {
								markerToPharmacy.put(
										new MarkerOptions().position(latLng)
												.title(pharmacy.getString("name"))
												.snippet(location.getString("address") + ", " + location.getString("city"))
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pinhead_fav)),
										Pharmacy.fromJson(pharmacy)
								);
							} else {
								Pharmacy pharmacyModel = Pharmacy.fromJson(pharmacy);

								markerToPharmacy.put(
										new MarkerOptions().position(latLng)
												.title(pharmacy.getString("name"))
												.snippet(pharmacyModel.getDistanceLabel())
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pinhead)),
										pharmacyModel
								);
							}
						}

						// Counts pharmacies only, so a response with clusters alone never fits the
						// camera.
						hasResults = pointers.length() > 0;
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage(), e);
					}

					// Markers can only be removed and added on the UI thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// All old markers are removed before the new ones are added, so
							// results from different searches never mix.
							for (Marker mMarker : PharmacyMapActivity.this.markerToPharmacy.keySet()) {
								mMarker.remove();
							}

							PharmacyMapActivity.this.markerToPharmacy.clear();

							for (MarkerOptions markerOptions : PharmacySearchTask.this.markerToPharmacy.keySet()) {
								PharmacyMapActivity.this.markerToPharmacy.put(googleMap.addMarker(markerOptions), PharmacySearchTask.this.markerToPharmacy.get(markerOptions));
							}

							// Once set, setupMapListeners no longer moves the camera to the intent
							// or location position.
							lastSearchCenter = googleMap.getCameraPosition().target;

							// Fits when an advanced search asked for it or on first load, but only
							// with pharmacies. Only the first-load fit suppresses the idle event
							// its own camera move causes.
							if ((shouldFitBounds || firstLoad) && hasResults) {

								if (firstLoad) {
									suppressSearch = true;
									firstLoad = false;
								}

								// 50 px padding, animated over 1000 ms.
								googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50),
										1000, null);

								shouldFitBounds = false;
								hasResults = false;
							}

							// Covers a first load with no results: it clears firstLoad so that
							// later empty responses show the toast. No camera move follows, so
							// the next idle event, the user's own, searches again.
							if (firstLoad) {
								suppressSearch = false;
								firstLoad = false;
							}

							// Empty means neither clusters nor pharmacies were drawn.
							if (PharmacyMapActivity.this.markerToPharmacy.isEmpty() && !firstLoad) {
								ToastHelper.show(PharmacyMapActivity.this, R.string.no_pharmacies,
										getLayoutInflater(), true, Toast.LENGTH_SHORT);
							}
						}
					});
				}
			};

			// Advanced-search mode posts to a different endpoint and adds the AppState criteria.
			// The handler is already built; these parameters are added before the request is sent.
			if (AppState.searchActive) {
				requestParams.put("mode", "map");

				// With place text and a pending fit, the AppState centre replaces the zoom, and
				// the next idle event is suppressed.
				if (AppState.placeText.length() > 0 && shouldFitBounds == true) {
					requestParams.put("lat", String.valueOf(AppState.latitude));
					requestParams.put("long", String.valueOf(AppState.longitude));

					requestParams.remove("zoom");

					suppressSearch = true;
				}

				requestParams.put("schedule", AppState.openingHoursId);

				requestParams.put("service", AppState.serviceId);

				requestParams.put("speciality", AppState.specialityId);
				requestParams.put("speaklanguage", AppState.languageId);

				apiClient.postOffimobile("pharmacy_advanced_search.php", requestParams, handler);
			} else {
				apiClient.postOffimobile("pharmacy_map.php", requestParams, handler);
			}

			return null;
		}
	}

	/**
	 * Shows the search button as selected while an advanced search is active, and shows each
	 * filter's selected marker when its flag is nonzero.
	 */
	private void updateFilterIcons() {

		if (AppState.searchActive) {
			searchButton.setImageResource(R.drawable.button_search_selected_states);
		} else {
			searchButton.setImageResource(R.drawable.button_search_states);
		}

		if (LevelCodes.filterFavorite == 0) {
			favoriteSelected.setVisibility(View.GONE);
		} else {
			favoriteSelected.setVisibility(View.VISIBLE);
		}

		if (LevelCodes.filterOpen == 0) {
			openedSelected.setVisibility(View.GONE);
		} else {
			openedSelected.setVisibility(View.VISIBLE);
		}

		if (LevelCodes.filterPrescription == 0) {
			prescriptionsSelected.setVisibility(View.GONE);
		} else {
			prescriptionsSelected.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reuses one inflated view for every marker; getInfoWindow returns null so the default frame
	 * is kept and only the contents are supplied.
	 */
	public class PharmacyInfoWindowAdapter implements InfoWindowAdapter {

		private final View view;

		public PharmacyInfoWindowAdapter() {
			view = getLayoutInflater().inflate(R.layout.info_window_content, null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			// Markers with neither title nor snippet get null, leaving the map's default
			// rendering.
			if (marker.getTitle() == null && marker.getSnippet() == null) {
				return null;
			} else {
				fillWindowContent(marker, view);
				return view;
			}
		}

		private void fillWindowContent(Marker marker, View view) {
			Pharmacy pharmacy = markerToPharmacy.get(marker);

			final String name = marker.getTitle();

			final ImageView imageView = view.findViewById(R.id.info_window_state_image);

			if (pharmacy != null) {
				// Status 1 is green, 2 or 4 grey, 3 red; any other code, or no pharmacy, leaves
				// the image the reused view showed last.
				if (pharmacy.statusCode == 1) {
					imageView.setImageResource(R.drawable.indicator_green);
				} else if (pharmacy.statusCode == 2 || pharmacy.statusCode == 4) {
					imageView.setImageResource(R.drawable.indicator_grey);
				} else if (pharmacy.statusCode == 3) {
					imageView.setImageResource(R.drawable.indicator_red);
				}
			}

			final TextView titleUi = view.findViewById(R.id.info_window_content_name);
			if (name != null) {
				titleUi.setText(name);
			} else {
				// Cleared explicitly because the view is reused from a previous marker.
				titleUi.setText("");
			}

			final String snippet = marker.getSnippet();
			final TextView snippetUi = view.findViewById(R.id.info_window_content_address);
			if (snippet != null) {
				snippetUi.setText(snippet);
			} else {
				snippetUi.setText("");
			}
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 502 is the result the advanced search returns to request a new search whose results the
		// camera is fitted to. A result that comes before the map is ready (the screen was
		// recreated meanwhile) is searched by the map's first search, once it is.
		if (requestCode == 501 && resultCode == 502) {
			// Set even before the map exists, so the map's first search fits its results.
			shouldFitBounds = true;
			if (googleMap != null) {
				new PharmacySearchTask(googleMap.getProjection().getVisibleRegion().latLngBounds, Math
						.round(googleMap.getCameraPosition().zoom)).execute();

				updateFilterIcons();
			}
		}
	}
}
