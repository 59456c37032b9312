// Stand-in for the kaaes Spotify Web API client's model: the genres recommendations take as seeds.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class SeedsGenres {
    public List<String> genres;
}
