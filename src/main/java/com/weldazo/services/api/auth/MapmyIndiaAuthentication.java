package com.weldazo.services.api.auth;

import com.weldazo.services.account.MapmyIndiaAccountManager;
import com.weldazo.services.api.MapmyIndiaService;
import com.weldazo.services.api.auth.model.AtlasAuthToken;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Fetches an atlas access token with the client id, client secret and grant type of
 * {@link MapmyIndiaAccountManager}. It runs on the plain client, so neither the OAuth interceptor
 * nor the region applies to the token request.
 */
public class MapmyIndiaAuthentication<T extends AtlasAuthToken> extends MapmyIndiaService<AtlasAuthToken> {

  private Call<AtlasAuthToken> call = null;

  private Call<AtlasAuthToken> getCall() {
    if (call != null) {
      return call;
    }
    Retrofit retrofit = new Retrofit.Builder()
      .baseUrl("https://atlas.mapmyindia.com/")
      .addConverterFactory(GsonConverterFactory.create())
      .client(getOkHttpClient(false))
      .build();
    MapmyIndiaAccountManager account = MapmyIndiaAccountManager.getInstance();
    call = retrofit.create(MapmyIndiaAuthenticationService.class)
      .getCall(account.getAtlasGrantType(), account.getAtlasClientId(), account.getAtlasClientSecret());
    return call;
  }

  @Override
  public Response<AtlasAuthToken> executeCall() throws IOException {
    return getCall().execute();
  }

  @Override
  public void enqueueCall(Callback<AtlasAuthToken> callback) {
    getCall().enqueue(callback);
  }

  @Override
  public void cancelCall() {
    getCall().cancel();
  }

  @Override
  public Call<AtlasAuthToken> cloneCall() {
    return getCall().clone();
  }

  public static class Builder {

    public MapmyIndiaAuthentication build() {
      return new MapmyIndiaAuthentication();
    }
  }
}
