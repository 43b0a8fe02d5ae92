package com.evsatix.ismoke.networking;

import com.evsatix.ismoke.models.GeoFeed;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiInterface {

    /**
     * The air quality of the station nearest to the point.
     */
    @GET("feed/geo:{lat};{lon}/")
    Call<GeoFeed> getGeoFeed(@Path("lat") double lat, @Path("lon") double lon, @Query("token") String token);
}
