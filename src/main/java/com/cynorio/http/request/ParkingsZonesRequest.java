/*
 * Loads one page of parking zones, ten at a time, from the server at index and converts the JSON
 * by hand into a ParkingZones holding the paging meta and a list of ParkingObject. Every field
 * that is an explicit JSON null falls back to 0, 0.0 or an empty string. Each zone's polygon is
 * read from its coordinate_details array as GeoPoints. Each zone color gets a fixed half-alpha
 * prefix.
 */
package com.cynorio.http.request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cynorio.App;
import com.cynorio.json.parking.ParkingObject;
import com.cynorio.json.parking.ParkingZones;
import com.cynorio.json.parking.ParkingZonesMeta;

import java.util.ArrayList;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

public class ParkingsZonesRequest extends HttpRequest<ParkingZones> {

    /**
     * Page size sent as the limit value in every query.
     */
    private static final int LIMIT = 10;

    private final int offset;
    private final int index;

    public ParkingsZonesRequest(App app, int index, int offset) {
        super(app);
        this.index = index;
        this.offset = offset;
    }

    @Override
    public String getUrl() {
        // Locale.US formats the numbers, so the query values stay plain ASCII digits in every
        // device locale.
        return String.format(Locale.US, "%s/api/v1/parkings_zones/?limit=%d&offset=%d&format=json", getWebServer(index), LIMIT, offset);
    }

    @Override
    public ParkingZones request() throws Exception {
        String url = getUrl();
        final String response = client.get(url);
        if (response == null) {
            return null;
        }

        // The reply must be a JSON object holding a meta object and an objects array; otherwise
        // parsing fails with an exception, which doInBackground hands to onException.
        JsonObject mainJsonObject = new JsonParser().parse(response).getAsJsonObject();

        JsonObject meta = mainJsonObject.getAsJsonObject("meta");
        JsonElement limitJSONElement = meta.get("limit");
        // Only an explicit JSON null gets the default here; a non-numeric value makes getAsInt
        // throw.
        int limit = limitJSONElement instanceof JsonNull ? 0 : limitJSONElement.getAsInt();
        JsonElement nextJSONElement = meta.get("next");
        String next = nextJSONElement instanceof JsonNull ? "" : nextJSONElement.getAsString();
        JsonElement offsetJSONElement = meta.get("offset");
        // This is the offset the server reports in meta, and it shadows the field, so the
        // request's own offset is not used below.
        int offset = offsetJSONElement instanceof JsonNull ? 0 : offsetJSONElement.getAsInt();
        JsonElement previousJSONElement = meta.get("previous");
        String previous = previousJSONElement instanceof JsonNull ? "" : previousJSONElement.getAsString();
        JsonElement totalCountJSONElement = meta.get("total_count");
        int totalCount = totalCountJSONElement instanceof JsonNull ? 0 : totalCountJSONElement.getAsInt();
        ParkingZonesMeta parkingZonesMeta = new ParkingZonesMeta(limit, next, offset, previous, totalCount);

        JsonArray objects = mainJsonObject.getAsJsonArray("objects");
        ArrayList<ParkingObject> parkingObjects = new ArrayList<>();
        for (JsonElement object : objects) {
            JsonObject parkingObjectJson = object.getAsJsonObject();
            JsonElement colorJSONElement = parkingObjectJson.get("color");
            String color = colorJSONElement instanceof JsonNull ? "" : colorJSONElement.getAsString();
            // Insert 50% alpha after the leading '#'
            color = color.length() > 0 ? color.charAt(0) + "80" + color.substring(1) : "#80000000";

            JsonElement companyJSONElement = parkingObjectJson.get("company");
            String company = companyJSONElement instanceof JsonNull ? "" : companyJSONElement.getAsString();
            JsonElement companyIdJSONElement = parkingObjectJson.get("company_id");
            int companyId = companyIdJSONElement instanceof JsonNull ? 0 : companyIdJSONElement.getAsInt();
            JsonArray coordinateDetails = parkingObjectJson.getAsJsonArray("coordinate_details");
            ArrayList<GeoPoint> points = new ArrayList<>();
            // An empty array gives a zone with no points, and a null lat or lng becomes 0.
            for (JsonElement coordinate : coordinateDetails) {
                JsonElement latJSONElement = coordinate.getAsJsonObject().get("lat");
                double lat = latJSONElement instanceof JsonNull ? 0 : latJSONElement.getAsDouble();
                latJSONElement = coordinate.getAsJsonObject().get("lng");
                double lng = latJSONElement instanceof JsonNull ? 0 : latJSONElement.getAsDouble();
                points.add(new GeoPoint(lat, lng));
            }

            JsonElement idJSONElement = parkingObjectJson.get("id");
            int id = idJSONElement instanceof JsonNull ? 0 : idJSONElement.getAsInt();
            JsonElement nameJSONElement = parkingObjectJson.get("name");
            String name = nameJSONElement instanceof JsonNull ? "" : nameJSONElement.getAsString();
            JsonElement parkingIdJSONElement = parkingObjectJson.get("parking_id");
            int parkingId = parkingIdJSONElement instanceof JsonNull ? 0 : parkingIdJSONElement.getAsInt();
            JsonElement resourceUriJSONElement = parkingObjectJson.get("resource_uri");
            String resourceUri = resourceUriJSONElement instanceof JsonNull ? "" : resourceUriJSONElement.getAsString();
            JsonElement typeJSONElement = parkingObjectJson.get("type");
            int type = typeJSONElement instanceof JsonNull ? 0 : typeJSONElement.getAsInt();
            ParkingObject parkingObject = new ParkingObject(color, company, companyId, points, id, name, parkingId, resourceUri, type);
            parkingObjects.add(parkingObject);
        }

        // The meta values come from the server's reply, not from this request's limit and offset.
        return new ParkingZones(parkingZonesMeta, parkingObjects);
    }
}
