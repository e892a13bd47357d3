package com.obnorio.application.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse;
import com.google.android.libraries.places.compat.GeoDataClient;
import com.google.android.libraries.places.compat.Places;
import com.obnorio.application.activity.pharmacy.PharmacyAdvancedSearchActivity;
import com.obnorio.application.util.KeyLabel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Autocompletes place searches through the Places compat API, storing results as KeyLabel (place
 * id, full text).
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter implements Filterable
{
    private static final String TAG = PlaceAutocompleteAdapter.class.getSimpleName();
    private PharmacyAdvancedSearchActivity activity;
    private GeoDataClient geoDataClient;
    private LatLngBounds bounds;
    private List<KeyLabel> results = new ArrayList<>();
    private AutocompleteFilter filter;

    public PlaceAutocompleteAdapter(Context context, int resourceId, LatLngBounds bounds, AutocompleteFilter filter)
    {
        super(context, resourceId);
        this.bounds = bounds;
        this.filter = filter;
        this.geoDataClient = Places.getGeoDataClient(context);
        // The context must be a PharmacyAdvancedSearchActivity or this cast throws.
        this.activity = (PharmacyAdvancedSearchActivity) context;
        this.activity.showProgress(false);
    }

    /**
     * Blocks up to 60 seconds, so call it only from a worker thread such as
     * Filter.performFiltering.
     */
    private List<KeyLabel> fetchPredictions(CharSequence constraint)
    {
        Task<AutocompletePredictionBufferResponse> predictionsTask =
                this.geoDataClient.getAutocompletePredictions(constraint.toString(), this.bounds, this.filter);

        // This method should have been called off the main UI thread. Block and wait for at most 60s
        // for a result from the API.
        try {
            Tasks.await(predictionsTask, 60, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // After a timeout or failure getResult throws, so the exception escapes this method.
        AutocompletePredictionBufferResponse autocompletePredictions = predictionsTask.getResult();

        Log.i(TAG, "Query completed. Received " + autocompletePredictions.getCount() + " predictions.");

        Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
        // Presized to the prediction count.
        List<KeyLabel> result = new ArrayList<>(autocompletePredictions.getCount());
        while (iterator.hasNext()) {
            AutocompletePrediction prediction = iterator.next();

            // Copy the place id and full text of this prediction into a new KeyLabel.
            KeyLabel place = new KeyLabel(prediction.getPlaceId(), prediction.getFullText(null));
            result.add(place);
        }

        // Release the buffer now that all data has been copied.
        autocompletePredictions.release();

        return result;
    }

    public KeyLabel getPredictionAt(int position)
    {
            return results.get(position);
    }

    /**
     * Zero until a first filtering has set results.
     */
    @Override
    public int getCount() { return results.size(); }

    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(final CharSequence constraint)
            {
                // Progress is shown on the main thread because performFiltering runs on a
                // background thread.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity.showProgress(true);
                    }
                });

                FilterResults filterResults = new FilterResults();

                if (constraint != null) {
                    // Kept in the filter's results: publishResults hands them to the adapter on
                    // the main thread, which reads them.
                    List<KeyLabel> predictions = fetchPredictions(constraint);

                    // The API successfully returned results.
                    if (predictions != null) {
                        // Store the returned results.
                        filterResults.values = predictions;
                        filterResults.count = predictions.size();
                    }
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                activity.showProgress(false);
                if (results != null && results.values != null) {
                    PlaceAutocompleteAdapter.this.results = (List<KeyLabel>) results.values;
                }
                if (results != null && results.count > 0) {
                    // The API returned at least one result, update the data.
                    notifyDataSetChanged();
                } else {
                    // The API did not return any results, invalidate the data set.
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public Object getItem(int position) { return getPredictionAt(position); }
}
