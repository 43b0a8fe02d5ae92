/*
 * Builds an RSA public key from the base64 X.509 text held by the account manager and caches it
 * for other classes in this package. After one successful parse, later calls return the cached key
 * and do not read the account manager again.
 */
package com.mapbox.mapboxsdk.http;

import android.util.Base64;

import com.weldazo.services.account.MapmyIndiaAccountManager;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

class VTAuthentication {

  private static final VTAuthentication ourInstance = new VTAuthentication();

  PublicKey publicKey = null;

  public static VTAuthentication getInstance() {
    return ourInstance;
  }

  private VTAuthentication() {
  }

  PublicKey getKey() {
    // While the raw key is absent, or after a failed parse, publicKey stays null, so each later
    // call tries again.
    if (publicKey == null && MapmyIndiaAccountManager.getInstance().getRawPublicKey() != null) {
      try {
        byte[] bytes = Base64.decode(MapmyIndiaAccountManager.getInstance().getRawPublicKey(), Base64.NO_WRAP);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        publicKey = keyFactory.generatePublic(keySpec);

      } catch (NoSuchAlgorithmException e) {
        // Failures are only printed, so the method returns null and callers must handle that.
        e.printStackTrace();
      } catch (InvalidKeySpecException e) {
        e.printStackTrace();
      }
    }
    return publicKey;
  }
}
