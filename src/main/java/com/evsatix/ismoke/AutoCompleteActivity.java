/*
 * Lets the user pick a place, either by typing into a suggestion field or from the device
 * location, then fetches air-quality data for that point and hands it to MainActivity. Typing
 * drives getData, whose answers fill the dropdown and the suggestedLocations field; picking an
 * entry looks up its coordinates there and calls getPollutionData. The current-location path goes
 * through getLastLocation, then getLocation, which may detour through the permission request and
 * back, and then calls getPollutionData with a last known fix. A successful air-quality answer
 * starts MainActivity in a fresh task and closes this screen.
 */
package com.evsatix.ismoke;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.weldazo.services.api.autosuggest.MapmyIndiaAutosuggest;
import com.weldazo.services.api.autosuggest.model.AutoSuggestAtlasResponse;
import com.weldazo.services.api.autosuggest.model.ELocation;
import com.evsatix.ismoke.models.GeoFeed;
import com.evsatix.ismoke.networking.ApiClient;
import com.evsatix.ismoke.networking.ApiInterface;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements LocationListener so the activity itself can be registered with requestLocationUpdates
 * and later unregistered with removeUpdates.
 */
public class AutoCompleteActivity extends AppCompatActivity implements LocationListener {

    public AutoCompleteTextView etInput;
    public ArrayAdapter<String> searchAdapter;
    /**
     * Holds the latest air-quality response; it is replaced by the response body, which may be
     * null.
     */
    private GeoFeed geoFeed =new GeoFeed();
    /**
     * Coordinates of the last picked suggestion, set in the item click handler.
     */
    Double lat,lon;
    private FusedLocationProviderClient mFusedLocationClient;
    private Location mLastLocation;
    private LocationManager manager;
    /**
     * Suggestions from the latest accepted autosuggest response; the list is replaced as a whole,
     * not merged, and the item click handler reads it to map the chosen text back to coordinates.
     */
    public ArrayList<ELocation> suggestedLocations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        //hiding Title Bar of this activity screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must come after requestWindowFeature, because a window feature has to be requested
        // before content is added or the framework throws.
        setContentView(R.layout.activity_auto_complete);

        ImageView ivBack = findViewById(R.id.iv_back);
        etInput = findViewById(R.id.et_input);

        TextView tvGetCurrentLocation = findViewById(R.id.tv_get_current_location);

        //Bridge between the search field & suggestions.
        setListeners();

