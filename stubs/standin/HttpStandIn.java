/*
 * Stand-in servers (not part of the app): a plain stand-in for the HTTP API the app calls, not a
 * rebuilt server. okhttp3 mockwebserver does the HTTP part; this Dispatcher answers the app's
 * requests (com.cynorio.http.request.*) from the data files in stubs/standin/data/ and from
 * in-memory state that the app's own requests change. Listens on 127.0.0.1 only.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The HTTP API stand-in.
 * <p>
 * Served paths: {@code <pool url>/city/}, {@code <pool url>/company/?city=|?lat=&lng=}, the config
 * templates of R.array.config_server_urls ({@code .../<company id>/config/}), everything under
 * {@code /api/v1/} that the request classes build, OSRM {@code /route/v1/driving/}, static maps
 * {@code /v1/driver/}, map tiles {@code /tiles/}, images and audio files {@code /static/}, and the
 * web apps of the dispatch config.
 * <p>
 * For tests: {@link #failOn(String)} makes every request under a URL fail with HTTP 500, so the
 * app's fail-over to the next URL of a pool can be seen; {@link #requests()} and
 * {@link #waitForRequest(String, long)} show what the app asked.
 */
public class HttpStandIn extends Dispatcher {

    public static final int PORT = 18080;

    private static final int PAGE_LIMIT = 20;
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static final Pattern DRIVER_PATH = Pattern.compile("^/api/v1/drivers/([^/]+)/(.+)$");
    private static final Pattern ORDER_PATH = Pattern.compile("^/api/v1/orders/(\\d+)/path/$");
    private static final Pattern ROUTE = Pattern.compile(
            "^/route/v1/driving/([-0-9.]+),([-0-9.]+);([-0-9.]+),([-0-9.]+)$");
    private static final Pattern CONFIG = Pattern.compile("^.*/(\\d+)/config/?$");
    private static final Pattern PHOTO = Pattern.compile("^/api/v1/drivers/photocontrol/images/([^/]+)/(\\d+)\\.jpg$");

    private final int port;
    private final String dispatchHost;
    private final int dispatchPort;
    private final Accounts accounts;
    private final MockWebServer server = new MockWebServer();

    private final Map<String, Integer> failures = new LinkedHashMap<>();
    private final List<RecordedRequest> requests = new ArrayList<>();

    /** Per call sign: the data-file lists, then what the app's own requests add. */
    private final Map<String, JsonArray> finOperations = new HashMap<>();
    private final Map<String, JsonArray> purchases = new HashMap<>();
    /** "driverId:newsletterId" of each newsletter the app reported as read. */
    private final Set<String> deliveredNewsletters = new HashSet<>();
    /** Registration records by uuid. */
    private final Map<String, JsonObject> registrations = new HashMap<>();
    /** Photo-control images the app sent, "uuid:imageId" to base64 JPEG. */
    private final Map<String, String> photos = new HashMap<>();
    /** Log files the app uploaded, as raw multipart bodies. */
    private final List<String> logUploads = new ArrayList<>();

    public HttpStandIn(int port, String dispatchHost, int dispatchPort, Accounts accounts) {
        this.port = port;
        this.dispatchHost = dispatchHost;
        this.dispatchPort = dispatchPort;
        this.accounts = accounts;
    }

