package com.weldazo.services.api;

/**
 * Thrown when a service request cannot be built, such as without a valid REST API key.
 */
public class ServicesException extends RuntimeException {

  public ServicesException(String message) {
    super(message);
  }
}
