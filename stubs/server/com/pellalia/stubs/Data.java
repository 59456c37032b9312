// The local replacement services' one shared data set: the same artists, releases and tracks for every service.
package com.pellalia.stubs;

import java.util.*;

public class Data {
    public static class Artist {
        public final String name, mbid; public final String[] tags; public final int listeners;
        public final List<Release> releases = new ArrayList<>();
        public Artist(String name, String mbid, int listeners, String... tags) { this.name = name; this.mbid = mbid; this.listeners = listeners; this.tags = tags; }
    }
    public static class Release {
        public final Artist artist; public final String title, mbid, groupMbid, date, type;
        public final List<Track> tracks = new ArrayList<>();
        public Release(Artist artist, String title, String mbid, String groupMbid, String date, String type) { this.artist = artist; this.title = title; this.mbid = mbid; this.groupMbid = groupMbid; this.date = date; this.type = type; artist.releases.add(this); }
    }
    public static class Track {
        public final Release release; public final String title, mbid; public final int number, seconds, id, plays;
        public Track(Release release, int number, String title, String mbid, int seconds, int id, int plays) { this.release = release; this.number = number; this.title = title; this.mbid = mbid; this.seconds = seconds; this.id = id; this.plays = plays; release.tracks.add(this); }
        public Artist artist() { return release.artist; }
    }

    public static final List<Artist> ARTISTS = new ArrayList<>();
    public static final List<Track> TRACKS = new ArrayList<>();

    public static Artist artist(String nameOrMbid) {
        for (Artist a : ARTISTS) if (a.name.equalsIgnoreCase(nameOrMbid) || a.mbid.equals(nameOrMbid)) return a;
        return null;
    }
    // helper A fills the data set below (artists, similar scores, releases, tracks, events, venues, charts)
}
