// Local replacement for the Mono cloud's RequestFactory service (com.pellalia.MonoService, the methods the app's
// MyRequestFactory.MonoRequest calls): aliases per account, keys, saved playlists, favourites and votes in memory.
// The keys' licence part always refuses: never free for life, the account created beyond the 21-day trial.
// Starts with one other account (alias "marafan") and its playlists, made from the shared data set.
package com.pellalia;

import com.google.gson.*;
import com.pellalia.shared.DbEnum;
import com.pellalia.stubs.Data;

import java.util.*;

public class MonoService {
    private static final Map<String, String> ALIASES = new HashMap<>();
    private static final Map<String, Date> CREATED = new HashMap<>();
    private static final LinkedHashMap<String, JsonObject> PLAYLISTS = new LinkedHashMap<>();
    private static final Map<String, Set<String>> FAVORITES = new HashMap<>();
    private static final Map<String, Integer> VOTES = new HashMap<>();
    private static int nextId = 5001;

    static {
        String fan = "mara.fan@mail.example";
        ALIASES.put(fan, "marafan");
        String[][] seed = {{"Rainy Day", "#mellow #electronic", "1", "mellow"}, {"Road Trip", "#rock #indie", "1", "rock"}, {"Late Night", "#house", "0", "house"}};
        for (String[] s : seed) {
            JsonArray tracks = new JsonArray();
            for (Data.Track t : Data.TRACKS) if (t.tagged(s[3]) && tracks.size() < 8) {
                JsonObject j = new JsonObject();
                j.addProperty("artist", t.artist().name); j.addProperty("artistid", t.artist().mbid); j.addProperty("title", t.title);
                j.addProperty("mbid", t.mbid); j.addProperty("length", String.valueOf(t.seconds * 1000)); j.addProperty("sourcepin", "0");
                tracks.add(j);
            }
            JsonObject p = new JsonObject();
            p.addProperty("user", fan); p.addProperty("name", s[0]); p.addProperty("tags", s[1]); p.addProperty("isPublic", s[2]);
            p.addProperty("creationDate", Data.TODAY.minusDays(3 + PLAYLISTS.size()) + " 20:15");
            p.add("tracks", tracks);
            savePlaylist(p.toString());
        }
    }

    public static synchronized String getUserAlias(String entityID) {
        return ALIASES.get(entityID);
    }

    /** Gives the account this alias unless another account has it. */
    public static synchronized Boolean setUserAlias(String entityID, String alias) {
        if (entityID == null || alias == null || alias.trim().isEmpty()) return false;
        for (Map.Entry<String, String> e : ALIASES.entrySet()) if (!e.getKey().equals(entityID) && e.getValue().equalsIgnoreCase(alias.trim())) return false;
        ALIASES.put(entityID, alias.trim());
        return true;
    }

    public static synchronized String getKeys(String account) {
        JsonObject k = new JsonObject();
        for (String service : new String[]{"audioscrobbler", "billing", "fanburst", "publicapi", "soundcloud", "spotifyID", "twitterkey", "twittersecret", "youtubeapi", "googlecx", "getty"})
            k.addProperty(service, "local-" + service.toLowerCase(Locale.ROOT) + "-key");
        k.addProperty("freeForLife", false);
        k.addProperty("userCreationDate", CREATED.computeIfAbsent(String.valueOf(account), a -> new Date(System.currentTimeMillis() - 60L * 24 * 3600 * 1000)).toString());
        return k.toString();
    }

    /** Stores the playlist the app builds (user, name, tags, isPublic, creationDate, tracks); the same user's same name replaces it.
     *  A track's Fanburst id is kept as text, "null" when it has none, as the app reads it back. */
    public static synchronized Boolean savePlaylist(String playlist) {
        JsonObject p = JsonParser.parseString(playlist).getAsJsonObject();
        if (p.has("tracks")) for (JsonElement t : p.getAsJsonArray("tracks")) t.getAsJsonObject().addProperty("fanburstID", String.valueOf(str(t.getAsJsonObject(), "fanburstID")));
        String user = str(p, "user"), name = str(p, "name");
        if (user == null || name == null || name.trim().isEmpty()) return false;
        String id = null;
        for (Map.Entry<String, JsonObject> e : PLAYLISTS.entrySet()) if (user.equals(str(e.getValue(), "user")) && name.equals(str(e.getValue(), "name"))) id = e.getKey();
        if (id == null) id = String.valueOf(nextId++);
        p.addProperty("id", id);
        PLAYLISTS.put(id, p);
        return true;
    }

