/*
 * Runs once when the app process starts, before any activity opens: it copies the REST key, the
 * map SDK key and the atlas credentials from string resources into the account manager that
 * service requests read.
 */
package com.evsatix.ismoke;

import android.app.Application;

import com.mapbox.mapboxsdk.MapmyIndia;
import com.weldazo.services.account.MapmyIndiaAccountManager;

/**
 * Sets the map-services keys before MapmyIndia.getInstance, which reads the map SDK key once.
 */
public class ISmokeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Every setter writes to this one shared manager, so requests made later anywhere in the
        // process see these values.
        MapmyIndiaAccountManager account = MapmyIndiaAccountManager.getInstance();
        account.setRestAPIKey(getString(R.string.rest_api_key));
        account.setMapSDKKey(getString(R.string.map_sdk_key));
        account.setAtlasClientId(getString(R.string.atlas_client_id));
        account.setAtlasClientSecret(getString(R.string.atlas_client_secret));
        account.setAtlasGrantType(getString(R.string.atlas_grant_type));
        account.setAtlasAPIVersion(getString(R.string.atlas_api_version));
        MapmyIndia.getInstance(this);
    }
}
