// Stand-in for the Mapbox Maps SDK for Android's MapboxConfigurationException, with only what
// MapmyIndia uses. The SDK's AAR is served, but its native parts cannot load on a JVM.
package com.mapbox.mapboxsdk.exceptions;

/**
 * Thrown when the map SDK is used before it is set up or without an access token.
 */
public class MapboxConfigurationException extends RuntimeException {

  public MapboxConfigurationException() {
    super("Using MapView requires calling MapmyIndia.getInstance(Context context) with a valid"
            + " map SDK key.");
  }
}
