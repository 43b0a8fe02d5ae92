package com.mapbox.mapboxsdk.http;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Cipher;

/**
 * RSA helper for encrypting data with a public key and signing it with a private key.
 */
class RSAEncrypter {

  private static final RSAEncrypter ourInstance = new RSAEncrypter();

  static RSAEncrypter getInstance() {
    return ourInstance;
  }

  private RSAEncrypter() {
  }

  /**
   * Creates a new 2048-bit pair on every call; nothing is cached.
   */
  public KeyPair generateRSAKey() throws NoSuchAlgorithmException {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    return kpg.generateKeyPair();
  }

  /**
   * With PKCS1 padding the encoded string may be at most the key size in bytes minus 11, e.g. 117
   * bytes for a 1024-bit key and 245 for a 2048-bit key, or doFinal throws.
   */
  public byte[] encryptWithRSA(PublicKey pubKey, String dataToencrypt) throws Exception {
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, pubKey);
    return cipher.doFinal(dataToencrypt.getBytes());
  }

  /**
   * Signs the data with the RSA private key and encrypts the signature with the RSA public key.
   */
  public byte[] encryptWithRSAandSign(PublicKey pubKey, PrivateKey priKey, String dataToencrypt) throws Exception {
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, pubKey);
    byte[] data = dataToencrypt.getBytes("UTF-8");
    Signature sign = Signature.getInstance("SHA256withRSA");
    sign.initSign(priKey);
    sign.update(data);
    byte[] signature = sign.sign();
    // The signature is as long as the private key's modulus, so the public key must be large
    // enough to encrypt it. For example, a 1024-bit signing key produces 128 bytes, which is more
    // than a 1024-bit public key can take.
    return cipher.doFinal(signature);
  }
}
