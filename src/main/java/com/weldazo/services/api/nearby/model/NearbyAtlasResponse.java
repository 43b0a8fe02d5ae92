/*
 * Has the same shape as the autosuggest answer; when suggestedLocations is missing, Gson keeps the
 * initial empty list.
 */
package com.weldazo.services.api.nearby.model;

import com.weldazo.services.api.autosuggest.model.ELocation;

import java.util.ArrayList;

public class NearbyAtlasResponse {

  private ArrayList<ELocation> suggestedLocations = new ArrayList<>();

  public ArrayList<ELocation> getSuggestedLocations() {
    return suggestedLocations;
  }
}
