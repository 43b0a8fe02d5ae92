package com.weldazo.services.api;

import com.weldazo.services.account.MapmyIndiaAccountManager;
import com.weldazo.services.utils.MapmyIndiaUtils;

/**
 * An abstract builder class used as a superclass by the builders
 * returned by the services.
 */
public abstract class MapmyIndiaBuilder {

  /**
   * This is the default; subclasses replace it through setBaseUrl.
   */
  protected String baseUrl = "https://apis.mapmyindia.com/advancedmaps/v1/";
  protected String clientAppName;

  /**
   * Returns the REST API key which was previously configured on
   * {@link MapmyIndiaAccountManager#getInstance()}.
   *
   * @return a {@link String} containing the REST API key
   */
  public String getRestApiKey() {
    // Read on each call rather than captured, so a key set after the builder was created is still
    // used.
    return MapmyIndiaAccountManager.getInstance().getRestAPIKey();
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  /**
   * Returns the client app name which was previously configured using
   * {@link #setClientAppName(String)}.
   * <p>
   * This will be null if none has been set.
   *
   * @return a {@link String} if you've set a custom app name or null
   * if you haven't specified anything
   */
  public String getClientAppName() {
    return clientAppName;
  }

  /**
   * Checks the given Rest API Key and throws a {@link ServicesException}
   * if it is not valid.
   */
  protected void validateAccessToken(String accessToken) throws ServicesException {
    // MapmyIndiaUtils.isAccessTokenValid decides validity; this method only converts a rejection
    // into ServicesException.
    if (!MapmyIndiaUtils.isAccessTokenValid(accessToken)) {
      throw new ServicesException("Using MapmyIndia Services requires setting a valid rest API"
              + " key.");
    }
  }

  /**
   * Build the actual instance of the SDK and pass in any configuration
   * values which were previously supplied via the builder.
   *
   * @return the Android SDK client instance
   */
  public abstract Object build() throws ServicesException;

  /**
   * The generic return type lets each subclass return its own builder type for chaining; the
   * caller's assignment decides T.
   */
  public abstract <T extends MapmyIndiaBuilder> T setBaseUrl(String baseUrl);

  public abstract <T extends MapmyIndiaBuilder> T setClientAppName(String clientAppName);
}
