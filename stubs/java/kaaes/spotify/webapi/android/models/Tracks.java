// Stand-in for the kaaes Spotify Web API client's model: an artist's top tracks.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Tracks {
    public List<Track> tracks;
}
