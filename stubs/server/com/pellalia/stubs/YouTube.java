// Local replacement for the YouTube Data API v3 (www.googleapis.com/youtube/v3 and youtube.googleapis.com, the client
// library's root): one video per shared track on its artist's channel; playlists on the music channel the app searches
// (top tracks per tag, a spotlight per artist), the app's "cool" playlist ids (tracks of the tags their titles name)
// and the signed-in listener's own channel (a best-of per followed artist). search, videos, playlists,
// playlistItems, channels; paged by maxResults and pageToken.
package com.pellalia.stubs;

import com.google.gson.JsonObject;
import com.pellalia.stubs.Data.*;

import java.util.*;

import static com.pellalia.stubs.Streaming.*;

public class YouTube implements Service {
    static final String ART = "www.googleapis.com", MUSIC = "UC-9-kyTW8ZkZNDHQJ6FgpwQ", MINE = "UC" + sid("yt:listener", 22);
    static final String[] COOL = {"PL4fGSI1pDJn69On1f-8NAvX_CYlx7QyZc", "Top 100 Music Videos United States", "PL4fGSI1pDJn5kI81J1fYWK5eZRl1zJ5kM",
            "Top 100 Music Videos Global", "RDCLAK5uy_kmPRjHDECIcuVwnKsx2Ng7fyNgFKWNJFs", "Pop Hotlist", "RDCLAK5uy_lBGRuQnsG37Akr1CY4SxL0VWFbPrbO4gs",
            "Hip Hop and R&B Hotlist", "RDCLAK5uy_k5vcGRXixxemtzK1eKDS7BeHys7mvYOdk", "Rock Hotlist", "RDCLAK5uy_m0Nsi5Jnn_g6qbvc7fywPRhEv1qN0PcMM",
            "Indie Hotlist", "RDCLAK5uy_lOAAW-PX5XUed76iQefCxkOXd6m6ZvyiM", "Latin Hotlist", "RDCLAK5uy_n64_P7t3MmbTu7jziSk48DL-oRWO98CPE",
            "Electronic Hotlist", "RDCLAK5uy_lJ8xZWiZj2GCw7MArjakb6b0zfvqwldps", "Country Hotlist"};

    static class Playlist {
        final String id, title, channel; final List<Track> tracks;
        Playlist(String id, String title, String channel, List<Track> tracks) { this.id = id; this.title = title; this.channel = channel; this.tracks = tracks; }
    }
    static final List<Playlist> PLAYLISTS = new ArrayList<>();
    static {
        for (String tag : tags()) add("Top Tracks - " + title(tag), MUSIC, tagged(tag));
        for (Artist a : Data.ARTISTS) add("Spotlight On: " + a.name, MUSIC, a.tracks());
        for (int i = 0; i < COOL.length; i += 2) PLAYLISTS.add(new Playlist(COOL[i], COOL[i + 1], MUSIC, themed(COOL[i + 1], 100)));
        for (Artist a : followed()) add("Best of " + a.name, MINE, Data.page(a.tracks(), 0, 10));
    }
    static void add(String title, String channel, List<Track> tracks) {
        PLAYLISTS.add(new Playlist("PL" + sid("yt:" + title, 32), title, channel, tracks));
    }

