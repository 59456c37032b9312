// Local replacement for Google's geocoding API (maps.google.com/maps/api/geocode/json): address= finds the shared
// data set's cities and venue addresses holding every word typed; latlng= names the nearest venue address (within
// 500 m) and city (within 100 km).
package com.pellalia.stubs;

import com.pellalia.stubs.Data.*;

import java.util.*;

import static com.pellalia.stubs.Streaming.*;

public class Geocoding implements Service {
    @Override
    public Reply handle(String method, String host, String path, Map<String, String> q, byte[] body) {
        if (!path.equals("/maps/api/geocode/json")) return null;
        Map<String, double[]> places = new LinkedHashMap<>();
        for (City c : Data.CITIES) places.put(address(c), new double[]{c.lat, c.lng});
        for (Venue v : Data.VENUES) places.put(v.street + ", " + v.city.name + " " + v.zip + ", " + country(v.city), new double[]{v.lat, v.lng});
        List<String> found = new ArrayList<>();
        if (q.get("address") != null) {
            for (String a : places.keySet()) if (all(MusicBrainzService.fold(q.get("address")), MusicBrainzService.fold(a))) found.add(a);
        } else if (q.get("latlng") != null) {
            String[] ll = q.get("latlng").split(",");
            double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
            Venue near = near(lat, lng);
            if (near != null) found.add(near.street + ", " + near.city.name + " " + near.zip + ", " + country(near.city));
            City c = Songkick.nearest(lat, lng);
            if (c != null) found.add(address(c));
        } else return Reply.json(o("results", List.of(), "status", "INVALID_REQUEST"));
        // Each result carries only formatted_address and geometry.location; Google's results also
        // have address_components, place_id and types, which are absent here.
        return Reply.json(o("results", a(found, f -> o("formatted_address", f, "geometry", o("location", o("lat", places.get(f)[0], "lng", places.get(f)[1])))),
                "status", found.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }

    /** The data set's venue nearest the point, if within 500 m. */
    static Venue near(double lat, double lng) {
        Venue near = null;
        for (Venue v : Data.VENUES) if (Songkick.km(lat, lng, v.lat, v.lng) < .5 && (near == null || Songkick.km(lat, lng, v.lat, v.lng) < Songkick.km(lat, lng, near.lat, near.lng))) near = v;
        return near;
    }
    static String address(City c) {
        return c.name + (c.countryCode.equals("US") ? ", " + c.region : "") + ", " + country(c);
    }
    static String country(City c) {
        return c.countryCode.equals("US") ? "USA" : c.country;
    }
}
