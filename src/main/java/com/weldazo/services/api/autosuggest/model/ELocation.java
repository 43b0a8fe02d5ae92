package com.weldazo.services.api.autosuggest.model;

/**
 * A place as the atlas and reverse-geocode APIs return it.
 */
public class ELocation {

  public String placeName;
  public String placeAddress;
  public String latitude;
  public String longitude;
}
