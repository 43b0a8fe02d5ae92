/*
 * Exercises the services layer directly: map SDK setup, the atlas OAuth retry and region, reverse
 * geocoding, text search and nearby, the user agent, public-key parsing and RSA. Tests change the
 * shared account manager and the MapmyIndia singleton, so tearDown restores the app's secret, REST
 * key and map key, clears the region, and resets the singleton's INSTANCE field through
 * reflection. Requests are read back from standIn.server in arrival order.
 */
package com.mapbox.mapboxsdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.evsatix.ismoke.AppJobsTest;
import com.evsatix.ismoke.R;
import com.mapbox.core.constants.Constants;
import com.mapbox.mapboxsdk.MapmyIndia;
import com.mapbox.mapboxsdk.exceptions.MapboxConfigurationException;
import com.weldazo.services.account.MapmyIndiaAccountManager;
import com.weldazo.services.api.MapmyIndiaService;
import com.weldazo.services.api.PlaceResponse;
import com.weldazo.services.api.ServicesException;
import com.weldazo.services.api.autosuggest.MapmyIndiaAutosuggest;
import com.weldazo.services.api.autosuggest.model.ELocation;
import com.weldazo.services.api.nearby.NearbyService;
import com.weldazo.services.api.reversegeocode.MapmyIndiaReverseGeoCode;
import com.weldazo.services.api.textsearch.TextSearchService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import standin.ServicesStandIn;

