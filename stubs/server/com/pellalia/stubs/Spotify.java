// Local replacement for the Spotify Web API (api.spotify.com/v1, as the kaaes client stand-in calls it): the shared
// artists and tracks; user "spotify" owns a mix per tag, an "All Out" list per decade, a "This Is" list per artist and
// the app's chart playlist ids (tracks of the tags their names name); browse categories are "toplists", the tags and
// the decades; the signed-in listener follows the artists with over a million listeners and owns a best-of of each.
// Without a bearer token every call answers 401.
package com.pellalia.stubs;

import com.google.gson.JsonObject;
import com.pellalia.stubs.Data.*;

import java.util.*;

import static com.pellalia.stubs.Streaming.*;

public class Spotify implements Service {
    static final String API = "api.spotify.com", ME = "listener";
    static final String[] CHARTS = {"4hOKQuZbraPDIfaGbM3lKI", "Top Tracks", "2qTeRwnwFquJUKrAFWnolb", "Viral Hits", "5yolys8XG4q7YfjYGl5Lff", "Rap Caviar",
            "0lbtgFu3JNKX77J5YOpW7n", "Rock This", "0ijttIJY7IL2Ez3zoMPxwC", "Pop Rising", "4ecQaDJHF55Ls9m2lKIXbI", "Hot Country",
            "5FJXhjdILmRA2z5bvz4nzf", "Today's Top Hits"};

    static class Playlist {
        final String id, name, owner; final List<Track> tracks; final Set<String> categories = new HashSet<>();
        Playlist(String id, String name, String owner, List<Track> tracks, String... categories) {
            this.id = id; this.name = name; this.owner = owner; this.tracks = tracks; this.categories.addAll(Arrays.asList(categories));
        }
    }
    static final List<Playlist> PLAYLISTS = new ArrayList<>();
    static {
        for (int i = 0; i < CHARTS.length; i += 2) PLAYLISTS.add(new Playlist(CHARTS[i], CHARTS[i + 1], "spotify", themed(CHARTS[i + 1], 50), "toplists"));
        for (String tag : tags()) add(title(tag) + " Mix", "spotify", tagged(tag), Data.norm(tag));
        for (String d : decades()) add("All Out " + d, "spotify", tagged(d), d);
        for (Artist a : Data.ARTISTS) {
            Playlist p = add("This Is " + a.name, "spotify", a.tracks());
            for (String tag : a.tags) p.categories.add(Data.norm(tag));
        }
        for (Artist a : followed()) add("Best of " + a.name, ME, Data.page(a.tracks(), 0, 10));
    }
    static Playlist add(String name, String owner, List<Track> tracks, String... categories) {
        Playlist p = new Playlist(sid("sp:pl:" + owner + name, 22), name, owner, tracks, categories);
        PLAYLISTS.add(p);
        return p;
    }

