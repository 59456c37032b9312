// Stand-in for the kaaes Spotify Web API client's model: track search results (JSON "tracks").
package kaaes.spotify.webapi.android.models;

public class TracksPager {
    public Pager<Track> tracks;
}