    @Override
    public Reply handle(String method, String host, String path, Map<String, String> q, byte[] body) {
        String res = path.replaceFirst(".*/", ""), token = q.getOrDefault("pageToken", "P0");
        int max = Math.min(num(q, "maxResults", 5), 50), from = token.matches("P\\d+") ? Integer.parseInt(token.substring(1)) : 0;
        // A request without part is served here with snippets left out, while the real API rejects
        // it because part is a required parameter.
        boolean snippet = String.valueOf(q.get("part")).contains("snippet");
        Set<String> ids = new HashSet<>(Arrays.asList(q.getOrDefault("id", "").split(",")));
        List<JsonObject> items = new ArrayList<>();
        if ("true".equals(q.get("mine")) && !signedIn()) return error(401, "required", "Login Required.");
        switch (res) {
            case "search": {
                String query = q.get("q"), ch = q.get("channelId"), type = q.get("type");
                int need = (words(query).size() + 1) / 2;
                List<Object[]> found = new ArrayList<>();
                if (type == null || type.equals("video"))
                    for (Track t : Data.TRACKS) if (ch == null || ch.equals(channel(t.artist()))) found.add(new Object[]{hits(query, fields(t)), t.plays, t});
                if (type == null || type.equals("playlist"))
                    for (Playlist p : PLAYLISTS) if (ch == null ? p.channel.equals(MUSIC) : ch.equals(p.channel)) found.add(new Object[]{hits(query, p.title), 0, p});
                found.removeIf(f -> (int) f[0] < need);
                found.sort(Comparator.comparingInt((Object[] f) -> -(int) f[0]).thenComparingInt(f -> -(int) f[1]));
                for (Object[] f : found) {
                    boolean video = f[2] instanceof Track;
                    JsonObject id = video ? o("kind", "youtube#video", "videoId", vid((Track) f[2])) : o("kind", "youtube#playlist", "playlistId", ((Playlist) f[2]).id);
                    items.add(o("kind", "youtube#searchResult", "id", id, "snippet", snippet ? video ? snippet((Track) f[2]) : snippet((Playlist) f[2]) : null));
                }
                break;
            }
            case "videos":
                for (Track t : Data.TRACKS) if (ids.contains(vid(t))) items.add(o("kind", "youtube#video", "id", vid(t), "snippet", snippet ? snippet(t) : null));
                break;
            case "playlists":
                // Every filter given is applied at once and any match is kept, whereas the real
                // API accepts exactly one of id, channelId or mine per request.
                for (Playlist p : PLAYLISTS)
                    if (ids.contains(p.id) || p.channel.equals(q.get("channelId")) || "true".equals(q.get("mine")) && p.channel.equals(MINE))
                        items.add(o("kind", "youtube#playlist", "id", p.id, "snippet", snippet ? snippet(p) : null));
                break;
            case "playlistItems": {
                Playlist p = null;
                for (Playlist x : PLAYLISTS) if (x.id.equals(q.get("playlistId"))) p = x;
                if (p == null) return error(404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.");
                for (Track t : p.tracks)
                    items.add(o("kind", "youtube#playlistItem", "id", sid(p.id + vid(t), 24), "snippet", !snippet ? null : o("playlistId", p.id,
                            "title", t.artist().name + " - " + t.title, "position", items.size(), "resourceId", o("kind", "youtube#video", "videoId", vid(t)),
                            "thumbnails", thumbs("t", vid(t)))));
                break;
            }
            case "channels":
                if ("true".equals(q.get("mine"))) items.add(o("kind", "youtube#channel", "id", MINE, "snippet", snippet ? o("title", "Local Listener") : null));
                for (Artist a : Data.ARTISTS)
                    if (ids.contains(channel(a))) items.add(o("kind", "youtube#channel", "id", channel(a), "snippet", snippet ? o("title", a.name) : null));
                break;
            default:
                return error(404, "notFound", "Not Found");
        }
        // Replies carry only items and nextPageToken, without the kind, etag and pageInfo totals
        // of real list responses; the token is P followed by the next offset, and a token of any
        // other form restarts at the first item.
        return Reply.json(o("nextPageToken", from + max < items.size() ? "P" + (from + max) : null, "items", a(Data.page(items, from, max), x -> x)));
    }

    static Reply error(int code, String reason, String message) {
        return new Reply(code, "application/json; charset=utf-8", o("error", o("code", code, "message", message,
                "errors", a(List.of(reason), r -> o("reason", r, "message", message)))).toString().getBytes());
    }
    static String vid(Track t) { return String.format("mv%09d", t.id); }
    static String channel(Artist a) { return "UC" + sid("yt:" + a.mbid, 22); }
    static JsonObject thumbs(String kind, String key) {
        String u = artUrl(ART, kind, key);
        return o("default", o("url", u, "width", 120, "height", 90), "medium", o("url", u, "width", 320, "height", 180), "high", o("url", u, "width", 480, "height", 360));
    }
    /**
     * Snippets here hold no publishedAt, which the real API includes.
     */
    static JsonObject snippet(Track t) {
        return o("title", t.artist().name + " - " + t.title, "description", t.title + " from " + t.release.title + " (" + t.release.date.substring(0, 4) + ")",
                "channelId", channel(t.artist()), "channelTitle", t.artist().name, "thumbnails", thumbs("t", vid(t)));
    }
    static JsonObject snippet(Playlist p) {
        return o("title", p.title, "description", p.tracks.size() + " videos", "channelId", p.channel, "thumbnails", thumbs("r", p.id));
    }
}
