/*
 * Retrofit declaration of a GET request to the MapmyIndia Atlas nearby-places endpoint, returning
 * a NearbyAtlasResponse.
 */
package com.weldazo.services.api.nearby;

import com.weldazo.services.api.nearby.model.NearbyAtlasResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface NearbyService {

  /**
   * The absolute URL overrides any base URL; versionCode fills the version segment, and each Query
   * parameter is appended, for example itemCount=10.
   */
  @GET("https://atlas.mapmyindia.com/api/v{versionCode}/places/nearby/json")
  Call<NearbyAtlasResponse> getCall(
    @Path("versionCode") String versionCode,
    @Query("keywords") String keywords,
    @Query("refLocation") String refLocation,
    @Query("richData") boolean richData,
    @Query("explain") boolean explain,
    @Query("itemCount") int itemCount,
    @Query("username") String username);

}