    public void start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public void stop() {
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * {@code http://127.0.0.1:<port>}, the web server the config names.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /**
     * Every request to this URL or below it (path prefix, e.g. the first URL of
     * R.array.url_pool_for_cities_and_companies) is answered with HTTP 500 until
     * {@link #clearFailures()}.
     */
    public void failOn(String url) {
        failOn(url, 500);
    }

    public synchronized void failOn(String url, int status) {
        failures.put(pathOf(url), status);
    }

    public synchronized void clearFailures() {
        failures.clear();
    }

    /**
     * The requests received so far, oldest first.
     */
    public synchronized List<RecordedRequest> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized void clearRequests() {
        requests.clear();
    }

    /**
     * Waits for a request whose path (with query) contains {@code pathPart}; returns it, or null
     * after the timeout.
     */
    public synchronized RecordedRequest waitForRequest(String pathPart, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (RecordedRequest request : requests) {
                if (request.getPath().contains(pathPart)) {
                    return request;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /**
     * The secret code the stand-in "sends by SMS" to a phone during the registration.
     */
    public String secretCode() throws IOException {
        return StandIns.json("employment.json").getAsJsonObject().get("secret_code").getAsString();
    }

    /**
     * The registration record of a uuid (company_id, phone, phone_confirmed, driver_licence,
     * fullname, car, referrer_id, call_sign), or null.
     */
    public synchronized JsonObject registration(String uuid) {
        return registrations.get(uuid);
    }

    public synchronized List<String> logUploads() {
        return new ArrayList<>(logUploads);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String target = request.getPath();
        Integer failure;
        synchronized (this) {
            requests.add(request);
            notifyAll();
            failure = failureFor(target);
        }
        if (failure != null) {
            return new MockResponse().setResponseCode(failure).setBody("stand-in failure");
        }
        try {
            HttpUrl url = HttpUrl.parse("http://127.0.0.1:" + port + target);
            String body = request.getBody().clone().readUtf8();
            MockResponse response = answer(request.getMethod(), url, request.getHeader("uuid"), body);
            return response != null ? response : notFound();
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private synchronized MockResponse answer(String method, HttpUrl url, String uuid, String body)
            throws IOException {
        String path = url.encodedPath();
        boolean post = "POST".equals(method);
        Matcher m;

        if (path.endsWith("/city/")) {
            return json(cities());
        }
        if (path.endsWith("/company/")) {
            return companies(url);
        }
        if ((m = CONFIG.matcher(path)).matches()) {
            return appConfig(Integer.parseInt(m.group(1)));
        }
        // Only exactly two coordinates with no query options match here, unlike real OSRM, which
        // accepts a longer list of waypoints. Any other route path falls through to the web-app
        // lookup and ends as a 404.
        if ((m = ROUTE.matcher(path)).matches()) {
            return route(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)),
                    Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4)));
        }
        // Every request under these prefixes gets the same tile.png, whatever zoom, coordinates or
        // size it asks for. A real OSM tile server draws the requested area instead.
        if (path.startsWith("/v1/driver/") || path.startsWith("/tiles/")) {
            return png("tile.png");
        }
        if (path.matches("^/static/[a-z_]+\\.png$")) {
            return png(path.substring("/static/".length()));
        }
        if (path.matches("^/static/[a-z_]+\\.mp3$")) {
            // Audio files the dispatch server names in its audio packets (71, 77).
            return new MockResponse().setHeader("Content-Type", "audio/mpeg")
                    .setBody(new Buffer().write(StandIns.data(path.substring("/static/".length()))));
        }

        switch (path) {
            case "/api/v1/drivers/employment/settings":
            case "/api/v1/drivers/employment/settings/":
                return employmentSettings(url);
            case "/api/v1/drivers/employment/data/":
                return post ? registrationData(uuid, parse(body)) : null;
            case "/api/v1/drivers/employment/refferer/":
                return post ? registrationReferrer(uuid, parse(body)) : null;
            case "/api/v1/drivers/employment/complete/":
                return post ? registrationComplete(uuid, parse(body)) : null;
            case "/api/v1/drivers/photocontrol/settings/":
                return photoControlTasks(uuid);
            case "/api/v1/drivers/photocontrol/add_photo/":
                return post ? photoControlAdd(uuid, parse(body)) : null;
            case "/api/v1/drivers/state/":
                return driverStates();
            case "/api/v1/driver_newsletters/":
                return newsletters(url);
            case "/api/v1/driver_newsletters_delivers/":
                return post ? newsletterRead(parse(body)) : null;
            case "/api/v1/parkings_zones/":
                return parkingsZones(url);
            case "/api/v1/companies/log/":
                if (post) {
                    logUploads.add(body);
                    return new MockResponse().setResponseCode(201);
                }
                return null;
            default:
                break;
        }
        if ((m = PHOTO.matcher(path)).matches()) {
            String image = photos.get(m.group(1) + ":" + m.group(2));
            return image == null ? null : new MockResponse().setHeader("Content-Type", "image/jpeg")
                    .setBody(new Buffer().write(Base64.getMimeDecoder().decode(image)));
        }
        if ((m = ORDER_PATH.matcher(path)).matches()) {
            return orderPath(m.group(1));
        }
        if ((m = DRIVER_PATH.matcher(path)).matches()) {
            return driver(m.group(1), m.group(2), url);
        }
        return webApp(path, url);
    }

    // ---- web apps ----

    private static final String WEB_APP_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title>"
            + "</head><body><h1>%1$s</h1><p>Opened with: %s</p>"
            + "<button onclick=\"android.showToast(document.title)\">showToast</button>"
            + "<button onclick=\"android.playPersonalOrderSound()\">playPersonalOrderSound</button>"
            + "<button onclick=\"android.playBroadcastSound()\">playBroadcastSound</button>"
            + "<button onclick=\"document.getElementById('location').textContent = android.getLocation()\">"
            + "getLocation</button><p id=\"location\"></p>"
            + "<button onclick=\"android.finishActivity()\">finishActivity</button></body></html>";

    /**
     * A web app that the dispatch config (data/config.json) names, at its URL's path: one page
     * that shows the query it was opened with and calls the app's "android" interface
     * (com.cynorio.WebAppInterface) from its buttons. Null for any other path.
     */
    private MockResponse webApp(String path, HttpUrl url) throws IOException {
        for (JsonElement element : StandIns.json("config.json").getAsJsonObject().getAsJsonArray("webApps")) {
            JsonObject app = element.getAsJsonObject();
            HttpUrl named = HttpUrl.parse(app.get("url").getAsString());
            if (named != null && named.encodedPath().equals(path)) {
                String page = String.format(WEB_APP_PAGE, html(app.get("name").getAsString()),
                        html(url.query() != null ? url.query() : ""));
                return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page);
            }
        }
        return null;
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- cities, companies, config ----

    private JsonArray cities() throws IOException {
        return StandIns.json("cities.json").getAsJsonArray();
    }

    /**
     * Companies of a city, by {@code city=<id>} or by the city nearest to {@code lat, lng}.
     */
    private MockResponse companies(HttpUrl url) throws IOException {
        JsonObject city = null;
        if (url.queryParameter("city") != null) {
            long id = Long.parseLong(url.queryParameter("city"));
            for (JsonElement element : cities()) {
                if (element.getAsJsonObject().get("id").getAsLong() == id) {
                    city = element.getAsJsonObject();
                }
            }
        } else if (url.queryParameter("lat") != null && url.queryParameter("lng") != null) {
            double lat = Double.parseDouble(url.queryParameter("lat"));
            double lng = Double.parseDouble(url.queryParameter("lng"));
            double best = Double.MAX_VALUE;
            for (JsonElement element : cities()) {
                JsonObject c = element.getAsJsonObject();
                double distance = distanceMetres(lat, lng, c.get("lat").getAsDouble(), c.get("lng").getAsDouble());
                if (distance < best) {
                    best = distance;
                    city = c;
                }
            }
        }
        if (city == null) {
            return notFound();
        }
        JsonElement companies = StandIns.json("companies.json").getAsJsonObject().get(city.get("id").getAsString());
        JsonObject batch = new JsonObject();
        batch.add("city", city);
        batch.add("companies", companies != null ? companies : new JsonArray());
        return json(batch);
    }

    private JsonObject company(int companyId) throws IOException {
        for (Map.Entry<String, JsonElement> entry : StandIns.json("companies.json").getAsJsonObject().entrySet()) {
            for (JsonElement element : entry.getValue().getAsJsonArray()) {
                if (element.getAsJsonObject().get("id").getAsInt() == companyId) {
                    return element.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /**
     * The app config (json.AppConfig) of a known company: app_config.json plus the addresses of
     * the stand-ins: txengine = the dispatch stand-in, web = this server, and osrm, static maps and
     * tiles served here too.
     */
    private MockResponse appConfig(int companyId) throws IOException {
        if (company(companyId) == null) {
            return notFound();
        }
        JsonObject config = StandIns.json("app_config.json").getAsJsonObject();
        config.addProperty("port", dispatchPort);
        config.addProperty("server", dispatchHost);
        config.addProperty("server_backup", dispatchHost);
        config.addProperty("web_server", baseUrl());
        config.addProperty("web_server_backup", baseUrl());
        config.add("txengine", hosts(dispatchHost, dispatchPort, null));
        config.add("web", hosts("127.0.0.1", port, false));
        config.add("staticmaps", hosts("127.0.0.1", port, false));
        // OSRM and tile hosts are used as "http://<host>/", so the port goes into the host.
        config.add("osrm", hosts("127.0.0.1:" + port, port, false));
        config.add("osm_tiles", hosts("127.0.0.1:" + port + "/tiles", port, false));
        // The new build that the update dialog has the DownloadManager fetch.
        config.addProperty("app_url", baseUrl() + "/static/driver.apk");
        return json(config);
    }

    private static JsonArray hosts(String host, int port, Boolean secure) {
        JsonObject server = new JsonObject();
        server.addProperty("host", host);
        server.addProperty("port", port);
        if (secure != null) {
            server.addProperty("secure", secure);
        }
        JsonArray array = new JsonArray();
        array.add(server);
        return array;
    }

    // ---- driver pages: /api/v1/drivers/<call sign>/... ----

    private MockResponse driver(String callSign, String rest, HttpUrl url) throws IOException {
        JsonObject account = accounts.get(callSign);
        if (account == null) {
            return notFound();
        }
        int offset = intParam(url, "offset", 0);
        switch (rest) {
            case "info/":
                return json(account.get("info"));
            case "location/": {
                JsonObject latLng = new JsonObject();
                latLng.add("lat", account.get("lat"));
                latLng.add("lng", account.get("lng"));
                return json(latLng);
            }
            case "drivers_location/":
                return driversLocations(account);
            case "archive/":
                return json(page(perDriver("archive.json", callSign), offset, url));
            case "fin_operations/":
                return json(page(finOperations(callSign), offset, url));
            case "rating/":
                return json(page(perDriver("ratings.json", callSign), offset, url));
            case "company_rating/":
                return json(page(companyRating(account.get("company_id").getAsInt()), offset, url));
            case "store/items/":
                return json(page(StandIns.json("store_items.json").getAsJsonArray(), offset, url));
            case "store/archive/":
                return json(page(purchases(callSign), offset, url));
            case "store/item/buy/":
                return buy(account, intParam(url, "item_id", -1));
            default:
                return notFound();
        }
    }

    private JsonArray perDriver(String file, String callSign) throws IOException {
        JsonElement list = StandIns.json(file).getAsJsonObject().get(callSign);
        return list != null ? list.getAsJsonArray() : new JsonArray();
    }

    private JsonArray finOperations(String callSign) throws IOException {
        if (!finOperations.containsKey(callSign)) {
            finOperations.put(callSign, perDriver("fin_operations.json", callSign));
        }
        return finOperations.get(callSign);
    }

    private JsonArray purchases(String callSign) {
        if (!purchases.containsKey(callSign)) {
            purchases.put(callSign, new JsonArray());
        }
        return purchases.get(callSign);
    }

    /**
     * The drivers of the company, best rating first (json.DriverRating).
     */
    private JsonArray companyRating(int companyId) {
        List<JsonObject> drivers = new ArrayList<>();
        for (JsonObject account : accounts.all()) {
            if (account.get("company_id").getAsInt() == companyId) {
                drivers.add(account);
            }
        }
        Collections.sort(drivers, (a, b) -> Integer.compare(
                b.getAsJsonObject("info").get("rating").getAsInt(),
                a.getAsJsonObject("info").get("rating").getAsInt()));
        JsonArray ratings = new JsonArray();
        for (JsonObject account : drivers) {
            JsonObject rating = new JsonObject();
            rating.add("call_sign", account.get("call_sign"));
            rating.add("rating", account.getAsJsonObject("info").get("rating"));
            ratings.add(rating);
        }
        return ratings;
    }

    /**
     * Buys a store item: the price leaves the driver's balance, the item joins the store archive
     * and a debit joins the financial operations. The message says what happened.
     */
    private MockResponse buy(JsonObject account, int itemId) throws IOException {
        JsonObject item = null;
        for (JsonElement element : StandIns.json("store_items.json").getAsJsonArray()) {
            if (element.getAsJsonObject().get("item_id").getAsInt() == itemId) {
                item = element.getAsJsonObject();
            }
        }
        JsonObject answer = new JsonObject();
        JsonObject info = account.getAsJsonObject("info");
        if (item == null) {
            answer.addProperty("message", "Item " + itemId + " not found");
            return json(answer).setResponseCode(404);
        }
        double price = item.get("price").getAsDouble();
        double balance = info.get("balance").getAsDouble();
        if (price > balance) {
            answer.addProperty("message", "Not enough money for " + item.get("name").getAsString());
            return json(answer);
        }
        balance -= price;
        info.addProperty("balance", balance);
        String now = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());

        JsonObject purchase = item.deepCopy();
        purchase.addProperty("operation_datetime", now);
        purchases(account.get("call_sign").getAsString()).add(purchase);

        JsonObject operation = new JsonObject();
        operation.addProperty("operation_date", now);
        operation.addProperty("operation_type", 1);
        operation.addProperty("sum", price);
        operation.addProperty("balance", balance);
        operation.addProperty("comment", item.get("name").getAsString());
        JsonArray operations = finOperations(account.get("call_sign").getAsString());
        JsonArray updated = new JsonArray();
        updated.add(operation);
        updated.addAll(operations);
        finOperations.put(account.get("call_sign").getAsString(), updated);

        answer.addProperty("message", "Bought: " + item.get("name").getAsString());
        return json(answer);
    }

    /**
     * The other drivers of the asking driver's company with a position: call signs and free flags
     * in "drivers", their positions as one polyline in "encoded_locations" (n-th point, n-th
     * driver).
     */
    private MockResponse driversLocations(JsonObject asking) {
        JsonArray drivers = new JsonArray();
        List<double[]> points = new ArrayList<>();
        for (JsonObject account : accounts.all()) {
            if (account == asking || !account.has("lat")
                    || account.get("company_id").getAsInt() != asking.get("company_id").getAsInt()) {
                continue;
            }
            JsonObject driver = new JsonObject();
            driver.add("call_sign", account.get("call_sign"));
            driver.add("free", account.get("free"));
            drivers.add(driver);
            points.add(new double[]{account.get("lat").getAsDouble(), account.get("lng").getAsDouble()});
        }
        JsonObject answer = new JsonObject();
        answer.add("drivers", drivers);
        answer.addProperty("encoded_locations", encodePolyline(points));
        return json(answer);
    }

    private MockResponse driverStates() {
        JsonArray states = new JsonArray();
        for (JsonObject account : accounts.all()) {
            JsonArray state = new JsonArray();
            state.add(account.get("call_sign").getAsInt());
            state.add(account.get("state").getAsInt());
            states.add(state);
        }
        JsonObject answer = new JsonObject();
        answer.add("states", states);
        return json(answer);
    }

    // ---- newsletters ----

    /**
     * Newsletters of the driver's company; {@code read_required} and {@code delivered} filter when
     * given.
     */
    private MockResponse newsletters(HttpUrl url) throws IOException {
        int driverId = intParam(url, "driver_id", -1);
        JsonObject account = byDriverId(driverId);
        if (account == null) {
            return notFound();
        }
        String readRequired = url.queryParameter("read_required");
        String delivered = url.queryParameter("delivered");
        JsonArray result = new JsonArray();
        for (JsonElement element : StandIns.json("newsletters.json").getAsJsonArray()) {
            JsonObject newsletter = element.getAsJsonObject();
            if (newsletter.get("company_id").getAsInt() != account.get("company_id").getAsInt()) {
                continue;
            }
            if (readRequired != null
                    && newsletter.get("read_required").getAsBoolean() != Boolean.parseBoolean(readRequired)) {
                continue;
            }
            boolean isDelivered = deliveredNewsletters.contains(driverId + ":" + newsletter.get("id").getAsInt());
            if (delivered != null && isDelivered != Boolean.parseBoolean(delivered)) {
                continue;
            }
            result.add(newsletter);
        }
        return json(page(result, intParam(url, "offset", 0), url));
    }

    private MockResponse newsletterRead(JsonObject body) {
        int driverId = body.get("driver_id").getAsInt();
        int newsletterId = body.get("newsletter_id").getAsInt();
        if (byDriverId(driverId) == null) {
            return notFound();
        }
        deliveredNewsletters.add(driverId + ":" + newsletterId);
        JsonObject answer = new JsonObject();
        answer.addProperty("driver_id", driverId);
        answer.addProperty("newsletter_id", newsletterId);
        return json(answer).setResponseCode(201);
    }

    /**
     * Whether the app reported a newsletter read by a driver.
     */
    public synchronized boolean isNewsletterRead(int driverId, int newsletterId) {
        return deliveredNewsletters.contains(driverId + ":" + newsletterId);
    }

    private JsonObject byDriverId(int driverId) {
        for (JsonObject account : accounts.all()) {
            if (account.get("driver_id").getAsInt() == driverId) {
                return account;
            }
        }
        return null;
    }

    // ---- map data ----

    private MockResponse parkingsZones(HttpUrl url) throws IOException {
        int limit = intParam(url, "limit", PAGE_LIMIT);
        JsonArray all = StandIns.json("parkings_zones.json").getAsJsonArray();
        return json(page(all, intParam(url, "offset", 0), limit, url));
    }

    private MockResponse orderPath(String orderId) throws IOException {
        JsonElement path = StandIns.json("order_paths.json").getAsJsonObject().get(orderId);
        if (path == null) {
            return notFound();
        }
        List<double[]> points = new ArrayList<>();
        for (JsonElement point : path.getAsJsonArray()) {
            points.add(new double[]{point.getAsJsonArray().get(0).getAsDouble(),
                    point.getAsJsonArray().get(1).getAsDouble()});
        }
        return new MockResponse().setHeader("Content-Type", "text/plain").setBody(encodePolyline(points));
    }

    /**
     * An OSRM answer for the straight line between the two points at 30 km/h.
     */
    private MockResponse route(double lng1, double lat1, double lng2, double lat2) {
        double distance = distanceMetres(lat1, lng1, lat2, lng2);
        List<double[]> points = new ArrayList<>();
        points.add(new double[]{lat1, lng1});
        points.add(new double[]{lat2, lng2});
        JsonObject route = new JsonObject();
        route.addProperty("distance", distance);
        // A real OSRM server routes along the road network and reports road distance and travel
        // time, but this stub always answers with one straight two-point line. The duration is the
        // great-circle distance at a fixed 30 km/h, that is 8.33 m/s, so 1000 m gives about 120 s.
        route.addProperty("duration", distance / (30 / 3.6));
        route.addProperty("geometry", encodePolyline(points));
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", "Ok");
        answer.add("routes", routes);
        return json(answer);
    }

    // ---- registration: /api/v1/drivers/employment/... ----

    /**
     * Employment settings (json.EmploymentSettings), or with {@code company_id} the car choices
     * ({@code info=car}, json.CarInfo) or the rate and groups ({@code info=employment},
     * json.DriverGroupResponse) of that company.
     */
    private MockResponse employmentSettings(HttpUrl url) throws IOException {
        JsonObject employment = StandIns.json("employment.json").getAsJsonObject();
        String companyId = url.queryParameter("company_id");
        String info = url.queryParameter("info");
        if (companyId == null) {
            JsonArray companies = new JsonArray();
            for (JsonElement element : employment.getAsJsonArray("companies")) {
                JsonObject company = element.getAsJsonObject().deepCopy();
                company.addProperty("company_logo", baseUrl() + company.get("company_logo").getAsString());
                companies.add(company);
            }
            JsonObject settings = new JsonObject();
            settings.add("employment_settings", companies);
            settings.add("phone_mask", employment.get("phone_mask"));
            return json(settings);
        }
        JsonElement answer = null;
        if ("car".equals(info)) {
            answer = employment.getAsJsonObject("car_info").get(companyId);
        } else if ("employment".equals(info)) {
            answer = employment.getAsJsonObject("groups").get(companyId);
        }
        return answer != null ? json(answer) : notFound();
    }

    /**
     * One registration step on the data endpoint: a phone without a uuid starts a registration
     * (the secret code is "sent"); with the uuid the secret code, licence, name or car follow.
     */
    private MockResponse registrationData(String uuid, JsonObject body) throws IOException {
        JsonObject answer = new JsonObject();
        if (uuid == null) {
            if (!body.has("phone") || !body.has("company_id")) {
                return badRequest();
            }
            JsonObject registration = new JsonObject();
            registration.add("company_id", body.get("company_id"));
            registration.add("phone", body.get("phone"));
            registration.addProperty("phone_confirmed", false);
            String newUuid = UUID.randomUUID().toString();
            registrations.put(newUuid, registration);
            answer.addProperty("uuid", newUuid);
            return json(answer);
        }
        JsonObject registration = registrations.get(uuid);
        if (registration == null) {
            return notFound();
        }
        answer.addProperty("uuid", uuid);
        if (body.has("secret_code")) {
            boolean right = secretCode().equals(body.get("secret_code").getAsString());
            if (right) {
                registration.addProperty("phone_confirmed", true);
            }
            answer.addProperty("code", right ? 0 : 1);
        } else if (body.has("driver_licence")) {
            registration.add("driver_licence", body.get("driver_licence"));
        } else if (body.has("fullname")) {
            registration.add("fullname", body.get("fullname"));
        } else if (body.has("car_number")) {
            registration.add("car", body);
        } else {
            return badRequest();
        }
        return json(answer);
    }

    /**
     * driver_id of the company's driver with the referrer's phone, 0 when there is none.
     */
    private MockResponse registrationReferrer(String uuid, JsonObject body) {
        JsonObject registration = uuid != null ? registrations.get(uuid) : null;
        if (registration == null) {
            return notFound();
        }
        JsonObject referrer = accounts.byPhone(body.get("company_id").getAsInt(), body.get("phone").getAsString());
        int referrerId = referrer != null ? referrer.get("driver_id").getAsInt() : 0;
        registration.addProperty("referrer_id", referrerId);
        JsonObject answer = new JsonObject();
        answer.addProperty("driver_id", referrerId);
        return json(answer);
    }

    /**
     * Ends a registration whose phone was confirmed: the driver becomes an account of the company
     * and the answer gives the new call sign and password (json.NewCallSignResponse), which the
     * dispatch stand-in then accepts.
     */
    private MockResponse registrationComplete(String uuid, JsonObject body) {
        JsonObject registration = uuid != null ? registrations.get(uuid) : null;
        if (registration == null) {
            return notFound();
        }
        if (!registration.get("phone_confirmed").getAsBoolean()) {
            return badRequest();
        }
        String name = registration.has("fullname") ? registration.get("fullname").getAsString() : "";
        String car = registration.has("car") ? registration.getAsJsonObject("car").get("car_number").getAsString() : "";
        JsonObject account = accounts.add(body.get("company_id").getAsInt(), name,
                registration.get("phone").getAsString(), car);
        registration.add("rate_id", body.get("rate_id"));
        registration.add("group_id", body.get("group_id"));
        registration.add("call_sign", account.get("call_sign"));
        JsonObject answer = new JsonObject();
        answer.addProperty("call_sign", account.get("call_sign").getAsInt());
        answer.addProperty("password", account.get("password").getAsInt());
        return json(answer);
    }

    // ---- photo control ----

    /**
     * The photo-control tasks (json.PhotoControlTask) for the driver of the uuid header; images
     * the driver already sent carry their URL in task_img_url.
     */
    private MockResponse photoControlTasks(String uuid) throws IOException {
        if (uuid == null || byUuid(uuid) == null) {
            return notFound();
        }
        JsonArray tasks = StandIns.json("photocontrol.json").getAsJsonArray();
        for (JsonElement task : tasks) {
            for (JsonElement element : task.getAsJsonObject().getAsJsonArray("images")) {
                JsonObject image = element.getAsJsonObject();
                String url = image.get("url").getAsString();
                if (url.startsWith("/")) {
                    image.addProperty("url", baseUrl() + url);
                }
                int imageId = image.get("id").getAsInt();
                image.add("task_img_url", photos.containsKey(uuid + ":" + imageId)
                        ? new JsonPrimitive(photoUrl(uuid, imageId)) : JsonNull.INSTANCE);
            }
        }
        return json(tasks);
    }

    private MockResponse photoControlAdd(String uuid, JsonObject body) {
        if (uuid == null || byUuid(uuid) == null) {
            return notFound();
        }
        int imageId = body.get("photo_control_image_id").getAsInt();
        photos.put(uuid + ":" + imageId, body.get("image").getAsString());
        JsonObject answer = new JsonObject();
        answer.addProperty("id", imageId);
        answer.addProperty("image", photoUrl(uuid, imageId));
        return json(answer);
    }

    private String photoUrl(String uuid, int imageId) {
        return baseUrl() + "/api/v1/drivers/photocontrol/images/" + uuid + "/" + imageId + ".jpg";
    }

    private JsonObject byUuid(String uuid) {
        for (JsonObject account : accounts.all()) {
            if (account.get("uuid").getAsString().equals(uuid)) {
                return account;
            }
        }
        return null;
    }

    // ---- helpers ----

    private Integer failureFor(String target) {
        for (Map.Entry<String, Integer> failure : failures.entrySet()) {
            if (target.startsWith(failure.getKey())) {
                return failure.getValue();
            }
        }
        return null;
    }

    /**
     * The path and query of a URL, or the string itself when it is already a path.
     */
    private static String pathOf(String url) {
        if (!url.startsWith("http")) {
            return url;
        }
        URI uri = URI.create(url);
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        return uri.getRawQuery() != null ? path + "?" + uri.getRawQuery() : path;
    }

    /**
     * A list page in the shape of json.Response: meta (limit, next, offset, previous,
     * total_count) and objects.
     */
    private static JsonObject page(JsonArray all, int offset, HttpUrl url) {
        return page(all, offset, PAGE_LIMIT, url);
    }

    private static JsonObject page(JsonArray all, int offset, int limit, HttpUrl url) {
        JsonArray objects = new JsonArray();
        for (int i = Math.max(offset, 0); i < all.size() && i < offset + limit; i++) {
            objects.add(all.get(i));
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("limit", limit);
        meta.addProperty("offset", offset);
        meta.addProperty("total_count", all.size());
        if (offset + limit < all.size()) {
            meta.addProperty("next", withOffset(url, offset + limit));
        } else {
            meta.add("next", JsonNull.INSTANCE);
        }
        if (offset > 0) {
            meta.addProperty("previous", withOffset(url, Math.max(offset - limit, 0)));
        } else {
            meta.add("previous", JsonNull.INSTANCE);
        }
        JsonObject page = new JsonObject();
        page.add("meta", meta);
        page.add("objects", objects);
        return page;
    }

    private static String withOffset(HttpUrl url, int offset) {
        HttpUrl other = url.newBuilder().setQueryParameter("offset", String.valueOf(offset)).build();
        return other.encodedPath() + "?" + other.encodedQuery();
    }

    private static int intParam(HttpUrl url, String name, int fallback) {
        String value = url.queryParameter(name);
        return value != null ? Integer.parseInt(value) : fallback;
    }

    private static JsonObject parse(String body) {
        return new JsonParser().parse(body).getAsJsonObject();
    }

    private static MockResponse json(JsonElement body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    private static MockResponse png(String name) throws IOException {
        return new MockResponse().setHeader("Content-Type", "image/png")
                .setBody(new Buffer().write(StandIns.data(name)));
    }

    private static MockResponse notFound() {
        return new MockResponse().setResponseCode(404).setBody("{\"detail\": \"Not found\"}");
    }

    private static MockResponse badRequest() {
        return new MockResponse().setResponseCode(400).setBody("{\"detail\": \"Bad request\"}");
    }

    /**
     * Great-circle distance in metres.
     */
    static double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Google's encoded polyline with five decimals ({lat, lng} pairs), as the app decodes with
     * PolylineEncoder.decode(s, 10, false).
     */
    static String encodePolyline(List<double[]> points) {
        StringBuilder result = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, result);
            encodeValue(lng - lastLng, result);
            lastLat = lat;
            lastLng = lng;
        }
        return result.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
