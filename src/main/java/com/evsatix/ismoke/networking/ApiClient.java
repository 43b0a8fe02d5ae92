/*
 * Supplies the Retrofit instance that ApiInterface calls are created from, with Gson turning each
 * JSON answer into a GeoFeed.
 */
package com.evsatix.ismoke.networking;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit for the air-quality feed API, built once.
 */
public class ApiClient {

    /**
     * Relative endpoint paths such as feed/geo:... resolve against this root, and Retrofit
     * requires its trailing slash.
     */
    private static final String BASE_URL = "https://api.waqi.info/";
    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
