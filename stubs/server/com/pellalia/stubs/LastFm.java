// Local replacement for the Last.fm API (ws.audioscrobbler.com/2.0, format=json): charts, tag and artist top
// tracks, similar artists and tracks, artist images (placeholders under /art/), from the shared data set;
// Last.fm's error 6 for an unknown artist or track.
package com.pellalia.stubs;

import com.google.gson.JsonObject;
import com.pellalia.stubs.Data.*;

import java.util.*;

import static com.pellalia.stubs.Streaming.*;

public class LastFm implements Service {
    @Override
    public Reply handle(String method, String host, String path, Map<String, String> q, byte[] body) throws Exception {
        if (path.startsWith("/art/")) return art(path);
        if (!path.startsWith("/2.0")) return null;
        // No api_key is checked, whereas Last.fm rejects a request without a valid one.
        String m = String.valueOf(q.get("method")).toLowerCase(Locale.ROOT);
        int limit = num(q, "limit", m.endsWith("getsimilar") ? 100 : 50), from = (Math.max(num(q, "page", 1), 1) - 1) * limit;
        List<Track> tracks = new ArrayList<>();
        switch (m) {
            case "chart.gettopartists": {
                List<Artist> l = new ArrayList<>(Data.ARTISTS);
                l.sort(Comparator.comparingInt((Artist a) -> -a.listeners));
                return Reply.json(o("artists", o("artist", a(Data.page(l, from, limit), a -> o("name", a.name)))));
            }
            case "chart.gettoptracks": tracks.addAll(Data.TRACKS); break;
            case "tag.gettoptracks": for (Track t : Data.TRACKS) if (q.get("tag") != null && t.tagged(q.get("tag"))) tracks.add(t); break;
            case "artist.gettoptracks": case "artist.getsimilar": case "artist.getinfo": {
                Artist a = artist(q);
                if (a == null) return error("The artist you supplied could not be found");
                // artist.getinfo answers only the image array here; Last.fm's reply also carries
                // the artist's name, mbid, url, stats, similar artists, tags and bio.
                if (m.equals("artist.getinfo")) return Reply.json(o("artist", o("image", a(List.of("small", "medium", "large", "extralarge"),
                        size -> o("#text", artUrl(host, "a", a.mbid), "size", size)))));
                if (m.equals("artist.gettoptracks")) return Reply.json(o("toptracks", o("track", a(Data.page(a.tracks(), from, limit), LastFm::track))));
                List<Map.Entry<Artist, Double>> l = new ArrayList<>(a.similar.entrySet());
                return Reply.json(o("similarartists", o("artist", a(Data.page(l, 0, limit), e -> o("name", e.getKey().name, "mbid", e.getKey().mbid, "match", String.valueOf(e.getValue()))))));
            }
            case "track.getsimilar": {
                Track t = q.get("mbid") != null ? byMbid(q.get("mbid")) : artist(q) == null ? null : track(artist(q), q.get("track"));
                if (t == null) return error("Track not found");
                Map<Track, Double> match = new HashMap<>();
                for (Track o : Data.TRACKS) {
                    Double am = o.artist() == t.artist() ? Double.valueOf(.5) : t.artist().similar.get(o.artist());
                    if (am != null && o != t && !o.title.equalsIgnoreCase(t.title)) match.put(o, am * o.plays / o.artist().tracks().get(0).plays);
                }
                List<Track> l = new ArrayList<>(match.keySet());
                l.sort(Comparator.comparingDouble((Track o) -> -match.get(o)));
                return Reply.json(o("similartracks", o("track", a(Data.page(l, 0, limit), LastFm::track))));
            }
            default: return new Reply(400, "application/json", o("error", 3, "message", "Invalid Method - No method with that name in this package").toString().getBytes());
        }
        tracks.sort(BY_PLAYS);
        // No "@attr" object with page, perPage, totalPages and total goes with the list, unlike
        // Last.fm's paged replies, so code that reads the page count finds nothing here.
        return Reply.json(o("tracks", o("track", a(Data.page(tracks, from, limit), LastFm::track))));
    }

    static JsonObject track(Track t) {
        return o("name", t.title, "duration", String.valueOf(t.seconds), "playcount", String.valueOf(t.plays), "listeners", String.valueOf(t.plays / 7),
                "mbid", t.mbid, "artist", o("name", t.artist().name, "mbid", t.artist().mbid));
    }

    /** By mbid, else by name as Last.fm corrects it: case, accents and "&"/"and" aside. */
    static Artist artist(Map<String, String> q) {
        if (q.get("mbid") != null) return Data.artist(q.get("mbid"));
        for (Artist a : Data.ARTISTS) if (q.get("artist") != null && key(a.name).equals(key(q.get("artist")))) return a;
        return null;
    }
    static Track track(Artist a, String title) {
        for (Track t : a.tracks()) if (title != null && key(t.title).equals(key(title))) return t;
        return null;
    }
    static Track byMbid(String mbid) {
        for (Track t : Data.TRACKS) if (t.mbid.equals(mbid)) return t;
        return null;
    }
    static String key(String s) {
        return Data.norm(java.text.Normalizer.normalize(s.replace("&", " and ").replace("+", " "), java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", ""));
    }
    static Reply error(String message) {
        return Reply.json(o("error", 6, "message", message, "links", new ArrayList<>()));
    }
}
