/*
 * Wraps one reverse-geocode request for a latitude and longitude pair behind the MapmyIndiaService
 * call methods. The Builder collects the coordinates and settings, and build validates them. The
 * Retrofit service and call are then created lazily on first use and cached, so every execute,
 * enqueue, cancel or clone works on the same call.
 */
package com.weldazo.services.api.reversegeocode;

import com.weldazo.services.api.MapmyIndiaBuilder;
import com.weldazo.services.api.MapmyIndiaService;
import com.weldazo.services.api.PlaceResponse;
import com.weldazo.services.api.ServicesException;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MapmyIndiaReverseGeoCode extends MapmyIndiaService<PlaceResponse> {

  protected Builder builder = null;
  private ReverseGeoCodeService service = null;
  private Call<PlaceResponse> call = null;

  protected MapmyIndiaReverseGeoCode(Builder builder) {
    this.builder = builder;
  }

  private ReverseGeoCodeService getService() {
    if (service != null) {
      return service;
    }
    // Built once from the builder's base URL with Gson parsing; a custom call factory, when one is
    // set, replaces the default OkHttp client.
    Retrofit.Builder retrofit = new Retrofit.Builder()
      .baseUrl(builder.getBaseUrl())
      .addConverterFactory(GsonConverterFactory.create());
    if (getCallFactory() != null) {
      // Use the set callFactory
      retrofit.callFactory(getCallFactory());
    } else {
      // Set the default OkHttpClient
      retrofit.client(getOkHttpClient());
    }
    service = retrofit.build().create(ReverseGeoCodeService.class);
    return service;

  }

  /**
   * This cached call is shared by all the methods below. Retrofit runs a call only once, so a
   * second executeCall or enqueueCall throws, while cloneCall returns a fresh copy that can run
   * again.
   */
  private Call<PlaceResponse> getCall() {
    if (call != null) {
      return call;
    }
    call = getService().getCall(builder.getRestApiKey(), builder.getLatitude(), builder.getLongitude());
    return call;
  }

  @Override
  public Response<PlaceResponse> executeCall() throws IOException {
    return getCall().execute();
  }

  public boolean isExecuted() {
    return getCall().isExecuted();
  }

  @Override
  public void enqueueCall(Callback<PlaceResponse> callback) {
    getCall().enqueue(callback);
  }

  @Override
  public void cancelCall() {
    getCall().cancel();
  }

  @Override
  public Call<PlaceResponse> cloneCall() {
    return getCall().clone();
  }

  public static class Builder<T extends Builder> extends MapmyIndiaBuilder {
    private double latitude;
    private double longitude;

    @Override
    public T setBaseUrl(String baseUrl) {
      this.baseUrl = baseUrl;
      // The unchecked cast to T lets subclass builders chain setters and keep their own type.
      return (T) this;
    }

    @Override
    public T setClientAppName(String clientAppName) {
      this.clientAppName = clientAppName;
      return (T) this;
    }

    public T setLocation(double latitude, double longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
      return (T) this;
    }

    public double getLatitude() {
      return latitude;
    }

    public double getLongitude() {
      return longitude;
    }


    @Override
    public MapmyIndiaReverseGeoCode build() throws ServicesException {
      validateAccessToken(getRestApiKey());
      // A zero or negative value for either coordinate throws, so setLocation must be called with
      // both values above zero before build.
      if (latitude <= 0.0 || longitude <= 0.0) {
        throw new ServicesException("Please pass valid latitude longitude");
      }
      return new MapmyIndiaReverseGeoCode(this);
    }
  }
}
