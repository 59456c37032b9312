/*
 * Builds fixed lookup tables that map display labels to query fragments, chart slugs, playlist IDs
 * or search keywords. Each static factory fills a local LinkedHashMap and returns it wrapped by
 * Collections.unmodifiableMap, so iteration follows the order of the put calls. The factories
 * share no state and can be called in any order; every call builds a fresh map. Many tables start
 * with a "back .." entry whose value is the four-character string "null". Labels are sometimes
 * reused across tables with different values, so a label only has meaning together with the table
 * it came from.
 */
package com.pellalia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Package-private holder with static factories only and no fields. Nothing is cached, so a caller
 * that wants to reuse a table must keep the returned map itself instead of calling the factory
 * again.
 */
class MonoCollections {
    /**
     * Returns 50 label-to-ID entries with no "back .." entry, unlike most other tables here. The
     * values are opaque identifiers stored exactly as written, so a label's value must be copied
     * verbatim when it is added or edited.
     */
    static Map<String, String> createCoolYouTubePlaylists() {
        // A LinkedHashMap keeps the order of the puts below; a plain HashMap would list the
        // entries in hash order instead.
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("Top 100 Music Videos United States", "PL4fGSI1pDJn69On1f-8NAvX_CYlx7QyZc");
        map.put("Trending 20 United States", "PLFgquLnL59anX9MlB94jIg69rR6FyzqQP");
        map.put("Top 100 Music Videos Global", "PL4fGSI1pDJn5kI81J1fYWK5eZRl1zJ5kM");
        map.put("Pop Hotlist", "RDCLAK5uy_kmPRjHDECIcuVwnKsx2Ng7fyNgFKWNJFs");
        map.put("Hip Hop and R&B Hotlist", "RDCLAK5uy_lBGRuQnsG37Akr1CY4SxL0VWFbPrbO4gs");
        map.put("R&B Hotlist", "RDCLAK5uy_mu-BhJj3yO1OXEMzahs_aJVtNWJwAwFEE");
        map.put("EDM Hotlist", "RDCLAK5uy_kLWIr9gv1XLlPbaDS965-Db4TrBoUTxQ8");
        map.put("Alternative Hotlist", "RDCLAK5uy_kuEc3lB_I49bqnoy24kbjutvsiOi9ZQe0");
        map.put("Rock Hotlist", "RDCLAK5uy_k5vcGRXixxemtzK1eKDS7BeHys7mvYOdk");
        map.put("Indie Hotlist", "RDCLAK5uy_m0Nsi5Jnn_g6qbvc7fywPRhEv1qN0PcMM");
        map.put("Rap Star Status", "RDCLAK5uy_kNzdtZz5yF-crDDcYxlIDOju50Tyqnrig");
        map.put("R&B Wave", "RDCLAK5uy_nGZRi-an-ruqiZlNJSGhCDHucdp2FBNfI");
        map.put("Pop Before It Breaks", "RDCLAK5uy_kkkZR6KAV5kBSqDCeaBb_pDDhA83VGFwg");
        map.put("Clout Rising", "RDCLAK5uy_k7O9KByATGA1TqFYhyOkylpJ6fM1avtww");
        map.put("Higher & Higher", "RDCLAK5uy_m13cyJPVudEekJI_G2V2qoC79Dv1jWqd8");
        map.put("Blogged 50", "RDCLAK5uy_lFJ89YweCFLE5XiRWX9CZ6UHulZ5uTAWw");
        map.put("New Wax", "RDCLAK5uy_krk_TMs-UqEYZJIMewh75V6COBT6Ym0MQ");
        map.put("R&B Party", "RDCLAK5uy_kwJTdGJj4KpaItCZogif_xkH69VyeERKw");
        map.put("'00s Club Bangers", "RDCLAK5uy_kN4eY_ibobGvCBwIJGEGpDjuwzYHIG_iE");
        map.put("Soul Glo", "RDCLAK5uy_kKLrzboSYiVKBfIYvX6zrvV658QdsWoLM");
        map.put("'90s Hip Hop Party", "RDCLAK5uy_l0pAECrSAnyfXn-bgZ6XveIzAjDixOiX0");
        map.put("Best Hip Hop", "PLuUrokoVSxlfUJuJB_D8j_wsFR4exaEmy");
        map.put("Best of Late 90s Hip Hop", "PLvuMfxvpAQrkzez9insKS8cGPU74sK1Ss");
        map.put("Best Hip Hop: 2000-2005", "PLhkkIOCi66id71mHERjiBihxHTgutQuxM");
        map.put("Old School Hip Hop", "PLdTuPwLzSCS5xNlwleM48YA8gJOBzrStV");
        map.put("Best Rap", "PLRZlMhcYkA2EQRcAq4nf7pFP3LcD5uX7h");
        map.put("Latin Hotlist", "RDCLAK5uy_lOAAW-PX5XUed76iQefCxkOXd6m6ZvyiM");
        map.put("Electronic Hotlist", "RDCLAK5uy_n64_P7t3MmbTu7jziSk48DL-oRWO98CPE");
        map.put("Spotify Global Top 50", "PLgzTt0k8mXzEk586ze4BjvDXR7c-TUSnx");
        map.put("Best 100 Hits", "PLLdPJGHquctEj29iLIzW7bgUNWzeVIjEV");
        map.put("ARIA Singles Chart", "PLyjeYZ2qUJzwFlKVvujB8N33rsJoRapq-");
        map.put("iTunes Top 100", "PLJhKEt4Hct7X5ox53HIqxCHRdhghj581o");
        map.put("This Week's Hits", "PLx0sYbCqOb8TBPRdmBHs5Iftvv9TPboYG");
        map.put("VEVO Hot This Week", "PL9NY5axt700H1sW_vK8E4KTETLHoD6_0K");
        map.put("Country Hotlist", "RDCLAK5uy_lJ8xZWiZj2GCw7MArjakb6b0zfvqwldps");
        map.put("Musica EDM", "PLw-VjHDlEOgvvecEeS-BC-qFhweKjZJ2I");
        map.put("Dance Hits", "PLB609C57B140530B3");
        map.put("90's Dance Hits", "PLBA45B830027E7ADE");
        map.put("Top House", "PLjzeyhEA84sS6ogo2mXWdcTrL2HRfJUv8");
        map.put("Trap Music", "PLRZlMhcYkA2EylXL73C2zeNNfNaSTHKxr");
        map.put("Drum and Bass Hits", "PLMmqTuUsDkRIZ1C1T2AsVz5XIxtVDfSOe");
        map.put("Top Electronica", "PL3oW2tjiIxvQ2SX7V9yb9LJwhWhAmbAff");
        map.put("Electro House 2018", "PLq5pFwo56edMzoS9mWqgpnb0vlHIR-3we");
        map.put("Jazz Hip Hop Vol 1", "PL0637037D23E92E91");
        map.put("Jazz Hip Hop Vol 2", "PLDED34EC4EBDBA129");
        map.put("Jazz Hip Hop Vol 3", "PLRnn8NDGOLB4x8n6Nm8tJuIRnZMdE5i75");
        map.put("Chill Jazz & Loft Hip Hop", "PLEuFqeCJflMa7IZqk77pHApspz-G4u7-G");
        map.put("Spotify Deep Focus", "PLWH3BR-vrNu1ERPMzWm3-Co-AJmfrz8n3");
        map.put("Chill Hip Hop Instrumentals", "PL909C9BB4A40200CF");
        map.put("Chill Music", "PL6H6TfFpYvpfD72vyGLDYmZ-Di3-WedM-");
        // The local map is never handed out, so the unmodifiable view is the only way to reach it,
        // and any put, remove or clear on the result throws UnsupportedOperationException.
        return Collections.unmodifiableMap(map);
    }

