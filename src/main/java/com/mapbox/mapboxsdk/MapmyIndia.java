/*
 * Holds one process-wide instance that pairs the application Context with the map SDK key, which
 * it reads from the account manager on first creation, and exposes static accessors for the key,
 * the context and a connected flag. getInstance must run before any static accessor, because they
 * all read INSTANCE directly. getAccessToken throws MapboxConfigurationException when no instance
 * exists or the key is empty. The connected state uses a value given through setConnected and
 * otherwise asks the system ConnectivityManager.
 */
package com.mapbox.mapboxsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.mapbox.mapboxsdk.exceptions.MapboxConfigurationException;
import com.mapbox.mapboxsdk.net.ConnectivityReceiver;
import com.weldazo.services.account.MapmyIndiaAccountManager;

@UiThread
public final class MapmyIndia {

  /**
   * The static field only ever holds the application context taken in getInstance, not the
   * caller's context.
   */
  @SuppressLint("StaticFieldLeak")
  private static MapmyIndia INSTANCE;

  private Context context;
  private String mapSDKKey;
  /**
   * Boxed so that null can mean no value has been set, and isConnected then asks the system.
   */
  private Boolean connected;

  @UiThread
  public static synchronized MapmyIndia getInstance(@NonNull Context context) {
    // Only the first call creates the instance, and the key is read then, so a later change to the
    // account manager's key is not seen here.
    if (INSTANCE == null) {
      // The application context lives as long as the process, so storing it in a static field
      // keeps no shorter-lived component alive.
      Context appContext = context.getApplicationContext();
      INSTANCE = new MapmyIndia(appContext, MapmyIndiaAccountManager.getInstance().getMapSDKKey());
      // The connectivity receiver is started once, with the same application context, when the
      // instance is first created.
      ConnectivityReceiver.instance(appContext);
    }
    return INSTANCE;
  }

  MapmyIndia(@NonNull Context context, @NonNull String mapSDKKey) {
    this.context = context;
    this.mapSDKKey = mapSDKKey;
  }

  public static String getAccessToken() {
    // validateMapbox must run first, so validateAccessToken never dereferences a null INSTANCE.
    validateMapbox();
    validateAccessToken();
    return INSTANCE.mapSDKKey;
  }

  private static void validateMapbox() throws MapboxConfigurationException {
    if (INSTANCE == null) {
      throw new MapboxConfigurationException();
    }
  }

  private static void validateAccessToken() throws MapboxConfigurationException {
    // TextUtils.isEmpty rejects both null and "".
    if (TextUtils.isEmpty(INSTANCE.mapSDKKey)) {
      throw new MapboxConfigurationException();
    }
  }

  public static Context getApplicationContext() {
    return INSTANCE.context;
  }

  /**
   * Set the connected state of the plugin
   *
   * @param connected true, if connected
   */
  public static synchronized void setConnected(Boolean connected) {
    // Passing null clears the stored value, so the system state is used again.
    INSTANCE.connected = connected;
  }

  /**
   * Get the connected state of the plugin
   *
   * @return true, if connected
   */
  public static synchronized Boolean isConnected() {
    // A value given through setConnected takes priority over the system state.
    if (INSTANCE.connected != null) {
      return INSTANCE.connected;
    }
    ConnectivityManager connectivityManager = (ConnectivityManager)
      INSTANCE.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    // If there is no active network, the result is false.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }
}
