package com.weldazo.services.api.auth.model;

import com.google.gson.annotations.SerializedName;

/**
 * The OAuth token answer; OAuthInterceptor sends accessToken as the bearer token.
 */
public class AtlasAuthToken {

  @SerializedName("access_token")
  public String accessToken;
}
