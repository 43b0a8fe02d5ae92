package com.weldazo.services.utils;

import com.mapbox.core.utils.TextUtils;

public class MapmyIndiaUtils {

  /**
   * A REST API key is valid when it is set and not blank.
   */
  public static boolean isAccessTokenValid(String accessToken) {
    return !TextUtils.isEmpty(accessToken) && !accessToken.trim().isEmpty();
  }
}
