// Stand-in for the kaaes Spotify Web API client's model: a browse category.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Category {
    public String id;
    public String name;
    public List<Image> icons;
}
