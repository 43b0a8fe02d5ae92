/*
 * A caller fills a Builder with a query, a bias point and the bridge flag, calls build, and then
 * uses executeCall, enqueueCall, cancelCall or cloneCall. Each of these goes through getCall,
 * which needs getService first and then joins the account manager's atlas API version with the
 * builder's values. Retrofit refuses a second execute or enqueue on the one stored Call, so
 * cloneCall is the way to repeat a request.
 */
package com.weldazo.services.api.autosuggest;

import com.weldazo.services.account.MapmyIndiaAccountManager;
import com.weldazo.services.api.MapmyIndiaBuilder;
import com.weldazo.services.api.MapmyIndiaService;
import com.weldazo.services.api.ServicesException;
import com.weldazo.services.api.autosuggest.model.AutoSuggestAtlasResponse;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Wraps one atlas autosuggest request. It runs on the atlas client, so the OAuth header and the
 * 401 token refresh apply. The service and the Call are built lazily and then reused.
 */
public class MapmyIndiaAutosuggest extends MapmyIndiaService<AutoSuggestAtlasResponse> {

  /**
   * Kept by reference, so builder changes made before the first request still reach the Call.
   */
  protected Builder builder = null;
  private AutosuggestService service = null;
  private Call<AutoSuggestAtlasResponse> call = null;

  protected MapmyIndiaAutosuggest(Builder builder) {
    this.builder = builder;
  }

  /**
   * Builds the Retrofit service once and caches it. A call factory set on the service takes
   * precedence over the atlas OkHttpClient.
   */
  private AutosuggestService getService() {
    if (service != null) {
      return service;
    }
    // Retrofit needs a base URL to build, even though the endpoint's absolute URL is the one
    // actually requested.
    Retrofit.Builder retrofit = new Retrofit.Builder()
      .baseUrl(builder.getBaseUrl())
      .addConverterFactory(GsonConverterFactory.create());
    if (getCallFactory() != null) {
      retrofit.callFactory(getCallFactory());
    } else {
      retrofit.client(getAtlasOkHttpClient());
    }
    service = retrofit.build().create(AutosuggestService.class);
    return service;
  }

  private Call<AutoSuggestAtlasResponse> getCall() {
    if (call != null) {
      return call;
    }
    // The location parameter joins two doubles with a comma: 28.613 and 77.2295 give
    // "28.613,77.2295", and an unset point gives "0.0,0.0".
    call = getService().getCall(MapmyIndiaAccountManager.getInstance().getAtlasAPIVersion(),
      builder.getQuery(), builder.getLatitude() + "," + builder.getLongitude(), builder.isBridge());
    return call;
  }

  @Override
  public Response<AutoSuggestAtlasResponse> executeCall() throws IOException {
    // Blocks until an answer or an IOException arrives; an HTTP error such as 401 still comes back
    // as a Response that carries that code.
    return getCall().execute();
  }

  @Override
  public void enqueueCall(Callback<AutoSuggestAtlasResponse> callback) {
    // Returns at once; on Android, Retrofit delivers the callback on the main thread.
    getCall().enqueue(callback);
  }

  @Override
  public void cancelCall() {
    // Cancelling builds the Call if it does not exist yet, so any later executeCall on this object
    // fails with an IOException.
    getCall().cancel();
  }

  @Override
  public Call<AutoSuggestAtlasResponse> cloneCall() {
    return getCall().clone();
  }

  public static class Builder<T extends Builder> extends MapmyIndiaBuilder {
    private String query;
    private double latitude;
    private double longitude;
    private boolean bridge;

    @Override
    public T setBaseUrl(String baseUrl) {
      this.baseUrl = baseUrl;
      return (T) this;
    }

    @Override
    public T setClientAppName(String clientAppName) {
      this.clientAppName = clientAppName;
      return (T) this;
    }

    public T setQuery(String query) {
      this.query = query;
      return (T) this;
    }

    /**
     * The point that suggestions are biased to; 0, 0 is accepted.
     */
    public T setLocation(double latitude, double longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
      return (T) this;
    }

    public T setBridge(boolean bridge) {
      this.bridge = bridge;
      return (T) this;
    }

    public String getQuery() {
      return query;
    }

    public double getLatitude() {
      return latitude;
    }

    public double getLongitude() {
      return longitude;
    }

    public boolean isBridge() {
      return bridge;
    }

    @Override
    public MapmyIndiaAutosuggest build() throws ServicesException {
      // No field is checked here, so a null query still builds, and Retrofit then leaves that
      // parameter out of the URL.
      return new MapmyIndiaAutosuggest(this);
    }
  }
}
