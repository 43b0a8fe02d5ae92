// Stand-in for the Mapbox Maps SDK for Android's ConnectivityReceiver, with only what MapmyIndia
// calls. The SDK's receiver starts a native network listener that cannot load on a JVM; this one
// listens to nothing.
package com.mapbox.mapboxsdk.net;

import android.content.Context;

public class ConnectivityReceiver {

  private static ConnectivityReceiver INSTANCE;

  public static synchronized ConnectivityReceiver instance(Context context) {
    if (INSTANCE == null) {
      INSTANCE = new ConnectivityReceiver();
    }
    return INSTANCE;
  }

  private ConnectivityReceiver() {
  }
}
