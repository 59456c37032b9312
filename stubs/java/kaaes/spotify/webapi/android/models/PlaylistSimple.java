// Stand-in for the kaaes Spotify Web API client's model: a playlist in a list.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class PlaylistSimple {
    public String id;
    public String name;
    public UserSimple owner;
    public List<Image> images;
}
