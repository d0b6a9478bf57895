package com.solvovo.tappsista.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoUtils {
    /**
     * Checks to see if a point is inside a polygon using the ray casting algorithm.
     *
     * @param latitude  latitude of the point
     * @param longitude longitude of the point
     * @param poly      List of LatLng that constitute vertices of the polygon
     * @return true if the point is inside the polygon
     */
    public static boolean isInsidePolygon(double latitude, double longitude, List<LatLng> poly) {
        boolean isInside = false;
        LatLng point = new LatLng(latitude, longitude);

        int count = 0;
        // An empty list gives no crossings, so the point is never inside.
        int n = poly.size();
        LatLng p1, p2;

        for (int i = 0; i < n; i++) {
            p1 = poly.get(i);
            // The last vertex is joined back to the first, so the closing vertex need not be
            // repeated in the list.
            p2 = poly.get((i + 1) >= n ? 0 : i + 1);

            if (crossesRay(point, p1, p2))
                count++;
        }

        // if the ray crosses the edges an odd number of times, the point is in the polygon.
        if (count % 2 == 1)
            isInside = true;
        return isInside;
    }

    /**
     * Helper for the ray casting algorithm: tells whether a ray cast from the point
     * crosses the edge between two vertices of the polygon.
     *
     * @param p1 The point we are testing
     * @param p2 one vertex of the edge
     * @param p3 the other vertex of the edge
     * @return true if the ray crosses the edge p2-p3
     */
    public static boolean crossesRay(LatLng p1, LatLng p2, LatLng p3) {
        // x is longitude and y latitude; the ray runs from the point toward increasing longitude.
        double x = p1.longitude;
        double y = p1.latitude;

        double x1 = p2.longitude;
        double y1 = p2.latitude;
        double x2 = p3.longitude;
        double y2 = p3.latitude;

        double slope;

        // ensuring that y1 <= y2
        if (y1 > y2) {
            x1 = p3.longitude;
            y1 = p3.latitude;
            x2 = p2.longitude;
            y2 = p2.latitude;
        }

        // Negative longitudes are moved onto a 0–360 scale before comparing, e.g. -74.1 becomes
        // 285.9.
        if (x < 0) x += 360;
        if (x1 < 0) x1 += 360;
        if (x2 < 0) x2 += 360;

        // move the point off the latitude of a vertex
        if (y == y1 || y == y2)
            y += .00000001;

        // Outside the edge's latitude span, or east of both ends, the ray cannot meet the edge.
        if ((y > y2) || (y < y1) || (x > Math.max(x1, x2))) {
            return false;
        }

        if (x < Math.min(x1, x2)) {
            // the point lies before both ends of the edge, so the ray crosses it.
            return true;
        } else {
            // determine if the ray will hit the edge given that it is within range

            if (x1 != x) {
                // Slope from the lower end to the point. When the point sits straight above x1,
                // Float.MAX_VALUE marks the slope as vertical.
                slope = ((y - y1) / (x - x1));
            } else {
                slope = Float.MAX_VALUE;
            }

            double edgeSlope;

            if (x1 != x2) {
                edgeSlope = ((y2 - y1) / (x2 - x1));
            } else {
                edgeSlope = Float.MAX_VALUE;
            }

            // With y1 <= y2, a slope at least the edge's puts the point west of the edge line, so
            // the eastward ray crosses it.
            return slope >= edgeSlope;
        }
    }

    /**
     * Returns the first region whose config polygon contains loc. Otherwise it returns the entry
     * named "colombia" in any case, or an empty JSONObject when there is none. An entry without a
     * readable name is skipped entirely.
     */
    public static JSONObject findRegion(LatLng loc, JSONArray regions) {
        JSONObject region = new JSONObject();
        JSONObject colombia = new JSONObject();
        boolean found = false;

        for (int i = 0; i < regions.length(); i++) {
            try {
                // region changes on every pass but is returned only after a match, so a
                // non-matching last entry is never the result.
                region = regions.getJSONObject(i);

                if ((region.getString("name")).equalsIgnoreCase("colombia")) {
                    colombia = region;
                }

                List<LatLng> polygon = parsePolygon(region);
                if (GeoUtils.isInsidePolygon(loc.latitude, loc.longitude, polygon)) {
                    found = true;
                    break;
                }
            } catch (Exception ignored) {

            }

        }
        return found ? region : colombia;
    }

    /**
     * Reads config.polygon as {lat, lon} objects. A malformed point stops reading and keeps the
     * points before it. A missing polygon gives an empty list, which matches no location.
     */
    private static List<LatLng> parsePolygon(JSONObject region) {
        List<LatLng> res = new ArrayList<>();

        try {
            JSONArray r = region.getJSONObject("config").getJSONArray("polygon");

            for (int i = 0; i < r.length(); i++) {
                JSONObject p = r.getJSONObject(i);
                res.add(new LatLng(p.getDouble("lat"), p.getDouble("lon")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Matches the first number in the street with any letters and an optional "Este"/"sur" suffix,
     * e.g. "7 Bis" in "Carrera 7 Bis".
     */
    private static final Pattern streetPattern = Pattern.compile("(\\d+)(\\s)?[a-zA-Z]*(\\s)?(Este|este)?(sur|Sur|S|s)?");

    /**
     * Formats the address from a geocoding JSON response
     *
     * @deprecated use {@link GeoUtils#formatAddress(String)} instead
     */
    @Deprecated
    public static String formatHereAddress(String json) {
        // Walks Response.View[0].Result[0].Location.Address; a missing level or unparsable JSON
        // leaves the result empty.
        String address = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("Response") && jsonObject.getJSONObject("Response").has("View")) {
                JSONObject view = jsonObject.getJSONObject("Response").getJSONArray("View").getJSONObject(0);

                if (view.has("Result")) {
                    JSONObject result = view.getJSONArray("Result").getJSONObject(0);

                    if (result.has("Location")) {
                        JSONObject location = result.getJSONObject("Location");

                        if (location.has("Address")) {
                            JSONObject jsonAddress = location.getJSONObject("Address");

                            if (jsonAddress.has("Street")) {
                                address = jsonAddress.getString("Street");

                                Matcher matcher = streetPattern.matcher(address);

                                if (matcher.find()) {
                                    String street = matcher.group();
                                    // String.replace appends "# " after every occurrence of the
                                    // matched text, not only the first.
                                    address = address.replace(street, street + "# ");
                                }
                            } else {
                                address = "";
                            }

                            // HouseNumber and District are appended even when Street is absent, so
                            // the result can start with " - ".
                            if (jsonAddress.has("HouseNumber")) {
                                address = String.format(Locale.US, "%s - %s", address, jsonAddress.getString("HouseNumber"));
                            }

                            if (jsonAddress.has("District")) {
                                address = String.format(Locale.US, "%s %s", address, jsonAddress.getString("District"));
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return address;
    }

    /**
     * Expects a JSON array and reads only the first element's Address. Number and Neighborhood are
     * added only after a Street, and an empty Number is skipped. Returns "" for an empty array or
     * invalid JSON.
     */
    public static String formatAddress(String json) {
        String address = "";
        try {
            JSONArray responses = new JSONArray(json);

            if (responses.length() > 0) {
                JSONObject addressComponent = responses.getJSONObject(0).getJSONObject("Address");

                if (addressComponent.has("Street")) {
                    address = addressComponent.getString("Street");

                    Matcher matcher = streetPattern.matcher(address);

                    if (matcher.find()) {
                        String street = matcher.group();
                        address = address.replace(street, street + "# ");
                    }

                    if (addressComponent.has("Number") && !addressComponent.getString("Number").isEmpty()) {
                        address = String.format(Locale.US, "%s - %s", address, addressComponent.getString("Number"));
                    }

                    if (addressComponent.has("Neighborhood")) {
                        address = String.format(Locale.US, "%s %s", address, addressComponent.getString("Neighborhood"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return address;
    }
}
