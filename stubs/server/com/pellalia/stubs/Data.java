// The local replacement services' one shared data set (made-up artists, ids and facts): the same artists, releases,
// tracks, events and venues for every service. Dates of recent releases and events are relative to the start day.
package com.pellalia.stubs;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.function.*;

public class Data {
    public static final LocalDate TODAY = LocalDate.now();

    public static class Artist {
        public final String name, mbid, country, type, begin, area; public final String[] tags; public final int listeners, id;
        public final List<Release> releases = new ArrayList<>();
        /** Similar artists, best match first. */
        public final LinkedHashMap<Artist, Double> similar = new LinkedHashMap<>();
        public Artist(String name, String mbid, int listeners, String country, String type, String begin, String area, String... tags) {
            this.name = name; this.mbid = mbid; this.listeners = listeners; this.country = country; this.type = type; this.begin = begin; this.area = area; this.tags = tags; id = 101 + ARTISTS.size();
        }
        public boolean tagged(String tag) { for (String t : tags) if (norm(t).equals(norm(tag))) return true; return false; }
        public List<Track> tracks() { List<Track> l = new ArrayList<>(); for (Release r : releases) l.addAll(r.tracks); l.sort(Comparator.comparingInt((Track t) -> -t.plays)); return l; }
    }
    /** A release group with its one release. type: Album, Single or EP; secondary: e.g. Live, or null. */
    public static class Release {
        public final Artist artist; public final String title, mbid, groupMbid, date, type, secondary;
        public final List<Track> tracks = new ArrayList<>();
        public Release(Artist artist, String title, String mbid, String groupMbid, String date, String type, String secondary) { this.artist = artist; this.title = title; this.mbid = mbid; this.groupMbid = groupMbid; this.date = date; this.type = type; this.secondary = secondary; artist.releases.add(this); }
        public LocalDate day() { return LocalDate.parse(date); }
    }
    public static class Track {
        public final Release release; public final String title, mbid; public final int number, seconds, id, plays;
        public Track(Release release, int number, String title, String mbid, int seconds, int id, int plays) { this.release = release; this.number = number; this.title = title; this.mbid = mbid; this.seconds = seconds; this.id = id; this.plays = plays; release.tracks.add(this); }
        public Artist artist() { return release.artist; }
        /** The artist's tags plus the release's year and decade. */
        public boolean tagged(String tag) { String y = release.date.substring(0, 4); return artist().tagged(tag) || y.equals(tag) || (y.substring(0, 3) + "0s").equals(tag); }
    }
    public static class City {
        public final String name, region, country, countryCode; public final double lat, lng; public final int metroId;
        City(String name, String region, String country, String countryCode, double lat, double lng) { this.name = name; this.region = region; this.country = country; this.countryCode = countryCode; this.lat = lat; this.lng = lng; metroId = 24400 + CITIES.size(); }
    }
    public static class Venue {
        public final int id, capacity; public final String name, street, zip; public final City city; public final double lat, lng;
        Venue(String name, City city, String street, String zip, double lat, double lng, int capacity) { this.name = name; this.city = city; this.street = street; this.zip = zip; this.lat = lat; this.lng = lng; this.capacity = capacity; id = 17000 + VENUES.size(); }
    }
    /** A concert (artists: headliner first) or a festival (name set, runs `days` days). time: "HH:mm:ss" or null. */
    public static class Event {
        public final int id, days; public final String name, time; public final Venue venue; public final LocalDate date; public final List<Artist> artists;
        Event(String name, Venue venue, LocalDate date, String time, int days, List<Artist> artists) { this.name = name; this.venue = venue; this.date = date; this.time = time; this.days = days; this.artists = artists; id = 40000001 + EVENTS.size(); }
        public String type() { return name == null ? "Concert" : "Festival"; }
        public String displayName() { return name != null ? name : artists.get(0).name + (artists.size() > 1 ? " with " + artists.get(1).name : "") + " at " + venue.name; }
    }
    /** One blog post of a track on Hype Machine. */
    public static class Hype {
        public final Track track; public final String site; public final LocalDate posted; public final int loved, posts;
        Hype(Track track, String site, LocalDate posted, int loved, int posts) { this.track = track; this.site = site; this.posted = posted; this.loved = loved; this.posts = posts; }
    }
    /** One row of a chart: item is a Track, a Release or an Artist; lastWeek 0 = new this week. */
    public static class Entry {
        public final Object item; public final int rank, lastWeek, peak, weeks;
        Entry(Object item, int rank, int lastWeek, int peak, int weeks) { this.item = item; this.rank = rank; this.lastWeek = lastWeek; this.peak = peak; this.weeks = weeks; }
    }

