package com.weldazo.services.api.reversegeocode;

import com.weldazo.services.api.PlaceResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ReverseGeoCodeService {

  /**
   * The REST API key is a path segment under the base URL.
   */
  @GET("{restApiKey}/rev_geocode")
  Call<PlaceResponse> getCall(
    @Path("restApiKey") String restApiKey,
    @Query("lat") double latitude,
    @Query("lng") double longitude);
}
