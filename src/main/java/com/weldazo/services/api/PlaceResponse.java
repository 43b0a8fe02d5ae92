package com.weldazo.services.api;

import com.weldazo.services.api.autosuggest.model.ELocation;

import java.util.ArrayList;

/**
 * The answer of a reverse-geocode request: the places found at the point.
 */
public class PlaceResponse {

  public int responseCode;
  public ArrayList<ELocation> results;
}