    /**
     * Returns 14 entries in two groups: the first three hold a real null, and the other eleven
     * hold the text "null". The value alone tells the two groups apart, while the labels carry no
     * query.
     */
    static Map<String, String> createTopMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        // For these three keys, get returns null, just as it does for a key that is absent, so
        // containsKey is the only way to tell a listed label from an unknown one.
        map.put("Top Tracks ..", null);
        map.put("Top Artists ..", null);
        map.put("Search ..", null);
        // This is a four-character string, not a null reference: value == null is true only for
        // the first three entries, and "null".equals(value) is true only for this entry and the
        // ten after it.
        map.put("Spotify: Top Lists ..", "null");
        map.put("Billboard Album Charts ..", "null");
        map.put("SoundCloud: By User", "null");
        map.put("Fanburst: By User", "null");
        map.put("Spotify: By Genre ..", "null");
        map.put("SoundCloud: By Genre ..", "null");
        map.put("Last.fm: By Genre ..", "null");
        map.put("Last.fm: By Mood ..", "null");
        map.put("Last.fm: By Nationality ..", "null");
        map.put("Last.fm: By Decade ..", "null");
        map.put("Last.fm: By Year ..", "null");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Returns six entries: "back .." at position 0, then one search entry per service. Each value
     * is a single keyword except the Last.fm one, which is a query fragment.
     */
    static Map<String, String> createSearchMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        // Because the map keeps insertion order, this entry is always the first item when the
        // table is iterated, and its value is the string "null", not a null reference.
        map.put("back ..", "null");
        // The fragment stops right after "tag=". The genre, mood, year, decade and country tables,
        // by contrast, each carry a tag after that point.
        map.put("Last.fm: Search", "tag.gettoptracks&tag=");
        map.put("Spotify: Search", "spotifysearch");
        map.put("SoundCloud: Search", "soundcloudsearch");
        map.put("Hype Machine: Search", "hypemachine-search");
        map.put("Fanburst: Search", "fanburst-search");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Returns two entries: the "back .." placeholder and one chart method name, so the only real
     * choice is at position 1.
     */
    static Map<String, String> createTopArtistsMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("back ..", "null");
        map.put("Last.fm: Top Artists", "chart.gettopartists");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Returns nine entries, with "back .." first. The values mix dotted method names, hyphenated
     * keywords and one chart slug, so no single format can be assumed when a value is read.
     */
    static Map<String, String> createTopTracksMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("back ..", "null");
        map.put("Last.fm: Top Tracks", "chart.gettoptracks");
        map.put("Spotify: Top Tracks", "spotify.gettoptracks");
        map.put("SoundCloud: Top Tracks", "soundcloud-top-tracks");
        map.put("SoundCloud: Trending Tracks", "soundcloud-trending-tracks");
        map.put("Fanburst: Trending Tracks", "fanburst-trending-tracks");
        map.put("Hype Machine: Popular Now", "hypemachine-popular-now");
        map.put("Hype Machine: Popular Last Week", "hypemachine-popular-lastweek");
        // This is the same string as the "Hot 100" value in createBillboardTopTracksMap, so both
        // tables lead to the same chart slug under different labels.
        map.put("Billboard: Hot 100", "hot-100");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Returns 13 entries with no "back .." entry. Because of that, the trailing index comments
     * equal each entry's zero-based position in iteration order. Inserting or moving a put shifts
     * every later position, and the numbered comments would then no longer match.
     */
    static Map<String, String> createBillboardTopTracksMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        // Position 0 comes from this being the first put; the other tables put "back .." first,
        // which pushes their real entries to start at position 1.
        map.put("Hot 100", "hot-100"); //0
        map.put("Top Radio", "radio-songs"); //1
        map.put("Top Streaming", "streaming-songs"); //2
        map.put("Top 40 Pop", "pop-songs"); //3
        map.put("Hot R&B/Hip-Hop", "r-b-hip-hop-songs"); //4
        map.put("Hot R&B", "r-and-b-songs"); //5
        map.put("Hot Rap", "rap-song"); //6
        map.put("Hot EDM", "dance-electronic-songs"); //7
        map.put("Hot Dance Club", "dance-club-play-songs"); //8
        map.put("Top Alternative", "alternative-songs"); //9
        map.put("Hot Rock", "rock-songs"); //10
        map.put("Hot Latin", "latin-songs"); //11
        map.put("Hot Country", "country-songs"); //12
        return Collections.unmodifiableMap(map);
    }

    /**
     * Returns six year-end slugs with no "back .." entry. "Top Radio" and "Top Streaming" have the
     * same values as in createBillboardTopTracksMap, but "Hot 100" maps to "hot-100-songs" here
     * and to "hot-100" there, so the table in use decides which chart a label selects.
     */
    static Map<String, String> createBillboardYearEndSongsMap() {
        Map<String, String> map = new LinkedHashMap<>();
        // The value differs from the weekly table's "hot-100" even though the label is the same.
        map.put("Hot 100", "hot-100-songs");
        map.put("Top Radio", "radio-songs");
        map.put("Top Digital", "digital-songs");
        map.put("Top On Demand", "on-demand-songs");
        map.put("Top Streaming", "streaming-songs");
        map.put("Top Twitter", "twitter-top-tracks");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Returns five all-time slugs, with the trailing comments giving each entry's position from 0.
     * "Hot Latin" is also a key in the weekly table, with a different slug.
     */
    static Map<String, String> createAllTimeBillboardTopTracksMap() {
        Map<String, String> map = new LinkedHashMap<>();
        // Every slug in this table begins with "greatest-", unlike the weekly and year-end tables.
        map.put("Pop", "greatest-of-all-time-pop-songs"); //0
        map.put("Hot-100", "greatest-hot-100-singles"); //1
        map.put("By Women", "greatest-hot-100-songs-by-women"); //2
        map.put("Hot Latin", "greatest-hot-latin-songs"); //3
        map.put("Country", "greatest-country-songs"); //4
        return Collections.unmodifiableMap(map);
    }

    /**
     * Each value is a two-element array: index 0 is the chart slug, and index 1 is a display title
     * that already contains HTML bold and italic tags. Code that reads index 1 therefore gets
     * markup, not plain text. Every entry keeps this layout, so a new entry must also supply
     * exactly two strings in that order.
     */
    static Map<String, String[]> createBillboardTopArtistsMap() {
        Map<String, String[]> map = new LinkedHashMap<>();
        // For example, get("Today")[0] is "artist-100", and get("Today")[1] is the HTML title for
        // that chart.
        map.put("Today", new String[]{"artist-100", "<b>Billboard:</b><i> Top Artists</i>"});
        map.put("Emerging", new String[]{"emerging-artists", "<b>Billboard:</b><i> Emerging Artists</i>" });
        map.put("Social 50", new String[]{"social-50", "<b>Billboard:</b><i> Social 50</i>" });
        // The "All Time" entries use slugs beginning with "greatest-", the same naming seen in
        // createAllTimeBillboardTopTracksMap.
        map.put("All Time", new String[]{"greatest-hot-100-artists", "<b>Billboard:</b><i> Top Artists of All Time</i>" });
        map.put("All Time Pop", new String[]{"greatest-of-all-time-pop-songs-artists", "<b>Billboard:</b><i> Top Pop Artists of All Time</i>" });
        map.put("All Time R&B/Hip-Hop", new String[]{"greatest-r-b-hip-hop-artists", "<b>Billboard:</b><i> Top R&B/Hip-Hop Artists of All Time</i>" });
        map.put("All Time Female", new String[]{"greatest-hot-100-women-artists", "<b>Billboard:</b><i> Top Female Artists of All Time</i>" });
        map.put("All Time Hot Latin", new String[]{"greatest-hot-latin-songs-artists", "<b>Billboard:</b><i> Top Hot Latin Artists of All Time</i>" });
        map.put("All Time Dance Club", new String[]{"greatest-top-dance-club-artists", "<b>Billboard:</b><i> Top Dance Club Artists of All Time</i>" });
        map.put("All Time Country", new String[]{"greatest-country-artists", "<b>Billboard:</b><i> Top Country Artists of All Time</i>" });
        return Collections.unmodifiableMap(map);
    }

    /**
     * Returns 22 entries: "back .." first, then playlists whose values have the form prefix,
     * colon, identifier. The prefix is "spotify" for most entries, but "Mellow Bars" and "Viva
     * Latino" use different prefixes, so code that needs the prefix has to split on the colon
     * rather than assume a fixed one.
     */
    static Map<String, String> createSpotifyTopListMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("back ..", "null");
        // Splitting "spotify:4hOKQuZbraPDIfaGbM3lKI" at the colon gives "spotify" and
        // "4hOKQuZbraPDIfaGbM3lKI". The same split on the Mellow Bars value gives
        // "spotify_netherlands" as the first part.
        map.put("Spotify: Top Tracks", "spotify:4hOKQuZbraPDIfaGbM3lKI");
        map.put("Spotify: Viral Hits", "spotify:2qTeRwnwFquJUKrAFWnolb");
        map.put("Spotify: Rap Caviar", "spotify:5yolys8XG4q7YfjYGl5Lff");
        // One of the two entries whose prefix is not the plain "spotify".
        map.put("Spotify: Mellow Bars", "spotify_netherlands:3r8ok7gRfb23XIQTZ3ttOK");
        map.put("Spotify: Afternoon Acoustic", "spotify:16BpjqQV1Ey0HeDueNDSYz");
        map.put("Spotify: Acoustic Covers", "spotify:0UHbhCjKlXnFfv98bKrtKv");
        map.put("Spotify: Are & Be", "spotify:06CemleTteSalaVGVMbgFy");
        map.put("Spotify: New Music Friday", "spotify:1yHZ5C3penaxRdWR7LRIOb");
        map.put("Spotify: Soak Up The Sun", "spotify:1KuPMhQ4z7oIq3zdQEZP0V");
        map.put("Spotify: Weekend Buzz", "spotify:6Hw1sUOCpE59V7AlIIHhCz");
        map.put("Spotify: Soul Coffee", "spotify:5xb0yJS0ZQn8FhLa3YO1fs");
        map.put("Spotify: Pop Rising", "spotify:0ijttIJY7IL2Ez3zoMPxwC");
        map.put("Spotify: Pulse of Americana", "spotify:3xNptuWRxxBb4bb3PEP6rS");
        map.put("Spotify: Rock This", "spotify:0lbtgFu3JNKX77J5YOpW7n");
        map.put("Spotify: electroNOW", "spotify:1GQLlzxBxKTb6tJsD4RxHI");
        map.put("Spotify: Viva Latino", "spotify_latino:1T6MNA5FbPylNjI7c3SryX");
        map.put("Spotify: Best Day Ever", "spotify:12HFTbz48NRgboBoyGnZGq");
        map.put("Spotify: I Love My 90's R&B", "spotify:7t5PfPV1MdYnpmGPxwv5Ef");
        map.put("Spotify: Hot Country", "spotify:4ecQaDJHF55Ls9m2lKIXbI");
        map.put("Spotify: Top US Tracks", "spotify:6LBZwjKY0VZLoe79qeGcCF");
        map.put("Spotify: Today's Top Hits", "spotify:5FJXhjdILmRA2z5bvz4nzf");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Keys are upper-case labels. Values are complete query fragments made of the method and a
     * tag. The tag is the label in lower case with spaces removed and "&" written as "%26". For example, "HIP HOP" becomes
     * "tag=hiphop" and "SMOOTH JAZZ" becomes "tag=smoothjazz". A new genre should follow the same
     * pattern.
     */
    static Map<String, String> createGenreMap() {
        // The "back .." entry below is the one key that does not follow the Javadoc pattern: its
        // value is "null", not a query fragment. The table has 36 entries in all.
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("back ..", "null");
        // Each genre value repeats the same method text before "&tag=", so only the part after
        // "tag=" differs from one entry to the next.
        map.put("RAP", "tag.gettoptracks&tag=rap");
        map.put("FOLK", "tag.gettoptracks&tag=folk");
        map.put("POP", "tag.gettoptracks&tag=pop");
        map.put("HIP HOP", "tag.gettoptracks&tag=hiphop");
        map.put("TRIP HOP", "tag.gettoptracks&tag=triphop");
        map.put("ELECTRONIC", "tag.gettoptracks&tag=electronic");
        map.put("DOWNTEMPO", "tag.gettoptracks&tag=downtempo");
        map.put("TRANCE", "tag.gettoptracks&tag=trance");
        map.put("TECHNO", "tag.gettoptracks&tag=techno");
        map.put("HOUSE", "tag.gettoptracks&tag=house");
        map.put("CLASSICAL", "tag.gettoptracks&tag=classical");
        map.put("SOUNDTRACK", "tag.gettoptracks&tag=soundtrack");
        map.put("ROCK", "tag.gettoptracks&tag=rock");
        map.put("GRUNGE", "tag.gettoptracks&tag=grunge");
        map.put("BLUES", "tag.gettoptracks&tag=blues");
        map.put("BLUEGRASS", "tag.gettoptracks&tag=bluegrass");
        map.put("JAZZ", "tag.gettoptracks&tag=jazz");
        map.put("SMOOTH JAZZ", "tag.gettoptracks&tag=smoothjazz");
        map.put("MODERN JAZZ", "tag.gettoptracks&tag=modernjazz");
        map.put("R&B", "tag.gettoptracks&tag=r%26b");
        map.put("SOUL", "tag.gettoptracks&tag=soul");
        map.put("DISCO", "tag.gettoptracks&tag=disco");
        map.put("FUNK", "tag.gettoptracks&tag=funk");
        map.put("SKA", "tag.gettoptracks&tag=ska");
        map.put("REGGAE", "tag.gettoptracks&tag=reggae");
        map.put("HEAVY METAL", "tag.gettoptracks&tag=heavymetal");
        map.put("THRASH METAL", "tag.gettoptracks&tag=thrashmetal");
        map.put("PUNK", "tag.gettoptracks&tag=punk");
        map.put("COUNTRY", "tag.gettoptracks&tag=country");
        map.put("SKIFFLE", "tag.gettoptracks&tag=skiffle");
        map.put("SURF", "tag.gettoptracks&tag=surf");
        map.put("ROCKABILLY", "tag.gettoptracks&tag=rockabilly");
        map.put("TANGO", "tag.gettoptracks&tag=tango");
        map.put("SALSA", "tag.gettoptracks&tag=salsa");
        map.put("CAPPELLA", "tag.gettoptracks&tag=cappella");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Returns genre keywords as bare lower-case words, each the key in lower case. There is no
     * "tag.gettoptracks&tag=" prefix, unlike createGenreMap, so values from the two tables cannot
     * be swapped. There are 22 puts but only 21 distinct keys.
     */
    static Map<String, String> createEchoNestGenreMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("back ..", "null");
        map.put("POP", "pop");
        map.put("RAP", "rap");
        map.put("SOUL", "soul");
        map.put("HOUSE", "house");
        map.put("TECHNO", "techno");
        map.put("EDM", "edm");
        map.put("JAZZ", "jazz");
        map.put("TRANCE", "trance");
        map.put("DISCO", "disco");
        // "HOUSE" was already put after "SOUL". Re-putting an existing key in a LinkedHashMap
        // replaces the value, here with the same string, and leaves the key at its first position.
        // The map therefore holds one HOUSE entry, and deleting the earlier put instead of this
        // one would move HOUSE to after DISCO.
        map.put("HOUSE", "house");
        map.put("ELECTRONIC", "electronic");
        map.put("ROCK", "rock");
        map.put("REGGAE", "reggae");
        map.put("DUB", "dub");
        map.put("DUBSTEP", "dubstep");
        map.put("AMBIENT", "ambient");
        map.put("CLASSICAL", "classical");
        map.put("COUNTRY", "country");
        map.put("DANCEHALL", "dancehall");
        map.put("LATIN", "latin");
        map.put("METAL", "metal");
        map.put("WORLD", "world");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Returns 44 entries: music genres first, then non-music categories starting at "ALL AUDIO".
     * Most values are the key in lower case with spaces, "&" and hyphens dropped. For example,
     * "HIP HOP & RAP" becomes "hiphoprap" and "DRUM & BASS" becomes "drumbass". Several entries
     * break that rule, so a value has to be written out rather than derived from its label.
     */
    static Map<String, String> createSCGenreMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("back ..", "null");
        // This value and "all-audio" keep a hyphen, unlike the squeezed-together values around
        // them.
        map.put("ALL MUSIC", "all-music");
        map.put("POP", "pop");
        map.put("HIP HOP & RAP", "hiphoprap");
        map.put("R&B & SOUL", "rbsoul");
        map.put("DEEP HOUSE", "deephouse");
        map.put("TRIP HOP", "triphop");
        map.put("DANCE & EDM", "danceedm");
        map.put("TECHNO", "techno");
        map.put("DRUM & BASS", "drumbass");
        map.put("JAZZ & BLUES", "jazzblues");
        map.put("TRANCE", "trance");
        map.put("DISCO", "disco");
        map.put("HOUSE", "house");
        map.put("INDIE", "indie");
        map.put("ELECTRONIC", "electronic");
        map.put("ROCK", "rock");
        map.put("ALTERNATIVE ROCK", "alternativerock");
        map.put("REGGAE", "reggae");
        map.put("DUBSTEP", "dubstep");
        map.put("AMBIENT", "ambient");
        map.put("CLASSICAL", "classical");
        map.put("COUNTRY", "country");
        map.put("DANCEHALL", "dancehall");
        // The value adds "folk", which the label does not contain, so the key-to-value rule does
        // not hold here.
        map.put("SINGER-SONGWRITER", "folksingersongwriter");
        map.put("LATIN", "latin");
        map.put("METAL", "metal");
        map.put("PIANO", "piano");
        map.put("REGGAETON", "reggaeton");
        map.put("SOUNDTRACK", "soundtrack");
        map.put("TRAP", "trap");
        map.put("WORLD", "world");
        // From here to the end, the entries are non-music categories; new music genres belong
        // above this line to keep the two groups apart in iteration order.
        map.put("ALL AUDIO", "all-audio");
        map.put("AUDIOBOOKS", "audiobooks");
        map.put("BUSINESS", "business");
        map.put("COMEDY", "comedy");
        map.put("ENTERTAINMENT", "entertainment");
        map.put("LEARNING", "learning");
        map.put("NEWS & POLITICS", "newspolitics");
        // The value adds "religion" in front of the label's word.
        map.put("SPIRITUALITY", "religionspirituality");
        map.put("SCIENCE", "science");
        map.put("SPORTS", "sports");
        map.put("STORYTELLING", "storytelling");
        map.put("TECHNOLOGY", "technology");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Returns 31 entries: "back .." and 30 moods. Each tag is the mixed-case key in lower case,
     * for example "Melancholy" gives "tag=melancholy". The keys here are not upper case, unlike
     * the labels in createGenreMap.
     */
    static Map<String, String> createMoodMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("back ..", "null");
        map.put("Love", "tag.gettoptracks&tag=love");
        map.put("Romantic", "tag.gettoptracks&tag=romantic");
        map.put("Crazy", "tag.gettoptracks&tag=crazy");
        map.put("Sexy", "tag.gettoptracks&tag=sexy");
        map.put("Mellow", "tag.gettoptracks&tag=mellow");
        map.put("Hyper", "tag.gettoptracks&tag=hyper");
        map.put("Melancholy", "tag.gettoptracks&tag=melancholy");
        map.put("Upbeat", "tag.gettoptracks&tag=upbeat");
        map.put("Ecstatic", "tag.gettoptracks&tag=ecstatic");
        map.put("Angry", "tag.gettoptracks&tag=angry");
        map.put("Lonely", "tag.gettoptracks&tag=lonely");
        map.put("Sad", "tag.gettoptracks&tag=sad");
        map.put("Funny", "tag.gettoptracks&tag=funny");
        map.put("Ashamed", "tag.gettoptracks&tag=ashamed");
        map.put("Bitchy", "tag.gettoptracks&tag=bitchy");
        map.put("Confused", "tag.gettoptracks&tag=confused");
        map.put("Happy", "tag.gettoptracks&tag=happy");
        map.put("High", "tag.gettoptracks&tag=high");
        map.put("Jealous", "tag.gettoptracks&tag=jealous");
        map.put("Naughty", "tag.gettoptracks&tag=naughty");
        map.put("Energetic", "tag.gettoptracks&tag=energetic");
        map.put("Hungry", "tag.gettoptracks&tag=hungry");
        map.put("Revengeful", "tag.gettoptracks&tag=revengeful");
        map.put("Peaceful", "tag.gettoptracks&tag=peaceful");
        map.put("Relaxed", "tag.gettoptracks&tag=relaxed");
        map.put("Arrogant", "tag.gettoptracks&tag=arrogant");
        map.put("Troubled", "tag.gettoptracks&tag=troubled");
        map.put("Sassy", "tag.gettoptracks&tag=sassy");
        map.put("Needy", "tag.gettoptracks&tag=needy");
        map.put("Joyous", "tag.gettoptracks&tag=joyous");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Returns 98 entries: "back .." followed by 97 consecutive years in descending order. Each tag
     * is the key text unchanged, so the key and the part after "tag=" always match. A new year
     * belongs directly after "back .." to keep the descending order, since iteration follows the
     * order of the puts.
     */
    static Map<String, String> createYearMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("back ..", "null");
        map.put("2016", "tag.gettoptracks&tag=2016");
        map.put("2015", "tag.gettoptracks&tag=2015");
        map.put("2014", "tag.gettoptracks&tag=2014");
        map.put("2013", "tag.gettoptracks&tag=2013");
        map.put("2012", "tag.gettoptracks&tag=2012");
        map.put("2011", "tag.gettoptracks&tag=2011");
        map.put("2010", "tag.gettoptracks&tag=2010");
        map.put("2009", "tag.gettoptracks&tag=2009");
        map.put("2008", "tag.gettoptracks&tag=2008");
        map.put("2007", "tag.gettoptracks&tag=2007");
        map.put("2006", "tag.gettoptracks&tag=2006");
        map.put("2005", "tag.gettoptracks&tag=2005");
        map.put("2004", "tag.gettoptracks&tag=2004");
        map.put("2003", "tag.gettoptracks&tag=2003");
        map.put("2002", "tag.gettoptracks&tag=2002");
        map.put("2001", "tag.gettoptracks&tag=2001");
        map.put("2000", "tag.gettoptracks&tag=2000");
        map.put("1999", "tag.gettoptracks&tag=1999");
        map.put("1998", "tag.gettoptracks&tag=1998");
        map.put("1997", "tag.gettoptracks&tag=1997");
        map.put("1996", "tag.gettoptracks&tag=1996");
        map.put("1995", "tag.gettoptracks&tag=1995");
        map.put("1994", "tag.gettoptracks&tag=1994");
        map.put("1993", "tag.gettoptracks&tag=1993");
        map.put("1992", "tag.gettoptracks&tag=1992");
        map.put("1991", "tag.gettoptracks&tag=1991");
        map.put("1990", "tag.gettoptracks&tag=1990");
        map.put("1989", "tag.gettoptracks&tag=1989");
        map.put("1988", "tag.gettoptracks&tag=1988");
        map.put("1987", "tag.gettoptracks&tag=1987");
        map.put("1986", "tag.gettoptracks&tag=1986");
        map.put("1985", "tag.gettoptracks&tag=1985");
        map.put("1984", "tag.gettoptracks&tag=1984");
        map.put("1983", "tag.gettoptracks&tag=1983");
        map.put("1982", "tag.gettoptracks&tag=1982");
        map.put("1981", "tag.gettoptracks&tag=1981");
        map.put("1980", "tag.gettoptracks&tag=1980");
        map.put("1979", "tag.gettoptracks&tag=1979");
        map.put("1978", "tag.gettoptracks&tag=1978");
        map.put("1977", "tag.gettoptracks&tag=1977");
        map.put("1976", "tag.gettoptracks&tag=1976");
        map.put("1975", "tag.gettoptracks&tag=1975");
        map.put("1974", "tag.gettoptracks&tag=1974");
        map.put("1973", "tag.gettoptracks&tag=1973");
        map.put("1972", "tag.gettoptracks&tag=1972");
        map.put("1971", "tag.gettoptracks&tag=1971");
        map.put("1970", "tag.gettoptracks&tag=1970");
        map.put("1969", "tag.gettoptracks&tag=1969");
        map.put("1968", "tag.gettoptracks&tag=1968");
        map.put("1967", "tag.gettoptracks&tag=1967");
        map.put("1966", "tag.gettoptracks&tag=1966");
        map.put("1965", "tag.gettoptracks&tag=1965");
        map.put("1964", "tag.gettoptracks&tag=1964");
        map.put("1963", "tag.gettoptracks&tag=1963");
        map.put("1962", "tag.gettoptracks&tag=1962");
        map.put("1961", "tag.gettoptracks&tag=1961");
        map.put("1960", "tag.gettoptracks&tag=1960");
        map.put("1959", "tag.gettoptracks&tag=1959");
        map.put("1958", "tag.gettoptracks&tag=1958");
        map.put("1957", "tag.gettoptracks&tag=1957");
        map.put("1956", "tag.gettoptracks&tag=1956");
        map.put("1955", "tag.gettoptracks&tag=1955");
        map.put("1954", "tag.gettoptracks&tag=1954");
        map.put("1953", "tag.gettoptracks&tag=1953");
        map.put("1952", "tag.gettoptracks&tag=1952");
        map.put("1951", "tag.gettoptracks&tag=1951");
        map.put("1950", "tag.gettoptracks&tag=1950");
        map.put("1949", "tag.gettoptracks&tag=1949");
        map.put("1948", "tag.gettoptracks&tag=1948");
        map.put("1947", "tag.gettoptracks&tag=1947");
        map.put("1946", "tag.gettoptracks&tag=1946");
        map.put("1945", "tag.gettoptracks&tag=1945");
        map.put("1944", "tag.gettoptracks&tag=1944");
        map.put("1943", "tag.gettoptracks&tag=1943");
        map.put("1942", "tag.gettoptracks&tag=1942");
        map.put("1941", "tag.gettoptracks&tag=1941");
        map.put("1940", "tag.gettoptracks&tag=1940");
        map.put("1939", "tag.gettoptracks&tag=1939");
        map.put("1938", "tag.gettoptracks&tag=1938");
        map.put("1937", "tag.gettoptracks&tag=1937");
        map.put("1936", "tag.gettoptracks&tag=1936");
        map.put("1935", "tag.gettoptracks&tag=1935");
        map.put("1934", "tag.gettoptracks&tag=1934");
        map.put("1933", "tag.gettoptracks&tag=1933");
        map.put("1932", "tag.gettoptracks&tag=1932");
        map.put("1931", "tag.gettoptracks&tag=1931");
        map.put("1930", "tag.gettoptracks&tag=1930");
        map.put("1929", "tag.gettoptracks&tag=1929");
        map.put("1928", "tag.gettoptracks&tag=1928");
        map.put("1927", "tag.gettoptracks&tag=1927");
        map.put("1926", "tag.gettoptracks&tag=1926");
        map.put("1925", "tag.gettoptracks&tag=1925");
        map.put("1924", "tag.gettoptracks&tag=1924");
        map.put("1923", "tag.gettoptracks&tag=1923");
        map.put("1922", "tag.gettoptracks&tag=1922");
        map.put("1921", "tag.gettoptracks&tag=1921");
        map.put("1920", "tag.gettoptracks&tag=1920");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Returns 12 entries: "back .." and 11 decades, newest first. Each tag is the key with its
     * apostrophe removed, so the label text and the tag text differ by that one character.
     */
    static Map<String, String> createDecadeMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("back ..", "null");
        map.put("2010's", "tag.gettoptracks&tag=2010s");
        map.put("2000's", "tag.gettoptracks&tag=2000s");
        map.put("1990's", "tag.gettoptracks&tag=1990s");
        map.put("1980's", "tag.gettoptracks&tag=1980s");
        map.put("1970's", "tag.gettoptracks&tag=1970s");
        map.put("1960's", "tag.gettoptracks&tag=1960s");
        map.put("1950's", "tag.gettoptracks&tag=1950s");
        map.put("1940's", "tag.gettoptracks&tag=1940s");
        map.put("1930's", "tag.gettoptracks&tag=1930s");
        map.put("1920's", "tag.gettoptracks&tag=1920s");
        map.put("1910's", "tag.gettoptracks&tag=1910s");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Returns 52 entries: "back .." and 51 nationality or region labels in a hand-picked order,
     * not sorted. Most tags are the key written in lower case.
     */
    static Map<String, String> createCountryMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("back ..", "null");
        map.put("British", "tag.gettoptracks&tag=british");
        map.put("American", "tag.gettoptracks&tag=american");
        map.put("Brazilian", "tag.gettoptracks&tag=brazilian");
        map.put("Argentinian", "tag.gettoptracks&tag=argentinian");
        map.put("Australian", "tag.gettoptracks&tag=australian");
        map.put("African", "tag.gettoptracks&tag=african");
        map.put("Canadian", "tag.gettoptracks&tag=canadian");
        map.put("Indian", "tag.gettoptracks&tag=indian");
        map.put("Caribbean", "tag.gettoptracks&tag=caribbean");
        map.put("Cuban", "tag.gettoptracks&tag=cuban");
        map.put("Jamaican", "tag.gettoptracks&tag=jamaican");
        map.put("Mexican", "tag.gettoptracks&tag=mexican");
        map.put("Asian", "tag.gettoptracks&tag=asian");
        map.put("Chinese", "tag.gettoptracks&tag=chinese");
        map.put("Korean", "tag.gettoptracks&tag=korean");
        map.put("Japanese", "tag.gettoptracks&tag=japanese");
        map.put("Taiwanese", "tag.gettoptracks&tag=Taiwanese");
        map.put("Euro", "tag.gettoptracks&tag=euro");
        map.put("Italian", "tag.gettoptracks&tag=italian");
        map.put("Norwegian", "tag.gettoptracks&tag=norwegian");
        map.put("Swedish", "tag.gettoptracks&tag=swedish");
        map.put("French", "tag.gettoptracks&tag=french");
        map.put("Spanish", "tag.gettoptracks&tag=spanish");
        map.put("Portugese", "tag.gettoptracks&tag=portugese");
        map.put("German", "tag.gettoptracks&tag=german");
        map.put("Dutch", "tag.gettoptracks&tag=dutch");
        map.put("Belgium", "tag.gettoptracks&tag=belgium");
        map.put("Icelandic", "tag.gettoptracks&tag=icelandic");
        map.put("Russian", "tag.gettoptracks&tag=russian");
        map.put("Polish", "tag.gettoptracks&tag=polish");
        map.put("Israeli", "tag.gettoptracks&tag=israeli");
        map.put("Pakistani", "tag.gettoptracks&tag=pakistani");
        map.put("Afghan", "tag.gettoptracks&tag=afghan");
        map.put("Arabic", "tag.gettoptracks&tag=arabic");
        map.put("Indonesian", "tag.gettoptracks&tag=indonesian");
        map.put("Turkish", "tag.gettoptracks&tag=turkish");
        map.put("Greek", "tag.gettoptracks&tag=greek");
        map.put("Ukrainian", "tag.gettoptracks&tag=ukrainian");
        map.put("Slavic", "tag.gettoptracks&tag=slavic");
        map.put("Balkan", "tag.gettoptracks&tag=balkan");
        map.put("Austrian", "tag.gettoptracks&tag=austrian");
        map.put("Swiss", "tag.gettoptracks&tag=swiss");
        map.put("Bulgarian", "tag.gettoptracks&tag=bulgarian");
        map.put("Hungarian", "tag.gettoptracks&tag=hungarian");
        map.put("Czech", "tag.gettoptracks&tag=czech");
        map.put("Latvian", "tag.gettoptracks&tag=latvian");
        map.put("Croatian", "tag.gettoptracks&tag=croatian");
        map.put("English", "tag.gettoptracks&tag=english");
        map.put("Scottish", "tag.gettoptracks&tag=scottish");
        map.put("Irish", "tag.gettoptracks&tag=irish");
        map.put("Welsh", "tag.gettoptracks&tag=welsh");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Returns Billboard album slugs from 39 puts, but "Christian" is put three times, so the map
     * holds 37 entries. Most values are a hyphenated lower-case form of the label followed by
     * "-albums", but "UK" maps to "official-uk-albums" and "Soundtracks" maps to "soundtracks", so
     * the suffix cannot be assumed.
     */
    static Map<String, String> createAlbumMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("back ..", "null");
        map.put("Top", "top-album-sales");
        map.put("Independent", "independent-albums");
        map.put("Tastemaker", "tastemaker-albums");
        map.put("Catalog", "catalog-albums");
        map.put("Vinyl", "vinyl-albums");
        map.put("Digital", "digital-albums");
        map.put("Rock", "rock-albums");
        map.put("Heatseeker", "heatseekers-albums");
        map.put("Alternative", "alternative-albums");
        map.put("Hard Rock", "hard-rock-albums");
        map.put("Folk", "folk-albums");
        map.put("Country", "country-albums");
        map.put("R&B Hip Hop", "r-b-hip-hop-albums");
        map.put("R&B", "r-and-b-albums");
        map.put("Rap", "rap-albums");
        map.put("EDM", "dance-electronic-albums");
        map.put("Reggae", "reggae-albums");
        map.put("Latin", "latin-albums");
        map.put("Regional Mexican", "regional-mexican-albums");
        map.put("Latin Pop", "latin-pop-albums");
        map.put("Tropical", "tropical-albums");
        map.put("Blues", "blues-albums");
        map.put("Bluegrass", "bluegrass-albums");
        map.put("Classical", "classical-albums");
        map.put("Jazz", "jazz-albums");
        // This first put fixes Christian's position between "Jazz" and "Gospel"; the later puts of
        // the same key do not move it.
        map.put("Christian", "christian-albums");
        map.put("Gospel", "gospel-albums");
        map.put("Holiday", "holiday-albums");
        map.put("Comedy", "comedy-albums");
        // The key already exists with this same value, so this put changes neither the content nor
        // the order of the map.
        map.put("Christian", "christian-albums");
        map.put("Kids", "kids-albums");
        map.put("New Age", "new-age-albums");
        // This third put of "Christian" also changes nothing; the entry stays where the first put
        // placed it, not after "New Age".
        map.put("Christian", "christian-albums");
        map.put("Canadian", "canadian-albums");
        map.put("German", "german-albums");
        // The value adds "official-" in front of the label, unlike the plain label-plus-suffix
        // pattern used by most entries.
        map.put("UK", "official-uk-albums");
        map.put("World", "world-albums");
        map.put("Soundtracks", "soundtracks");
        return Collections.unmodifiableMap(map);
    }

}