        //Set onItemClickListener of the AutoCompleteTextView
        etInput.setOnItemClickListener((parent,view,position,id)-> {

            if(suggestedLocations.size()>0){
                // The click gives a position, but the match is made by text: the first suggestion
                // whose placeName equals the field's text wins, so duplicate names always resolve
                // to the earliest one.
                for(int i=0;i<suggestedLocations.size();i++){
                    if(etInput.getText().toString().equals(suggestedLocations.get(i).placeName)){
                        // Converts the matched suggestion's coordinates to Double before
                        // requesting air quality for that point.
                        lat = Double.valueOf(suggestedLocations.get(i).latitude);
                        lon = Double.valueOf(suggestedLocations.get(i).longitude);
                        getPollutionData(lat,lon);
                        break;
                    }
                }
            }

            //Hide keyboard
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                // getCurrentFocus can be null when nothing holds focus; the surrounding catch
                // swallows that and any other failure, and the keyboard stays open.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }catch (Exception e){}

        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        tvGetCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the GPS check first; see getLastLocation.
                getLastLocation();
            }
        });

    }

    //Bridge between the search field & suggestions.
    private void setListeners() {
        // Every edit sends a new autosuggest request, including one for an empty query. Responses
        // arrive asynchronously, and only one for the text still typed fills the list.
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Trimmed so that, for example, "Delhi " and "Delhi" send the same query; getData
                // trims the field the same way when it matches responses to the current text.
                String query = etInput.getText().toString().trim();

                //Get data from MMI
                getData(query);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Place names shown in the dropdown, rebuilt together with suggestedLocations so index i in
     * each refers to the same place.
     */
    public List<String> suggest = new ArrayList<>();

    //Get data from MMI
    private void getData(String query) {

        // A new request is built for each keystroke with location 0,0 and bridge off; nothing
        // cancels earlier requests, so several can be in flight at once.
        new
                MapmyIndiaAutosuggest.Builder()
                .setBridge(false)
                .setLocation(0, 0)
                .setQuery(query)
                .build()
                .enqueueCall(new Callback<AutoSuggestAtlasResponse>() {
                    @Override
                    public void onResponse(Call<AutoSuggestAtlasResponse> call, Response<AutoSuggestAtlasResponse> response) {
                        try {
                            // Drops stale answers: if the user typed "Del" and then "Delh", a late
                            // response for "Del" no longer equals the field and is ignored.
                            if (response.body() != null && query.equals(etInput.getText().toString().trim())) {
                                // An empty result leaves the previous suggestions and adapter in
                                // place.
                                if (response.body().getSuggestedLocations().size() > 0) {
                                    suggestedLocations = response.body().getSuggestedLocations();
                                    suggest = new ArrayList<>();
                                    for (int i = 0; i < suggestedLocations.size(); i++) {
                                        String data = suggestedLocations.get(i).placeName;
                                        suggest.add(data);
                                    }
                                    // The adapter swap runs through runOnUiThread, and each
                                    // response builds a new adapter rather than updating the old
                                    // list.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            searchAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.suggestion_item, suggest);
                                            etInput.setAdapter(searchAdapter);
                                            searchAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        } catch (Exception ignored) {}                    }

                    // Network failures are ignored, and the dropdown keeps its last contents.
                    @Override
                    public void onFailure(Call<AutoSuggestAtlasResponse> call, Throwable t) { }
                });
    }

    //AQI API
    private void getPollutionData(double lat,double lon){
        // Without connectivity no request is made and only a Snackbar is shown.
        if (NetworkUtil.isConnectivityAvailable(this)) {
            ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
            // The token is read from a string resource and sent with the coordinates on each call.
            Call<GeoFeed> geoFeedCall =
                    apiInterface.getGeoFeed(lat,lon, this.getResources().getString(R.string.aqicn_token));
            geoFeedCall.enqueue(new Callback<GeoFeed>() {
                @Override
                public void onResponse(Call<GeoFeed> call, Response<GeoFeed> response) {

                    // Stops the location updates registered by getLocation, whether or not the
                    // answer is usable.
                    manager.removeUpdates(AutoCompleteActivity.this);
                    geoFeed = response.body();
                    // Error responses carry no body
                    if (geoFeed == null) {
                        return;
                    }
                    // The intent carries the station's name, AQI and coordinates together with the
                    // point that was queried.
                    Intent intent = new Intent(AutoCompleteActivity.this,MainActivity.class);
                    intent.putExtra("station_location",geoFeed.getData().getCity().getName());
                    intent.putExtra("aqi",geoFeed.getData().getAqi());
                    // The station's geo list is read as latitude at index 0 and longitude at index
                    // 1.
                    intent.putExtra("station_lat",geoFeed.getData().getCity().getGeo().get(0));
                    intent.putExtra("station_lon",geoFeed.getData().getCity().getGeo().get(1));
                    // lat and lon here are the method parameters, which shadow the fields of the
                    // same name.
                    intent.putExtra("lat",lat);
                    intent.putExtra("lon",lon);
                    // CLEAR_TASK together with NEW_TASK makes MainActivity the root of a fresh
                    // task, so Back from it does not return here; finish also closes this screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }

                // A failed request leaves the user on this screen with a message.
                @Override
                public void onFailure(Call<GeoFeed> call, Throwable t) {
                    manager.removeUpdates(AutoCompleteActivity.this);
                    Snackbar.make(findViewById(android.R.id.content), "Could not fetch air quality", Snackbar.LENGTH_LONG).show();
                }
            });

        } else {
            // if user is not connected to network
            Snackbar.make(findViewById(android.R.id.content), "No Internet Connection", Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void getLastLocation() {
        // Only the GPS provider is checked here, so with GPS off the dialog appears even when
        // network location is on, and getLocation is not reached.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();

        } else {
            getLocation();
        }
    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so Back or a tap outside does not close the dialog; one of the two
        // buttons has to be chosen.
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setNegativeButton("Choose Manual", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int id) {
                        // This screen is the manual choice, so the dialog just closes.
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Yes", new  DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Only opens the system location settings; the user then taps the
                        // current-location option again to continue.
                        AutoCompleteActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Without fine location permission, asks for it first; onRequestPermissionsResult carries on.
     */
    @SuppressLint("MissingPermission")
    void getLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // onRequestPermissionsResult does not check request code 1.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            return;
        }
        boolean isGPSEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!isGPSEnabled && !isNetworkEnabled) {
            buildAlertMessageNoGps();
        } else {
            // Network location is preferred over GPS when both are on.
            if (isNetworkEnabled) {
                // Registers this activity for updates at most every 400 ms or 1 m;
                // onLocationChanged ignores them, and the reading that is used is the last known
                // fix below.
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400, 1,this);
                if (manager != null) {
                    Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    // With no cached fix nothing more happens, and the registered updates keep
                    // running until an air-quality answer arrives or the screen is destroyed.
                    if (location != null) {
                        getPollutionData(location.getLatitude(),location.getLongitude());
                    }
                }
            }else if (isGPSEnabled) {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,400, 1,this);
                if (manager != null) {
                    Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        getPollutionData(location.getLatitude(),location.getLongitude());
                    }

                }
            } else {
                mFusedLocationClient.getLastLocation()
                        .addOnCompleteListener(this, new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(@NonNull Task<Location> task) {
                                if (task.isSuccessful() && task.getResult() != null) {
                                    mLastLocation = task.getResult();
                                    getPollutionData(mLastLocation.getLatitude(),mLastLocation.getLongitude());
                                } else {
                                    getLocation();
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, fine location, is checked; a denial does nothing further.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getLocation();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters this listener so updates stop when the screen goes away, which also covers
        // the case where no air-quality answer ever arrived.
        manager.removeUpdates(this);
        super.onDestroy();
    }

    /**
     * Updates registered in getLocation arrive here and are ignored. The registration lasts until
     * an air-quality answer or failure arrives, or the screen is destroyed.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
