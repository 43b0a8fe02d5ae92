package com.weldazo.services.api;

import com.weldazo.services.account.MapmyIndiaAccountManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Appends the configured region, if any, to the request URL.
 */
public class RegionInterceptor implements Interceptor {
  public RegionInterceptor() {
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    // Read on every request, so a new region applies to the next request.
    String region = MapmyIndiaAccountManager.getInstance().getRegion();
    if (region != null) {
      String url = request.url().toString();
      // Appends with '&', so the URL must already carry a query string. For example,
      // ".../route?a=1" becomes ".../route?a=1&region=xyz".
      url = url + "&region=" + MapmyIndiaAccountManager.getInstance().getRegion();
      request = request.newBuilder().url(url).build();
    }
    return chain.proceed(request);
  }
}
