/*
 * Holds shared service configuration in one eagerly created instance: keys, client credentials, a
 * raw public key, an access token, a region and two flags. Other classes read values from it when
 * they need them, so a setter takes effect on their next read. The exceptions are the map SDK key,
 * which MapmyIndia reads only once when its instance is created, and the raw public key, which
 * VTAuthentication stops reading after its first successful parse. The OAuth interceptor also
 * writes the access token here after it refreshes it.
 */
package com.weldazo.services.account;

/**
 * Keep track of and manages the user's Mapmyindia information, such as the REST API Key.
 */
public class MapmyIndiaAccountManager {

    /**
     * The instance is created when the class loads, so getInstance never returns null.
     */
    private static final MapmyIndiaAccountManager ourInstance = new MapmyIndiaAccountManager();

    public static MapmyIndiaAccountManager getInstance() {
        return ourInstance;
    }

    private MapmyIndiaAccountManager() {
    }

    // MapmyIndia specific parameters
    private String restAPIKey;

    public String getRestAPIKey() {
        return restAPIKey;
    }

    /**
     * Builders read this value on each getRestApiKey call, so a new value reaches builders that
     * already exist.
     */
    public void setRestAPIKey(String restAPIKey) {
        this.restAPIKey = restAPIKey;
    }

    private String mapSDKKey;

    public String getMapSDKKey() {
        return mapSDKKey;
    }

    /**
     * Set this before MapmyIndia.getInstance first runs; a later value is not picked up there.
     */
    public void setMapSDKKey(String mapSDKKey) {
        this.mapSDKKey = mapSDKKey;
    }

    private String atlasClientId;

    public String getAtlasClientId() {
        return atlasClientId;
    }

    public void setAtlasClientId(String atlasClientId) {
        this.atlasClientId = atlasClientId;
    }


    private String atlasClientSecret;

    public String getAtlasClientSecret() {
        return atlasClientSecret;
    }

    public void setAtlasClientSecret(String atlasClientSecret) {
        this.atlasClientSecret = atlasClientSecret;
    }


    private String atlasGrantType;

    public String getAtlasGrantType() {
        return atlasGrantType;
    }

    public void setAtlasGrantType(String atlasGrantType) {
        this.atlasGrantType = atlasGrantType;
    }

    private String atlasAPIVersion;

    public String getAtlasAPIVersion() {
        return atlasAPIVersion;
    }

    public void setAtlasAPIVersion(String atlasAPIVersion) {
        this.atlasAPIVersion = atlasAPIVersion;
    }

    private String rawPublicKey;

    public String getRawPublicKey() {
        return rawPublicKey;
    }

    /**
     * Base64 X.509 text; once VTAuthentication has parsed a key, replacing this value has no
     * effect on it.
     */
    public void setRawPublicKey(String rawPublicKey) {
        this.rawPublicKey = rawPublicKey;
    }

    private long keyExpirationTime;

    public long getKeyExpirationTime() {
        return keyExpirationTime;
    }

    public void setKeyExpirationTime(long keyExpirationTime) {
        this.keyExpirationTime = keyExpirationTime;
    }

    // Mapmyindia specific styles

    private boolean usingRasterStyle = true;

    public boolean isUsingRasterStyle() {
        return usingRasterStyle;
    }

    public void setUsingRasterStyle(boolean usingRasterStyle) {
        this.usingRasterStyle = usingRasterStyle;
    }

    // Web service parameters
    private boolean allowOtherUrls = true;

    public boolean isAllowOtherUrls() {
        return allowOtherUrls;
    }

    public void setAllowOtherUrls(boolean allowOtherUrls) {
        this.allowOtherUrls = allowOtherUrls;
    }

    // Authentication
    private String accessToken = null;

    /**
     * The OAuth interceptor reads this value for each request; while it is null, no Authorization
     * header is added.
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * After a 401, the OAuth interceptor stores the refreshed token here whenever the token
     * response has a body.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }


    // Region
    private String region = null;

    public String getRegion() {
        return region;
    }

    /**
     * Any non-null value makes RegionInterceptor add it to every request URL as a region
     * parameter, and null turns that off.
     */
    public void setRegion(String region) {
        this.region = region;
    }
}