    public static final List<Artist> ARTISTS = new ArrayList<>();
    public static final List<Track> TRACKS = new ArrayList<>();
    public static final List<City> CITIES = new ArrayList<>();
    public static final List<Venue> VENUES = new ArrayList<>();
    public static final List<Event> EVENTS = new ArrayList<>();
    public static final List<Hype> HYPE = new ArrayList<>();

    public static Artist artist(String nameOrMbid) {
        for (Artist a : ARTISTS) if (a.name.equalsIgnoreCase(nameOrMbid) || a.mbid.equals(nameOrMbid)) return a;
        return null;
    }
    public static Release release(String mbidOrGroupMbid) {
        for (Artist a : ARTISTS) for (Release r : a.releases) if (r.mbid.equals(mbidOrGroupMbid) || r.groupMbid.equals(mbidOrGroupMbid)) return r;
        return null;
    }
    public static Track track(String artist, String title) {
        for (Track t : TRACKS) if (t.title.equalsIgnoreCase(title) && (artist == null || t.artist().name.equalsIgnoreCase(artist))) return t;
        return null;
    }
    /** Lower case, letters and digits only: "Hip Hop" and "hiphop", "R&B" and "rb" match. */
    public static String norm(String s) { return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", ""); }
    public static String uuid(String seed) { return UUID.nameUUIDFromBytes(seed.getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString(); }
    /** Items, or the part of them from offset, at most limit. */
    public static <T> List<T> page(List<T> items, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, items.size()));
        return items.subList(from, Math.max(from, Math.min(items.size(), from + Math.max(0, limit))));
    }

    /**
     * The chart of the week ending on `week`: tracks (those `filter` keeps, released by then and, when maxAgeWeeks > 0,
     * no older) score their plays, fading with age (not at all when maxAgeWeeks is 0) and moving a little week to week;
     * `key` groups them (a track, its release, its artist), best `size` ranked, with last week's rank, peak and weeks
     * on the chart over the year before.
     */
    public static List<Entry> chart(LocalDate week, Function<Track, Object> key, Predicate<Track> filter, int maxAgeWeeks, int size) {
        List<Map<Object, Integer>> history = new ArrayList<>();
        for (int w = 52; w >= 0; w--) history.add(ranks(week.minusWeeks(w), key, filter, maxAgeWeeks, size));
        Map<Object, Integer> now = history.get(52);
        List<Entry> out = new ArrayList<>();
        for (Map.Entry<Object, Integer> e : now.entrySet()) {
            int peak = e.getValue(), weeks = 0;
            // Weeks and peak count only the 53 weekly rankings built above, while Billboard's
            // weeks on chart and peak cover an item's whole chart run.
            for (Map<Object, Integer> h : history) if (h.containsKey(e.getKey())) { weeks++; peak = Math.min(peak, h.get(e.getKey())); }
            out.add(new Entry(e.getKey(), e.getValue(), history.get(51).getOrDefault(e.getKey(), 0), peak, weeks));
        }
        return out;
    }
    private static Map<Object, Integer> ranks(LocalDate week, Function<Track, Object> key, Predicate<Track> filter, int maxAgeWeeks, int size) {
        long epochWeek = week.toEpochDay() / 7;
        Map<Object, Double> score = new HashMap<>();
        for (Track t : TRACKS) {
            long age = ChronoUnit.WEEKS.between(t.release.day(), week);
            if (!filter.test(t) || age < 0 || (maxAgeWeeks > 0 && age >= maxAgeWeeks)) continue;
            // A score here comes from one play count per track, faded by age and nudged by a fixed
            // per-week factor, whereas Billboard's charts combine sales, streaming and radio
            // airplay.
            double s = maxAgeWeeks == 0 ? t.plays : t.plays / (1 + age / 6.0) * (1 + ((t.id * 31 + epochWeek * 17) % 11) / 40.0);
            score.merge(key.apply(t), s, Double::sum);
        }
        List<Object> keys = new ArrayList<>(score.keySet());
        keys.sort(Comparator.comparingDouble((Object k) -> -score.get(k)));
        Map<Object, Integer> r = new LinkedHashMap<>();
        for (Object k : page(keys, 0, size)) r.put(k, r.size() + 1);
        return r;
    }

