// Stand-in for the outside HTTPS services that the code calls: the atlas APIs (OAuth token,
// autosuggest, text search, nearby), the reverse-geocode REST API and the air-quality feed. It
// serves HTTPS on 127.0.0.1:443 with okhttp3 MockWebServer; stubs/hosts points those hosts here and
// the tests trust its certificate (see pom.xml). It answers from the places and stations of
// stubs/data.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.FileReader;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Serves the atlas, reverse-geocode and air-quality hosts over HTTPS from the fixed places and
 * stations of the data file, choosing each answer by the Host header in dispatch. Atlas calls
 * other than the token call need a bearer token that token handed out earlier, while the other two
 * hosts only check a key in the path or a token parameter.
 */
public class ServicesStandIn extends Dispatcher {

  public final MockWebServer server = new MockWebServer();
  /** The account this server knows: the atlas client credentials and the feed token. */
  public String clientId;
  public String clientSecret;
  public String feedToken;
  /**
   * Tokens are never removed, so each stays valid for the server's whole life whatever expires_in
   * says.
   */
  private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
  private final List<JsonObject> places = new ArrayList<>();
  private final List<JsonObject> stations = new ArrayList<>();

  public ServicesStandIn(String clientId, String clientSecret, String feedToken) throws Exception {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.feedToken = feedToken;
    try (FileReader data = new FileReader(System.getProperty("stub.data"))) {
      JsonObject root = JsonParser.parseReader(data).getAsJsonObject();
      root.getAsJsonArray("places").forEach(place -> places.add(place.getAsJsonObject()));
      root.getAsJsonArray("stations").forEach(station -> stations.add(station.getAsJsonObject()));
    }
    char[] password = "stubpass".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server.useHttps(tls.getSocketFactory(), false);
    server.setProtocols(List.of(Protocol.HTTP_1_1));
    server.setDispatcher(this);
    server.start(InetAddress.getByName("127.0.0.1"), 443);
  }

  @Override
  public MockResponse dispatch(RecordedRequest request) {
    String host = request.getHeader("Host");
    HttpUrl url = HttpUrl.parse("https://" + host + request.getPath());
    String path = url.encodedPath();
    if ("atlas.mapmyindia.com".equals(host)) {
      if (path.equals("/api/security/oauth/token")) {
        return token(HttpUrl.parse("https://form/?" + request.getBody().readUtf8()));
      }
      String authorization = request.getHeader("Authorization");
      if (authorization == null || !issuedTokens.contains(authorization.replaceFirst("^bearer ", ""))) {
        return json(401, "{\"error\":\"invalid_token\"}");
      }
      if (path.endsWith("/places/search/json") || path.endsWith("/places/textsearch/json")) {
        String query = url.queryParameter("query");
        if (query == null || query.trim().isEmpty()) {
          return json(400, "{\"error\":\"query is required\"}");
        }
        return suggestions(matching(query));
      }
      if (path.endsWith("/places/nearby/json")) {
        String[] point = url.queryParameter("refLocation").split(",");
        List<JsonObject> found = matching(url.queryParameter("keywords"));
        found.sort(byDistance(Double.parseDouble(point[0]), Double.parseDouble(point[1]), "latitude", "longitude"));
        int count = Integer.parseInt(url.queryParameter("itemCount"));
        return suggestions(found.subList(0, Math.min(count, found.size())));
      }
    } else if ("apis.mapmyindia.com".equals(host) && path.endsWith("/rev_geocode")) {
      // The REST key is the path segment before rev_geocode: /advancedmaps/v1/{key}/rev_geocode
      List<String> segments = url.pathSegments();
      if (segments.size() < 2 || segments.get(segments.size() - 2).isEmpty()) {
        return json(401, "{\"error\":\"rest key required\"}");
      }
      // The nearest place is returned however far away it lies, so every reverse-geocode answer
      // holds exactly one result.
      JsonObject place = nearest(places, url.queryParameter("lat"), url.queryParameter("lng"), "latitude", "longitude");
      JsonArray results = new JsonArray();
      results.add(place);
      JsonObject answer = new JsonObject();
      answer.addProperty("responseCode", 200);
      answer.add("results", results);
      return json(200, answer.toString());
    } else if ("api.waqi.info".equals(host) && path.startsWith("/feed/geo:")) {
      if (feedToken == null || !feedToken.equals(url.queryParameter("token"))) {
        return json(403, "{\"status\":\"error\",\"data\":\"Invalid key\"}");
      }
      String[] point = path.substring("/feed/geo:".length()).replace("/", "").split(";");
      // The nearest station is chosen however far away it lies, so any point in range of the
      // parser gets an ok answer.
      JsonObject station = nearest(stations, point[0], point[1], "lat", "lon");
      JsonArray geo = new JsonArray();
      geo.add(station.get("lat"));
      geo.add(station.get("lon"));
      JsonObject city = new JsonObject();
      city.add("name", station.get("name"));
      city.add("geo", geo);
      JsonObject data = new JsonObject();
      data.add("aqi", station.get("aqi"));
      data.add("city", city);
      JsonObject answer = new JsonObject();
      answer.addProperty("status", "ok");
      answer.add("data", data);
      return json(200, answer.toString());
    }
    return json(404, "{\"error\":\"not found\"}");
  }

  /** OAuth client credentials: a new token for the known client, 401 for any other. */
  private MockResponse token(HttpUrl form) {
    if (!"client_credentials".equals(form.queryParameter("grant_type"))
        || !clientId.equals(form.queryParameter("client_id"))
        || !clientSecret.equals(form.queryParameter("client_secret"))) {
      return json(401, "{\"error\":\"invalid_client\"}");
    }
    String token = UUID.randomUUID().toString();
    issuedTokens.add(token);
    return json(200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":86400}");
  }


  /** The places whose name holds the text, ignoring case. */
  private List<JsonObject> matching(String text) {
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject place : places) {
      // The match is a plain case-insensitive substring test on placeName, with no ranking, so
      // results keep the data file's order.
      if (place.get("placeName").getAsString().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
        found.add(place);
      }
    }
    return found;
  }

  private static MockResponse suggestions(List<JsonObject> found) {
    JsonArray list = new JsonArray();
    found.forEach(list::add);
    JsonObject answer = new JsonObject();
    answer.add("suggestedLocations", list);
    return json(200, answer.toString());
  }

  private static JsonObject nearest(List<JsonObject> items, String lat, String lon, String latKey, String lonKey) {
    return items.stream()
        .min(byDistance(Double.parseDouble(lat), Double.parseDouble(lon), latKey, lonKey))
        .get();
  }

  /** Nearest first, by the flat-earth distance that is good enough at these spans. */
  private static Comparator<JsonObject> byDistance(double lat, double lon, String latKey, String lonKey) {
    double scale = Math.cos(Math.toRadians(lat));
    return Comparator.comparingDouble(item -> {
      double dLat = item.get(latKey).getAsDouble() - lat;
      double dLon = (item.get(lonKey).getAsDouble() - lon) * scale;
      return dLat * dLat + dLon * dLon;
    });
  }

  private static MockResponse json(int code, String body) {
    return new MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body);
  }
}