    /** Mine (list false: the email's) or public ones, newest first, those whose Tags (every #tag given), Name or User hold the query; one page. */
    public static synchronized String fetchPlaylists(String email, String cursor, String query, Boolean list, int offset, int limit) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : PLAYLISTS.values()) {
            if (Boolean.TRUE.equals(list) ? !"1".equals(str(p, "isPublic")) : !String.valueOf(email).equals(str(p, "user"))) continue;
            boolean hit = q.isEmpty();
            if (!hit && "Tags".equals(cursor)) hit = tags(String.valueOf(str(p, "tags"))).containsAll(tags(q));
            else if (!hit && "User".equals(cursor)) hit = (str(p, "user") + " " + ALIASES.get(str(p, "user"))).toLowerCase(Locale.ROOT).contains(q);
            else if (!hit) hit = String.valueOf(str(p, "name")).toLowerCase(Locale.ROOT).contains(q);
            if (hit) found.add(p);
        }
        Collections.reverse(found);
        JsonArray page = new JsonArray();
        for (JsonObject p : Data.page(found, offset, limit)) {
            JsonObject j = new JsonObject();
            for (String f : new String[]{"id", "name", "user", "tags", "isPublic", "creationDate"}) j.add(f, p.get(f));
            j.addProperty("alias", ALIASES.get(str(p, "user")));
            page.add(j);
        }
        JsonObject r = new JsonObject();
        r.add("playlists", page);
        return r.toString();
    }

    public static synchronized String getPlaylist(String id) {
        JsonObject p = PLAYLISTS.get(id);
        if (p == null) throw new IllegalArgumentException("No playlist " + id);
        p = p.deepCopy();
        p.addProperty("alias", ALIASES.get(str(p, "user")));
        return p.toString();
    }

    /** Only the owner may delete. */
    public static synchronized Boolean deletePlaylist(String email, String token) {
        JsonObject p = PLAYLISTS.get(token);
        if (p == null || email == null || !email.equals(str(p, "user"))) return false;
        PLAYLISTS.remove(token);
        return true;
    }

    public static synchronized Boolean setFavorite(String entityId, String type, String mbid) {
        return FAVORITES.computeIfAbsent(String.valueOf(entityId), k -> new LinkedHashSet<>()).add(type + " " + mbid) || true;
    }

    /** One vote of an account per item and kind: a new one replaces it. */
    public static synchronized Boolean doVote(String id, String artist, DbEnum.MBIDType type, String url, int value, DbEnum.VoteType voteType) {
        if (id == null || url == null) return false;
        VOTES.put(id + " " + type + " " + url + " " + voteType, Integer.signum(value));
        return true;
    }

    // The app never calls these four; RequestFactory's validation wants every method of MonoRequest here.
    public static synchronized String getFavorite(String email, String deviceId) {
        return new Gson().toJson(FAVORITES.getOrDefault(String.valueOf(email), Set.of()));
    }

    /** Items of one vote kind with their summed votes, most first. */
    public static synchronized String getOrderedVotes(String type) {
        Map<String, Integer> sum = new HashMap<>();
        for (Map.Entry<String, Integer> e : VOTES.entrySet()) {
            String[] k = e.getKey().split(" ");
            if (k[3].equals(type)) sum.merge(k[2], e.getValue(), Integer::sum);
        }
        List<Map.Entry<String, Integer>> l = new ArrayList<>(sum.entrySet());
        l.sort(Map.Entry.comparingByValue(Comparator.reverseOrder()));
        JsonArray a = new JsonArray();
        for (Map.Entry<String, Integer> e : l) { JsonObject j = new JsonObject(); j.addProperty("url", e.getKey()); j.addProperty("votes", e.getValue()); a.add(j); }
        return a.toString();
    }

    public static String getMessage() {
        return null;
    }

    public static String getUserInfo() {
        return null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
    private static Set<String> tags(String s) {
        Set<String> t = new HashSet<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[\\s,#]+")) if (!w.isEmpty()) t.add(w);
        return t;
    }
}