    static {
        String[][] artists = {
            // name, mbid, listeners, country, type, begin, area, tags
            {"The Lanterns", "5b1c7a0e-3f2d-4c8a-9e61-2a7d4f0b8c13", "1843210", "GB", "Group", "2004", "London", "rock,indie,alternative,british,melancholy"},
            {"Mara Quell", "a7e3c912-64b0-4f1e-8d2a-93c5b7e10f48", "962375", "GB", "Person", "1988", "Manchester", "electronic,synthpop,downtempo,trip hop,female vocalists,mellow,british"},
            {"Northbound Echo", "0c9d4e71-2b8a-4a53-b6f0-71e8d2c4a965", "1275004", "US", "Group", "2001", "Seattle", "rock,alternative,grunge,punk,american,angry"},
            {"Velvet Harbor", "e41f8b27-9c3d-4e6a-a105-5d2b8f7c3e90", "738112", "US", "Group", "2010", "Los Angeles", "pop,indie,dream pop,female vocalists,american,romantic,love"},
            {"Juno Kestrel", "3f6a2d85-7e14-4b9c-9a3f-c8d1e5b24a76", "2104988", "US", "Person", "1993", "Austin", "pop,folk,singer-songwriter,female vocalists,american,happy,love,sad"},
            {"Iron Meridian", "9d2e5c13-a8f7-4d06-83b1-e6f4a92c7d51", "541870", "DE", "Group", "1998", "Berlin", "heavy metal,thrash metal,metal,rock,german,energetic,angry"},
            {"Sol Ramos", "6b8f1a4c-d235-4e97-b0c8-2f9e7a6d1b34", "1380652", "MX", "Person", "1990", "Mexico City", "latin,salsa,pop,reggae,female vocalists,mexican,upbeat,sexy"},
            {"DJ Petrichor", "c25d9e8a-41b6-4f3c-9e27-8a1d6c5f0e92", "887421", "FR", "Person", "1985", "Paris", "electronic,house,techno,trance,french,energetic,hyper"},
            {"Åsa & the Tides", "81f4b6d2-5c9e-4a18-a7d3-0e2c9b8f6a15", "312906", "SE", "Group", "2012", "Gothenburg", "folk,bluegrass,country,swedish,peaceful,relaxed"},
            {"Kilo Verse", "f0a3e7b9-2d6c-48e1-95f4-b7c1d3a8e260", "1655340", "US", "Person", "1995", "New York", "rap,hip hop,r&b,soul,american,arrogant,high"},
        };
        for (String[] a : artists) ARTISTS.add(new Artist(a[0], a[1], Integer.parseInt(a[2]), a[3], a[4], a[5], a[6], a[7].split(",")));
        double[][] similar = { // artist, artist, match
            {0, 2, .92}, {0, 3, .71}, {0, 1, .44}, {2, 5, .58}, {2, 3, .49}, {3, 4, .83}, {3, 1, .66}, {1, 7, .88}, {4, 8, .77},
            {4, 6, .41}, {6, 9, .52}, {9, 7, .38}, {9, 4, .35}, {5, 0, .21}, {8, 0, .33}, {7, 6, .29}, {8, 3, .26}};
        for (double[] s : similar) { ARTISTS.get((int) s[0]).similar.put(ARTISTS.get((int) s[1]), s[2]); ARTISTS.get((int) s[1]).similar.put(ARTISTS.get((int) s[0]), s[2]); }
        for (Artist a : ARTISTS) { List<Map.Entry<Artist, Double>> l = new ArrayList<>(a.similar.entrySet()); l.sort(Map.Entry.comparingByValue(Comparator.reverseOrder())); a.similar.clear(); for (Map.Entry<Artist, Double> e : l) a.similar.put(e.getKey(), e.getValue()); }
        String[][] releases = { // artist, type[+secondary], title, date (or days before today), tracks "title m:ss|..."
            {"0", "Album", "Harbour Lights", "2009-04-20", "Paper Moons 3:52|Holloway Road 4:17|Saltwater 3:31|The Long Goodbye 5:08|Lamplighter 4:02"},
            {"0", "Album", "Colder Rivers", "2014-09-29", "Colder Rivers 4:11|Wires 3:27|Brighter Than Before 3:58|Ghost Signs 4:44"},
            {"0", "Single", "Kingfisher", "-45", "Kingfisher 3:36|Kingfisher (Acoustic) 3:49"},
            {"0", "Album+Live", "Live at the Foundry", "2016-11-04", "Paper Moons (Live) 4:05|Wires (Live) 3:40|Lamplighter (Live) 4:31"},
            {"1", "Album", "Glass Weather", "2012-02-13", "Glass Weather 4:25|Slow Static 5:12|Northern Lights 3:58|Afterimage 4:40"},
            {"1", "EP", "Satellites", "2018-06-01", "Satellites 3:47|Dial Tone 4:09|Low Orbit 5:30"},
            {"1", "Album", "Soft Machines", "-120", "Soft Machines 4:02|Undertow 3:44|Signal Fire 4:18|Halflight 5:01|Rain on Copper 3:55"},
            {"2", "Album", "Dead Reckoning", "2003-05-12", "Dead Reckoning 3:21|Fault Lines 2:58|Concrete Sky 3:45|Static Bloom 4:12"},
            {"2", "Album", "Open Water", "2011-08-22", "Open Water 3:39|Rust Belt 3:06|Signal Lost 4:27|Home Before Dark 3:50"},
            {"2", "Single", "Tidal", "-200", "Tidal 3:28"},
            {"3", "Album", "Blue Hour", "2013-03-18", "Blue Hour 3:55|Marigold 3:33|Seafoam 4:20|Drive-In 3:41"},
            {"3", "Album", "Neon Tide", "-75", "Neon Tide 3:47|Heartline 3:29|Pacific 4:05|Slow Dance 4:33"},
            {"4", "Album", "Paper Planes", "2015-10-09", "Paper Planes 3:12|Sweet Tea 3:38|Porch Light 3:25|Goodbye, Texas 4:01|Little Wars 3:19"},
            {"4", "Album", "Wildflower Year", "2019-05-03", "Wildflower 3:24|Summer Rain 3:51|Honey 3:06|Letters 4:12"},
            {"4", "Single", "Golden", "-20", "Golden 3:15|Golden (Remix) 3:48"},
            {"5", "Album", "Forged in Ash", "2005-02-28", "Forged in Ash 5:44|Iron Rain 4:38|Meridian 6:12|The Anvil 4:55"},
            {"5", "Album", "Steel Horizon", "2017-10-13", "Steel Horizon 5:02|Blackout 4:21|War Machine 4:47|Ember 6:30"},
            {"5", "Single", "Hammerfall", "-300", "Hammerfall 4:33"},
            {"6", "Album", "Corazón de Fuego", "2014-05-06", "Corazón de Fuego 3:35|Bailando Sola 3:21|Luna Llena 3:58|Mi Ciudad 3:44"},
            {"6", "Album", "Calor", "-160", "Calor 3:18|Verano Eterno 3:29|Ritmo 3:05|Dime Que Sí 3:47"},
            {"6", "Single", "Fiesta", "-10", "Fiesta 3:02"},
            {"7", "Album", "Wet Pavement", "2010-09-10", "Wet Pavement 6:14|After Rain 5:48|Ozone 7:02|Storm Drain 6:31"},
            {"7", "EP", "Night Bus", "2016-03-25", "Night Bus 5:55|Last Train 6:20"},
            {"7", "Album", "Humidity", "-60", "Humidity 5:41|Dew Point 6:08|Cloudburst 5:27|Evaporate 6:45"},
            {"8", "Album", "Skerries", "2015-04-17", "Skerries 3:41|Fisherman's Waltz 3:12|Driftwood 4:06|Low Tide 3:55"},
            {"8", "Album", "Northern Shore", "-240", "Northern Shore 3:48|Lantern Song 3:33|Cold Harbour 4:14"},
            {"9", "Album", "Concrete Poetry", "2016-07-15", "Concrete Poetry 3:22|Uptown 3:41|No Sleep 2:58|Gold Chains 3:37|Brooklyn Nights 4:05"},
            {"9", "Album", "Verse Two", "2020-11-20", "Verse Two 3:09|Skyline 3:44|Real Ones 3:15|Late Calls 3:52"},
            {"9", "Single", "Overtime", "-30", "Overtime 2:57|Overtime (feat. Sol Ramos) 3:21"},
            {"7", "EP", "Reworks", "-12", "Kingfisher (Petrichor Remix) 5:12|Signal Fire (Petrichor Remix) 6:01|Fiesta (Petrichor Remix) 5:33"},
        };
        for (String[] r : releases) {
            Artist a = ARTISTS.get(Integer.parseInt(r[0]));
            String date = r[3].startsWith("-") ? TODAY.minusDays(Long.parseLong(r[3].substring(1))).toString() : r[3];
            String[] type = r[1].split("\\+");
            Release rel = new Release(a, r[2], uuid("release:" + a.mbid + r[2]), uuid("release-group:" + a.mbid + r[2]), date, type[0], type.length > 1 ? type[1] : null);
            String[] tracks = r[4].split("\\|");
            for (int i = 0; i < tracks.length; i++) {
                int sp = tracks[i].lastIndexOf(' '), id = 1001 + TRACKS.size();
                String[] ms = tracks[i].substring(sp + 1).split(":");
                int plays = (int) (a.listeners * (rel.type.equals("Album") ? 2.5 : 4.0) / (i + 2) * (1 + (id * 37 % 17) / 20.0));
                TRACKS.add(new Track(rel, i + 1, tracks[i].substring(0, sp), uuid("recording:" + rel.mbid + (i + 1)), Integer.parseInt(ms[0]) * 60 + Integer.parseInt(ms[1]), id, plays));
            }
        }
        String[][] cities = { // name, region, country, code, lat, lng
            {"London", "England", "UK", "GB", "51.5074", "-0.1278"}, {"Manchester", "England", "UK", "GB", "53.4808", "-2.2426"},
            {"New York", "NY", "US", "US", "40.7128", "-74.0060"}, {"San Francisco", "CA", "US", "US", "37.7749", "-122.4194"},
            {"Los Angeles", "CA", "US", "US", "34.0522", "-118.2437"}, {"Austin", "TX", "US", "US", "30.2672", "-97.7431"},
            {"Berlin", "Berlin", "Germany", "DE", "52.5200", "13.4050"}, {"Paris", "Île-de-France", "France", "FR", "48.8566", "2.3522"},
            {"Mexico City", "CDMX", "Mexico", "MX", "19.4326", "-99.1332"}};
        for (String[] c : cities) CITIES.add(new City(c[0], c[1], c[2], c[3], Double.parseDouble(c[4]), Double.parseDouble(c[5])));
        String[][] venues = { // name, city, street, zip, lat, lng, capacity
            {"The Foundry Hall", "0", "12 Wharf Road", "N1 7GR", "51.5316", "-0.0936", "2300"}, {"Riverside Ballroom", "0", "3 Crisp Road", "W6 9RL", "51.4866", "-0.2245", "1900"},
            {"Albert Works", "1", "48 Whitworth Street", "M1 5WW", "53.4794", "-2.2453", "1400"}, {"The Lantern Room", "2", "210 Bowery", "10012", "40.7223", "-73.9875", "750"},
            {"Pier 9 Pavilion", "2", "9 South Street", "10004", "40.7033", "-74.0170", "5000"}, {"Mission Theatre", "3", "2550 Mission Street", "94110", "37.7599", "-122.4148", "1700"},
            {"Echo Park Hall", "4", "1822 Sunset Boulevard", "90026", "34.0781", "-118.2606", "1200"}, {"Congress Stage", "5", "310 Congress Avenue", "78701", "30.2650", "-97.7450", "2700"},
            {"Halle am Kanal", "6", "Schlesische Straße 38", "10997", "52.4986", "13.4446", "1600"}, {"Salle Lumière", "7", "24 Boulevard de Strasbourg", "75010", "48.8708", "2.3605", "1100"},
            {"Foro Jacaranda", "8", "Avenida Álvaro Obregón 120", "06700", "19.4204", "-99.1636", "3200"}};
        for (String[] v : venues) VENUES.add(new Venue(v[0], CITIES.get(Integer.parseInt(v[1])), v[2], v[3], Double.parseDouble(v[4]), Double.parseDouble(v[5]), Integer.parseInt(v[6])));
        String[][] events = { // artists (headliner first), venue, days from today, time, festival name, festival days
            {"0", "0", "-30", "20:00:00"}, {"0", "1", "-1", "19:30:00"}, {"0", "2", "3", "20:00:00"}, {"0", "3", "12", "21:00:00"}, {"0", "9", "40", "20:30:00"},
            {"1", "2", "-8", "20:00:00"}, {"1", "8", "1", "22:00:00"}, {"1,7", "0", "20", "20:00:00"},
            {"2", "5", "-15", "20:00:00"}, {"2", "6", "6", "20:30:00"}, {"2,0", "3", "9", "20:00:00"},
            {"3", "6", "-3", "20:00:00"}, {"3", "5", "2", "20:00:00"}, {"3,4", "1", "28", "19:30:00"},
            {"4", "7", "0", "20:00:00"}, {"4", "3", "14", "20:00:00"}, {"4", "1", "33", "20:00:00"},
            {"5", "8", "-20", "19:00:00"}, {"5", "9", "5", "20:00:00"}, {"5", "0", "45", "19:00:00"},
            {"6", "10", "-2", "21:00:00"}, {"6", "6", "8", "20:00:00"}, {"6,9", "10", "18", "21:00:00"},
            {"7", "9", "-5", "23:00:00"}, {"7", "8", "4", "23:30:00"}, {"7", "0", "11", "22:00:00"},
            {"8", "2", "-10", "19:30:00"}, {"8", "9", "7", "20:00:00"}, {"8", "7", "21", "19:00:00"},
            {"9", "3", "-1", "21:00:00"}, {"9", "4", "10", "20:00:00"}, {"9", "6", "16", "20:30:00"},
            {"4,6,9,3", "4", "25", null, "Harbor Lights Festival", "2"}, {"5,2,0", "8", "-40", null, "Kanal Open Air", "3"}};
        for (String[] e : events) {
            List<Artist> l = new ArrayList<>();
            for (String i : e[0].split(",")) l.add(ARTISTS.get(Integer.parseInt(i)));
            EVENTS.add(new Event(e.length > 4 ? e[4] : null, VENUES.get(Integer.parseInt(e[1])), TODAY.plusDays(Long.parseLong(e[2])), e[3], e.length > 4 ? Integer.parseInt(e[5]) : 1, l));
        }
        EVENTS.sort(Comparator.comparing((Event e) -> e.date));
        String[] sites = {"Static Bloom", "Vinyl Attic", "Midnight Radio", "Sound Orchard", "The Listening Post", "Pocket Frequencies"};
        for (Track t : TRACKS) {
            LocalDate posted = TODAY.minusDays(t.id * 13 % 120);
            if (posted.isBefore(t.release.day())) posted = t.release.day();
            HYPE.add(new Hype(t, sites[t.id % sites.length], posted, t.plays / 400 + t.id % 37, 1 + t.id % 9));
        }
    }
}