    @Override
    public Reply handle(String method, String host, String path, Map<String, String> q, byte[] body) {
        if (!signedIn()) return error(401, "No token provided");
        String[] p = path.replaceFirst("^/v1", "").split("/");
        int offset = num(q, "offset", 0), limit = Math.min(num(q, "limit", 20), 50);
        List<Object> l = new ArrayList<>();
        String what = null;
        // Only a single search type is matched here. The real API takes a comma-separated list
        // such as track,artist; for that list this stub answers with an empty page under a key
        // made from the whole list.
        if (p.length == 2 && p[1].equals("search")) {
            String type = String.valueOf(q.get("type")), query = q.get("q");
            if (type.equals("track")) for (Track t : Data.TRACKS) if (all(query, fields(t))) l.add(t);
            if (type.equals("artist")) for (Artist a : Data.ARTISTS) if (all(query, a.name)) l.add(a);
            if (type.equals("playlist")) for (Playlist x : PLAYLISTS) if (!x.owner.equals(ME) && all(query, x.name + " " + artists(x))) l.add(x);
            what = type + "s";
        } else if (p.length == 4 && p[1].equals("users") && p[3].equals("playlists")) {
            for (Playlist x : PLAYLISTS) if (x.owner.equals(p[2])) l.add(x);
        } else if ((p.length == 5 && p[1].equals("users") || p.length == 3) && p[p.length - 2].equals("playlists")) {
            for (Playlist x : PLAYLISTS) if (x.id.equals(p[p.length - 1])) return Reply.json(full(x, offset, Math.min(num(q, "limit", 100), 100)));
            return error(404, "Not found.");
        } else if (p.length == 3 && p[1].equals("me") && p[2].equals("playlists")) {
            for (Playlist x : PLAYLISTS) if (x.owner.equals(ME)) l.add(x);
        } else if (p.length == 3 && p[1].equals("me") && p[2].equals("following")) {
            l.addAll(followed());
            what = "artists";
        } else if (p.length == 3 && p[1].equals("browse") && p[2].equals("categories")) {
            List<String> c = new ArrayList<>(List.of("toplists"));
            c.addAll(tags());
            c.addAll(decades());
            return Reply.json(o("categories", pager(c, offset, limit, x -> o("id", category(x), "name", x.equals("toplists") ? "Top Lists" : title(x),
                    "icons", a(List.of(x), y -> o("url", artUrl(API, "c", category(y))))))));
        } else if (p.length == 5 && p[1].equals("browse") && p[2].equals("categories") && p[4].equals("playlists")) {
            for (Playlist x : PLAYLISTS) if (x.categories.contains(p[3])) l.add(x);
            what = "playlists";
        } else if (p.length == 3 && p[1].equals("recommendations") && p[2].equals("available-genre-seeds")) {
            return Reply.json(o("genres", a(tags(), Spotify::seed)));
        } else if (p.length == 2 && p[1].equals("recommendations")) {
            // Only seed_genres is read here. The real API also seeds by seed_artists and
            // seed_tracks, and its reply carries a seeds array beside the tracks, which this stub
            // leaves out.
            Set<String> seeds = new HashSet<>(Arrays.asList(q.getOrDefault("seed_genres", "").split(",")));
            for (Track t : Data.TRACKS) for (String tag : t.artist().tags) if (seeds.contains(seed(tag))) { l.add(t); break; }
            l.sort(Comparator.comparingInt(t -> -((Track) t).plays));
            return Reply.json(o("tracks", a(Data.page(l, 0, Math.min(num(q, "limit", 20), 100)), Spotify::json)));
        } else if (p.length == 4 && p[1].equals("artists") && p[3].equals("top-tracks")) {
            for (Artist a : Data.ARTISTS) if (id(a).equals(p[2])) return Reply.json(o("tracks", a(Data.page(a.tracks(), 0, 10), Spotify::json)));
            return error(404, "non existing id");
        } else return error(404, "Service not found");
        l.sort(Comparator.comparingInt(x -> x instanceof Track ? -((Track) x).plays : 0));
        JsonObject page = pager(l, offset, limit, Spotify::json);
        return Reply.json(what == null ? page : o(what, page));
    }

    static Reply error(int status, String message) {
        return new Reply(status, "application/json; charset=utf-8", o("error", o("status", status, "message", message)).toString().getBytes());
    }
    /**
     * Real paging objects also carry href, next and previous. This stub leaves them out, so a
     * client here can only page by total, offset and limit.
     */
    static <T> JsonObject pager(List<T> l, int offset, int limit, java.util.function.Function<T, ?> f) {
        return o("items", a(Data.page(l, offset, limit), f), "total", l.size(), "offset", offset, "limit", limit);
    }
    static String seed(String tag) { return slug(tag.replace("&", " n ")); }
    static String category(String tagOrDecade) { return Data.norm(tagOrDecade); }
    static String id(Object x) {
        return x instanceof Artist ? sid("sp:ar:" + ((Artist) x).mbid, 22) : sid("sp:tr:" + ((Track) x).mbid, 22);
    }
    static String artists(Playlist x) {
        LinkedHashSet<String> s = new LinkedHashSet<>();
        for (Track t : x.tracks) s.add(t.artist().name);
        return String.join(" ", s);
    }
    static JsonObject json(Object x) {
        if (x instanceof Playlist) return playlist((Playlist) x);
        if (x instanceof Artist) {
            Artist a = (Artist) x;
            return o("id", id(a), "name", a.name, "images", a(List.of(a), y -> o("url", artUrl(API, "a", a.mbid))));
        }
        Track t = (Track) x;
        return o("id", id(t), "name", t.title, "artists", a(List.of(t.artist()), y -> o("id", id(y), "name", y.name)),
                "album", o("name", t.release.title, "images", a(List.of(t.release), r -> o("url", artUrl(API, "r", r.mbid)))), "duration_ms", t.seconds * 1000);
    }
    static JsonObject playlist(Playlist x) {
        return o("id", x.id, "name", x.name, "owner", o("id", x.owner), "images", a(List.of(x), y -> o("url", artUrl(API, "r", y.id))));
    }
    static JsonObject full(Playlist x, int offset, int limit) {
        JsonObject j = playlist(x);
        j.add("tracks", pager(x.tracks, offset, limit, t -> o("track", json(t))));
        return j;
    }
}
