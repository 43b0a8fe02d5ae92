/*
 * Describes the single form-encoded POST that exchanges the atlas client id, secret and grant type
 * for an access token; MapmyIndiaAuthentication creates this request and runs it.
 */
package com.weldazo.services.api.auth;

import com.weldazo.services.api.auth.model.AtlasAuthToken;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface MapmyIndiaAuthenticationService {

  /**
   * OAuth client-credentials token request for the atlas APIs.
   */
  @FormUrlEncoded
  @POST("https://atlas.mapmyindia.com/api/security/oauth/token")
  Call<AtlasAuthToken> getCall(
    @Field("grant_type") String grantType,
    @Field("client_id") String clientId,
    @Field("client_secret") String clientSecret);
}
