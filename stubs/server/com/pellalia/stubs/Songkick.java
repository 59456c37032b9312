// Local replacement for the Songkick API (api.songkick.com/api/3.0): artist calendars (by mbid or Songkick id),
// artist and venue search, events near a point (its nearest metro area) and venue calendars, paged, from the shared
// data set's events; a calendar holds the events not yet over.
package com.pellalia.stubs;

import com.google.gson.JsonObject;
import com.pellalia.stubs.Data.*;

import java.util.*;
import java.util.function.Predicate;

import static com.pellalia.stubs.Streaming.*;

public class Songkick implements Service {
    static final String SITE = "https://www.songkick.com";

    @Override
    public Reply handle(String method, String host, String path, Map<String, String> q, byte[] body) {
        // No apikey parameter is checked, whereas the real Songkick API turns away calls without a
        // valid key.
        if (!path.startsWith("/api/3.0/")) return null;
        String[] p = path.substring(9).split("/");
        int per = Math.min(num(q, "per_page", 50), 50), page = Math.max(num(q, "page", 1), 1);
        String query = String.valueOf(q.get("query"));
        if (p.length == 3 && p[0].equals("artists") && p[2].equals("calendar.json")) {
            Artist a = null;
            for (Artist x : Data.ARTISTS) if (p[1].equals("mbid:" + x.mbid) || p[1].equals(String.valueOf(x.id))) a = x;
            if (a == null) return error("Artist not found");
            Artist artist = a;
            return events(e -> e.artists.contains(artist), page, per);
        }
        if (p.length == 3 && p[0].equals("venues") && p[2].equals("calendar.json")) {
            for (Venue v : Data.VENUES) if (p[1].equals(String.valueOf(v.id))) return events(e -> e.venue == v, page, per);
            return error("Venue not found");
        }
        // Only geo:lat,lng locations are taken, matched to the data set's nearest city within 100
        // km; other forms the real API knows, such as clientip or sk:<metro id>, fall through to
        // the not-found error.
        if (p.length == 1 && p[0].equals("events.json") && String.valueOf(q.get("location")).startsWith("geo:")) {
            String[] ll = q.get("location").substring(4).split(",");
            City c = nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
            return events(e -> e.venue.city == c, page, per);
        }
        if (p.length == 2 && p[0].equals("search") && p[1].equals("artists.json")) {
            List<Artist> l = new ArrayList<>();
            for (Artist a : Data.ARTISTS) if (all(MusicBrainzService.fold(query), MusicBrainzService.fold(a.name))) l.add(a);
            return page("artist", l, page, per, a -> o("id", a.id, "displayName", a.name, "identifier", List.of(o("mbid", a.mbid))));
        }
        if (p.length == 2 && p[0].equals("search") && p[1].equals("venues.json")) {
            List<Venue> l = new ArrayList<>();
            for (Venue v : Data.VENUES) if (all(MusicBrainzService.fold(query), MusicBrainzService.fold(v.name + " " + v.city.name))) l.add(v);
            return page("venue", l, page, per, Songkick::venue);
        }
        return error("Not found");
    }

    static Reply events(Predicate<Event> which, int page, int per) {
        List<Event> l = new ArrayList<>();
        for (Event e : Data.EVENTS) if (which.test(e) && !e.date.plusDays(e.days - 1).isBefore(Data.TODAY)) l.add(e);
        return page("event", l, page, per, Songkick::event);
    }
    static JsonObject event(Event e) {
        return o("uri", SITE + "/" + (e.name == null ? "concerts/" : "festivals/") + e.id + "-" + slug(e.displayName()), "start", o("date", e.date.toString()),
                "performance", a(e.artists, a -> o("displayName", a.name, "artist", o("identifier", List.of(o("mbid", a.mbid))))),
                "venue", o("id", e.venue.id, "displayName", e.venue.name, "uri", uri(e.venue)),
                "location", o("city", e.venue.city.name + ", " + e.venue.city.country, "lat", e.venue.lat, "lng", e.venue.lng));
    }
    static JsonObject venue(Venue v) {
        City c = v.city;
        return o("id", v.id, "displayName", v.name, "uri", uri(v), "website", "https://" + slug(v.name) + ".example", "lat", v.lat, "lng", v.lng,
                "street", v.street, "zip", v.zip, "city", o("id", c.metroId, "displayName", c.name, "country", o("displayName", c.country)),
                "metroArea", o("id", c.metroId, "displayName", c.name, "uri", SITE + "/metro-areas/" + c.metroId + "-" + slug(c.name)));
    }
    static String uri(Venue v) {
        return SITE + "/venues/" + v.id + "-" + slug(v.name);
    }
    /** The data set's city nearest the point, if within 100 km. */
    static City nearest(double lat, double lng) {
        City best = null;
        double bd = 100;
        for (City c : Data.CITIES) {
            double d = km(lat, lng, c.lat, c.lng);
            if (d < bd) { bd = d; best = c; }
        }
        return best;
    }
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dl = Math.toRadians(lat2 - lat1), dn = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dl / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dn / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }
    static <T> Reply page(String key, List<T> items, int page, int per, java.util.function.Function<T, JsonObject> json) {
        List<T> l = Data.page(items, (page - 1) * per, per);
        return Reply.json(o("resultsPage", o("status", "ok", "results", l.isEmpty() ? o() : o(key, a(l, json::apply)), "perPage", per, "page", page, "totalEntries", items.size())));
    }
    static Reply error(String message) {
        return new Reply(404, "application/json; charset=utf-8", o("resultsPage", o("status", "error", "error", o("message", message))).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