/**
 * The client calls as a library user makes them, against the stand-in services where a request is
 * made. The application is started first, so the account manager holds the app's keys.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientCallsTest {

  /**
   * This is the manager that the Application filled at start; tests edit it, and tearDown puts the
   * app's values back.
   */
  private final MapmyIndiaAccountManager account = MapmyIndiaAccountManager.getInstance();
  private Application app;
  private ServicesStandIn standIn;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Forces the next atlas request to start without a token.
    account.setAccessToken(null);
    standIn = new ServicesStandIn(app.getString(R.string.atlas_client_id),
        app.getString(R.string.atlas_client_secret), app.getString(R.string.aqicn_token));
  }

  @After
  public void tearDown() throws Exception {
    standIn.server.shutdown();
    // Undoes the wrong secret set by the 401 test, so later tests can fetch tokens again.
    account.setAtlasClientSecret(app.getString(R.string.atlas_client_secret));
    account.setRestAPIKey(app.getString(R.string.rest_api_key));
    account.setMapSDKKey(app.getString(R.string.map_sdk_key));
    // Clears the region that the atlas test set, so later request paths carry no region parameter.
    account.setRegion(null);
    // Resets the map SDK singleton, so the next test's getInstance builds a new one.
    instanceField().set(null, null);
  }

  @Test
  public void mapSdkNeedsGetInstanceAndAKeyAndTracksTheConnection() throws Exception {
    // With INSTANCE cleared, getAccessToken throws because getInstance has not run.
    instanceField().set(null, null);
    assertThrows(MapboxConfigurationException.class, MapmyIndia::getAccessToken);
    // An empty map key is also rejected: getInstance succeeds, but reading the token throws.
    account.setMapSDKKey("");
    MapmyIndia.getInstance(app);
    assertThrows(MapboxConfigurationException.class, MapmyIndia::getAccessToken);

    instanceField().set(null, null);
    account.setMapSDKKey("sdk-key");
    MapmyIndia.getInstance(app);
    assertEquals("sdk-key", MapmyIndia.getAccessToken());
    // The SDK keeps the application context it was started with.
    assertSame(app, MapmyIndia.getApplicationContext());

    assertTrue(MapmyIndia.isConnected());
    // setConnected overrides the device state; passing null removes the override, so the real
    // network decides again.
    MapmyIndia.setConnected(false);
    assertFalse(MapmyIndia.isConnected());
    MapmyIndia.setConnected(null);
    assertTrue(MapmyIndia.isConnected());
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    // Once the override is gone, a null active network reads as disconnected.
    assertFalse(MapmyIndia.isConnected());
  }

  @Test
  public void atlasClientFetchesATokenOnA401RetriesOnceAndAppendsTheRegion() throws Exception {
    // One executeCall sends three requests: the first attempt without a header, the token
    // exchange, and a retry that ends in 200.
    assertEquals(200, new MapmyIndiaAutosuggest.Builder().setQuery("gate").build().executeCall().code());
    assertNull(standIn.server.takeRequest().getHeader("Authorization"));
    assertEquals("/api/security/oauth/token", standIn.server.takeRequest().getPath());
    String token = account.getAccessToken();
    assertEquals("bearer " + token, standIn.server.takeRequest().getHeader("Authorization"));

    account.setRegion("ind");
    new MapmyIndiaAutosuggest.Builder().setQuery("gate").build().executeCall();
    // The region goes on as the last query parameter of atlas requests.
    assertTrue(standIn.server.takeRequest().getPath().endsWith("&region=ind"));

    account.setAccessToken("expired");
    account.setAtlasClientSecret("wrong secret");
    // With an expired token and a wrong secret, the refresh fails, no further retry is made, and
    // the caller sees the 401.
    assertEquals(401, new MapmyIndiaAutosuggest.Builder().setQuery("gate").build().executeCall().code());
    // A failed refresh leaves the stored token unchanged.
    assertEquals("expired", account.getAccessToken());
  }

  @Test
  public void reverseGeocodeAnswersTheNearestPlaceByExecuteAndEnqueue() throws Exception {
    // The default base URL leads to advancedmaps/v1, with the REST key as a path segment, as the
    // path check below shows.
    PlaceResponse atIndiaGate = new MapmyIndiaReverseGeoCode.Builder().setLocation(28.613, 77.2295)
        .build().executeCall().body();
    assertEquals("India Gate", atIndiaGate.results.get(0).placeName);
    assertEquals("Rajpath, New Delhi, Delhi, 110001", atIndiaGate.results.get(0).placeAddress);
    // lat and lng are written as given: 28.613 and 77.2295.
    assertTrue(standIn.server.takeRequest().getPath()
        .startsWith("/advancedmaps/v1/" + account.getRestAPIKey() + "/rev_geocode?lat=28.613&lng=77.2295"));

    AtomicReference<PlaceResponse> answer = new AtomicReference<>();
    // A caller's base URL replaces the default, here switching to v2.
    new MapmyIndiaReverseGeoCode.Builder().setBaseUrl("https://apis.mapmyindia.com/advancedmaps/v2/")
        .setLocation(17.36, 78.47).build().enqueueCall(new Callback<PlaceResponse>() {
          @Override
          public void onResponse(Call<PlaceResponse> call, Response<PlaceResponse> response) {
            answer.set(response.body());
          }

          @Override
          public void onFailure(Call<PlaceResponse> call, Throwable t) {
          }
        });
    // The callback arrives on the main looper, so the shared await is used to run it.
    AppJobsTest.await(() -> answer.get() != null);
    assertEquals("Charminar", answer.get().results.get(0).placeName);
    assertTrue(standIn.server.takeRequest().getPath().startsWith("/advancedmaps/v2/"));
  }

  @Test
  public void reverseGeocodeNeedsAPositivePointAndARestKey() {
    // Latitude 0 and longitude -0.5 are both rejected at build, so each coordinate must be greater
    // than zero.
    assertThrows(ServicesException.class, () -> new MapmyIndiaReverseGeoCode.Builder().setLocation(0, 77).build());
    assertThrows(ServicesException.class, () -> new MapmyIndiaReverseGeoCode.Builder().setLocation(28, -0.5).build());
    account.setRestAPIKey(" ");
    // A key made of a single space counts as missing.
    assertThrows(ServicesException.class, () -> new MapmyIndiaReverseGeoCode.Builder().setLocation(28, 77).build());
  }

  @Test
  public void textSearchAndNearbyAnswerThroughACallersRetrofitOnTheAtlasClient() throws Exception {
    // Any built autosuggest exposes the atlas client with its OAuth handling, so a caller's own
    // Retrofit can reuse that client.
    Retrofit retrofit = new Retrofit.Builder().baseUrl("https://atlas.mapmyindia.com/")
        .addConverterFactory(GsonConverterFactory.create())
        .client(new MapmyIndiaAutosuggest.Builder().build().getAtlasOkHttpClient()).build();

    List<ELocation> text = retrofit.create(TextSearchService.class)
        .getCall("1", "CONNAUGHT", null, false, false, null).execute().body().getSuggestedLocations();
    assertEquals(List.of("Connaught Place", "Connaught Circus"), names(text));
    List<ELocation> nearby = retrofit.create(NearbyService.class)
        .getCall("1", "gate", "18.9,72.8", false, false, 1, null).execute().body().getSuggestedLocations();
    assertEquals(List.of("Gateway of India"), names(nearby));
  }

  @Test
  public void userAgentNamesTheSystemAndAnyClientApp() {
    String agent = MapmyIndiaService.getHeaderUserAgent(null);
    assertEquals(Constants.HEADER_USER_AGENT + " " + System.getProperty("os.name") + "/"
        + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")", agent);
    // An empty client name gives the same bare agent as null.
    assertEquals(agent, MapmyIndiaService.getHeaderUserAgent(""));
    // A client name goes in front of the system part, separated by a space.
    assertEquals("ISmoke/1.0 " + agent, MapmyIndiaService.getHeaderUserAgent("ISmoke/1.0"));
  }

  @Test
  public void publicKeyIsParsedOnceAndRetriedWhileMissingOrUnparsable() throws Exception {
    VTAuthentication authentication = VTAuthentication.getInstance();
    // Reset because the singleton keeps a parsed key from one test to the next.
    authentication.publicKey = null;
    KeyPair first = RSAEncrypter.getInstance().generateRSAKey();
    KeyPair second = RSAEncrypter.getInstance().generateRSAKey();

    // A missing key and an unparsable key both give null, and neither is cached, so getKey tries
    // again on the next call.
    account.setRawPublicKey(null);
    assertNull(authentication.getKey());
    account.setRawPublicKey("AAAA");
    assertNull(authentication.getKey());
    account.setRawPublicKey(Base64.encodeToString(first.getPublic().getEncoded(), Base64.NO_WRAP));
    assertEquals(first.getPublic(), authentication.getKey());
    // Once a key has parsed, later raw keys are ignored and the first key is kept.
    account.setRawPublicKey(Base64.encodeToString(second.getPublic().getEncoded(), Base64.NO_WRAP));
    assertEquals(first.getPublic(), authentication.getKey());
  }

  @Test
  public void rsaEncryptsAndSignsWithinTheKeySize() throws Exception {
    RSAEncrypter rsa = RSAEncrypter.getInstance();
    KeyPair pair = rsa.generateRSAKey();
    // Generated key pairs use a 2048-bit modulus.
    assertEquals(2048, ((RSAPublicKey) pair.getPublic()).getModulus().bitLength());
    // Decrypting with the standard PKCS#1 v1.5 cipher shows that the encrypter's output matches
    // that padding.
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
    assertEquals("hello", new String(cipher.doFinal(rsa.encryptWithRSA(pair.getPublic(), "hello")), StandardCharsets.UTF_8));
    // PKCS#1 v1.5 padding takes 11 bytes, so a 2048-bit key can carry at most 256 - 11 = 245
    // bytes, and 246 must fail.
    assertThrows(Exception.class, () -> rsa.encryptWithRSA(pair.getPublic(), "x".repeat(246)));

    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // A 1024-bit signer gives a 128-byte signature, small enough to encrypt under the 2048-bit
    // key.
    generator.initialize(1024);
    KeyPair signer = generator.generateKeyPair();
    // The decrypted payload is the SHA256withRSA signature, checked against the original data.
    byte[] signature = cipher.doFinal(rsa.encryptWithRSAandSign(pair.getPublic(), signer.getPrivate(), "data"));
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(signer.getPublic());
    verifier.update("data".getBytes(StandardCharsets.UTF_8));
    assertTrue(verifier.verify(signature));
    // Signing with the 2048-bit private key gives a 256-byte signature, over the 245-byte limit,
    // so encrypting it throws.
    assertThrows(Exception.class, () -> rsa.encryptWithRSAandSign(pair.getPublic(), pair.getPrivate(), "data"));
  }

  private static Field instanceField() throws Exception {
    // The field is not accessible, so it is reached through reflection; setting it to null undoes
    // getInstance.
    Field instance = MapmyIndia.class.getDeclaredField("INSTANCE");
    instance.setAccessible(true);
    return instance;
  }

  private static List<String> names(List<ELocation> places) {
    return places.stream().map(place -> place.placeName).collect(Collectors.toList());
  }
}
