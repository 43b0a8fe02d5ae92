/*
 * Serves as the base for Retrofit-backed service calls. Subclasses supply the enqueue, execute,
 * cancel and clone operations, and this class builds, caches and hands out the OkHttp clients they
 * use and formats the User-Agent header. The plain client adds optional BASIC logging and, by
 * default, the region interceptor. The second client adds logging, an OAuth interceptor and the
 * region interceptor. The OAuth interceptor sends the stored bearer token, and on a 401 it fetches
 * a new token through MapmyIndiaAuthentication, stores it and sends the request once more.
 */
package com.weldazo.services.api;

import com.mapbox.core.constants.Constants;
import com.mapbox.core.utils.TextUtils;
import com.weldazo.services.account.MapmyIndiaAccountManager;
import com.weldazo.services.api.auth.MapmyIndiaAuthentication;
import com.weldazo.services.api.auth.model.AtlasAuthToken;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * Baseline service class not tied to any specific instance type (T) that we use
 * in Retrofit. Retrofit uses the T to handle serialization.
 */
public abstract class MapmyIndiaService<T> {

  /**
   * Defaults to true, so clients log at BASIC level unless setEnableDebug(false) runs before the
   * first client is built; the flag is only read when a client is built.
   */
  private boolean enableDebug = true;
  private OkHttpClient okHttpClient = null;
  private OkHttpClient atlasOkHttpClient = null;
  private Call.Factory callFactory = null;

  /**
   * Support clients are able to set a client app name in addition to the default user agent.
   */
  public static String getHeaderUserAgent(String clientAppName) {
    try {
      String operatingSystem = System.getProperty("os.name");
      String operatingSystemVersion = System.getProperty("os.version");
      String architecture = System.getProperty("os.arch");
      // If any of the three properties is missing or empty, the result is just the bare constant.
      if (TextUtils.isEmpty(operatingSystem) || TextUtils.isEmpty(operatingSystemVersion) || TextUtils.isEmpty(architecture)) {
        return Constants.HEADER_USER_AGENT;
      }

      // For example, with os.name "Linux", os.version "4.4" and os.arch "aarch64", the result is
      // HEADER_USER_AGENT followed by " Linux/4.4 (aarch64)"; Locale.US keeps the formatting
      // independent of the device locale.
      String defaultUserAgentString = String.format(Locale.US,
              "%s %s/%s (%s)", Constants.HEADER_USER_AGENT,
              operatingSystem, operatingSystemVersion, architecture);

      // If clientAppName is null or empty, return default User-Agent string.
      if (TextUtils.isEmpty(clientAppName)) {
        return defaultUserAgentString;
      } else {
        // If it's provided, use it as a prefix for the header.
        return String.format(Locale.US, "%s %s", clientAppName, defaultUserAgentString);
      }

    } catch (Exception exception) {
      // Any exception, such as a SecurityException from System.getProperty, falls back to the
      // constant instead of failing the caller.
      return Constants.HEADER_USER_AGENT;
    }
  }

  public abstract void enqueueCall(Callback<T> callback);

  public abstract void cancelCall();

  public abstract Response<T> executeCall() throws IOException;

  public abstract retrofit2.Call<T> cloneCall();

  public MapmyIndiaService() {
  }

  public boolean isEnableDebug() {
    return enableDebug;
  }

  public void setEnableDebug(boolean enableDebug) {
    this.enableDebug = enableDebug;
  }

  public Call.Factory getCallFactory() {
    return callFactory;
  }

  public void setCallFactory(Call.Factory callFactory) {
    this.callFactory = callFactory;
  }

  public OkHttpClient getOkHttpClient() {
    // By default the region interceptor is included.
    return getOkHttpClient(true);
  }

  /**
   * The client is cached on the first call, so useRegion and the debug flag only matter then; a
   * later call with a different useRegion returns the same client.
   */
  public OkHttpClient getOkHttpClient(boolean useRegion) {
    if (this.okHttpClient == null) {
      OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

      if (isEnableDebug()) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        httpClient.addInterceptor(logging);
      }
      if (useRegion) {
        httpClient.addInterceptor(new RegionInterceptor());
      }


      this.okHttpClient = httpClient.build();
    }

    return this.okHttpClient;
  }

  public OkHttpClient getAtlasOkHttpClient() {
    // Cached apart from the plain client, so each service builds at most one client of each kind.
    if (this.atlasOkHttpClient == null) {
      OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

      if (isEnableDebug()) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        httpClient.addInterceptor(logging);
      }


      // Interceptors for adding the OAuth Header for atlas apis
      httpClient.addInterceptor(new OAuthInterceptor());
      // OkHttp runs application interceptors in the order they were added, so the region parameter
      // is added after the auth headers are set.
      httpClient.addInterceptor(new RegionInterceptor());
      this.atlasOkHttpClient = httpClient.build();
    }

    return this.atlasOkHttpClient;
  }

  /**
   * An inner class, not a static one, so it can lock on its enclosing service's client.
   */
  private class OAuthInterceptor implements Interceptor {
    public OAuthInterceptor(){}

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
      Request original = chain.request();

      // header() replaces any Accept value already on the request.
      Request.Builder requestBuilder = original.newBuilder()
              .header("Accept", "application/json");

      // Setting the AuthHeader
      String token = MapmyIndiaAccountManager.getInstance().getAccessToken();
      // If there is no token yet, the request goes out without Authorization, and the 401 that
      // comes back starts the first token fetch.
      setAuthHeader(requestBuilder, token);
      okhttp3.Response response= chain.proceed(requestBuilder.build());
      // Token expired handling
      if(response.code() == 401){
        // Atlas Access Token key validation
        synchronized (MapmyIndiaService.this.atlasOkHttpClient){
          // Holding the cached client's monitor makes token refreshes from this service's requests
          // run one at a time.
          MapmyIndiaAuthentication<AtlasAuthToken> authentication = new MapmyIndiaAuthentication.Builder().build();
          Response<AtlasAuthToken> result = authentication.executeCall();
          // The stored token is only replaced when the response has a body.
          if(result!=null && result.body()!=null) MapmyIndiaAccountManager.getInstance().setAccessToken(result.body().accessToken);
          //if invalid token response continue with original response
          if(result.code() != 200) return response;
          // The request is only sent again if a non-null token was stored after the refresh.
          if (MapmyIndiaAccountManager.getInstance().getAccessToken() != null){
            setAuthHeader(requestBuilder, MapmyIndiaAccountManager.getInstance().getAccessToken());
            // OkHttp requires the first response to be closed before the chain proceeds again,
            // which also releases its connection.
            response.close();
            // The request is sent only once more, so a second 401 goes back to the caller as it
            // is.
            return chain.proceed(requestBuilder.build());
          }

        }

      }
      return  response;
    }

    private void setAuthHeader(Request.Builder builder, String token) {
      if (token != null) {
        // Sets the value "bearer <token>" and replaces any Authorization header already on the
        // original request; a null token leaves the request unchanged.
        builder.header("Authorization", String.format("bearer %s", token));
      }
    }
  }
}
