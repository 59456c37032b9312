// Stand-in for the kaaes Spotify Web API client's model: a playlist with its tracks.
package kaaes.spotify.webapi.android.models;

public class Playlist {
    public String name;
    public Pager<PlaylistTrack> tracks;
}
