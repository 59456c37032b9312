// Stand-in for the kaaes Spotify Web API client's model: recommended tracks.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Recommendations {
    public List<Track> tracks;
}
