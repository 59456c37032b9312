// Local replacement for the MusicBrainz web service (/ws/2, fmt=json, on www.musicbrainz.org and the app's two
// mirrors): artist, release-group and recording search (a quoted phrase, '~', field:value, arid:<mbid>, AND),
// release groups browsed by artist (offset, limit), release-group and release lookups, from the shared data set.
package com.pellalia.stubs;

import com.google.gson.JsonObject;
import com.pellalia.stubs.Data.*;

import java.util.*;
import java.util.function.Function;

import static com.pellalia.stubs.Streaming.*;

public class MusicBrainzService implements Service {
    @Override
    public Reply handle(String method, String host, String path, Map<String, String> q, byte[] body) {
        String[] p = path.replaceAll("/+$", "").split("/");
        if (p.length < 4 || !p[1].equals("ws") || !p[2].equals("2")) return null;
        int offset = num(q, "offset", 0), limit = Math.min(num(q, "limit", 25), 100);
        if (p.length == 5) {
            if (!p[4].matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) return notFound(400, "Invalid mbid.");
            Release r = Data.release(p[4]);
            if (p[3].equals("release-group") && r != null && r.groupMbid.equals(p[4]))
                return Reply.json(String.valueOf(q.get("inc")).contains("releases") ? withReleases(r) : group(r));
            if (p[3].equals("release") && r != null && r.mbid.equals(p[4]))
                return Reply.json(o("id", r.mbid, "title", r.title, "media", a(List.of(r), x -> o("position", 1, "tracks",
                        a(x.tracks, t -> o("id", Data.uuid("track:" + t.mbid), "title", t.title, "length", t.seconds * 1000))))));
            return notFound(404, "Not Found");
        }
        String artistId = q.get("artist");
        if (p[3].equals("release-group") && artistId != null) {
            Artist a = Data.artist(artistId);
            if (a == null) return notFound(404, "Not Found");
            return Reply.json(o("release-group-count", a.releases.size(), "release-group-offset", offset, "release-groups", a(Data.page(a.releases, offset, limit), MusicBrainzService::group)));
        }
        String query = q.get("query");
        if (query == null) return notFound(400, "Missing query");
        String arid = null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("arid:\"?([0-9a-f-]{36})\"?").matcher(query);
        if (m.find()) { arid = m.group(1); query = query.replace(m.group(), ""); }
        // Lucene syntax is flattened: AND, OR, lowercase field names, quotes, '~' and parentheses
        // are dropped, so the words are matched against the name alone whatever field was named.
        String term = query.replaceAll("\\b(AND|OR)\\b", " ").replaceAll("\\b[a-z-]+:", " ").replaceAll("[\"~()]", " ").trim();
        switch (p[3]) {
            case "artist": return search("artists", Data.ARTISTS, a -> a.name, term, offset, limit, a -> o("id", a.mbid, "name", a.name));
            case "release-group": {
                List<Release> l = new ArrayList<>();
                for (Artist a : Data.ARTISTS) if (arid == null || a.mbid.equals(arid)) l.addAll(a.releases);
                return search("release-groups", l, r -> r.title, term, offset, limit, r -> {
                    JsonObject j = withReleases(r);
                    j.add("artist-credit", credit(r.artist));
                    return j;
                });
            }
            case "recording": return search("recordings", Data.TRACKS, t -> t.title, term, offset, limit, t -> o("id", t.mbid, "title", t.title, "artist-credit", credit(t.artist())));
        }
        return notFound(400, "Invalid resource");
    }

    static JsonObject group(Release r) {
        return o("id", r.groupMbid, "title", r.title, "primary-type", r.type, "secondary-types", r.secondary == null ? List.of() : List.of(r.secondary), "first-release-date", r.date);
    }
    static JsonObject withReleases(Release r) {
        JsonObject j = group(r);
        j.add("releases", a(List.of(r), x -> o("id", x.mbid, "title", x.title, "country", x.artist.country, "date", x.date)));
        return j;
    }
    static com.google.gson.JsonArray credit(Artist a) {
        return a(List.of(a), x -> o("artist", o("id", x.mbid, "name", x.name)));
    }

    /** Scored matches (100: the very name), best first, one page of them with their count and the score of each. */
    static <T> Reply search(String key, List<T> items, Function<T, String> name, String term, int offset, int limit, Function<T, JsonObject> json) {
        Map<T, Integer> score = new LinkedHashMap<>();
        for (T t : items) { int s = score(term, name.apply(t)); if (s > 0) score.put(t, s); }
        List<T> l = new ArrayList<>(score.keySet());
        l.sort(Comparator.comparingInt((T t) -> -score.get(t)));
        return Reply.json(o("count", l.size(), "offset", offset, key, a(Data.page(l, offset, limit), t -> {
            JsonObject j = json.apply(t);
            j.addProperty("score", score.get(t));
            return j;
        })));
    }
    /** 100 for the same name (case, accents, "&"/"and" aside); less as fewer of its words match the term's. */
    static int score(String term, String name) {
        List<String> tw = words(fold(term)), nw = words(fold(name));
        if (tw.isEmpty()) return 0;
        if (LastFm.key(term).equals(LastFm.key(name))) return 100;
        int hit = 0;
        for (String w : tw) for (String n : nw) if (n.startsWith(w) || (w.length() > 3 && close(n, w))) { hit++; break; }
        // Scores come from word matches, not Lucene relevance: term "blue" against "blue moon"
        // hits one of one word, giving 50 + 49*1/2 = 74; "blue sky" hits one of two, giving 40*1/2
        // = 20.
        return hit == tw.size() ? 50 + 49 * hit / Math.max(tw.size(), nw.size()) : 40 * hit / tw.size();
    }
    static String fold(String s) {
        return java.text.Normalizer.normalize(s.replace("&", " and "), java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^\\p{L}\\p{N}]+", " ");
    }
    /** At most one letter changed, added or dropped. */
    static boolean close(String a, String b) {
        if (Math.abs(a.length() - b.length()) > 1) return false;
        int i = 0, j = a.length(), k = b.length();
        while (i < Math.min(j, k) && a.charAt(i) == b.charAt(i)) i++;
        while (j > i && k > i && a.charAt(j - 1) == b.charAt(k - 1)) { j--; k--; }
        return j - i <= 1 && k - i <= 1;
    }
    static Reply notFound(int status, String message) {
        return new Reply(status, "application/json; charset=utf-8", o("error", message).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
