/*
 * Gson maps the atlas suggestedLocations array here; when that key is absent, the list stays empty
 * rather than null.
 */
package com.weldazo.services.api.autosuggest.model;

import java.util.ArrayList;

public class AutoSuggestAtlasResponse {

  private ArrayList<ELocation> suggestedLocations = new ArrayList<>();

  public ArrayList<ELocation> getSuggestedLocations() {
    return suggestedLocations;
  }
}
