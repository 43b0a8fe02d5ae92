/*
 * Declares the Retrofit call that asks the atlas place-search API for places matching a query near
 * a location.
 */
package com.weldazo.services.api.autosuggest;

import com.weldazo.services.api.autosuggest.model.AutoSuggestAtlasResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AutosuggestService {

  /**
   * This absolute URL overrides the Retrofit base URL, and versionCode fills the segment after v,
   * so "1" requests api/v1.
   */
  @GET("https://atlas.mapmyindia.com/api/v{versionCode}/places/search/json")
  Call<AutoSuggestAtlasResponse> getCall(
    @Path("versionCode") String versionCode,
    @Query("query") String query,
    @Query("location") String location,
    @Query("bridge") boolean bridge);

}
