// Stand-in for the kaaes Spotify Web API client's model: browse categories (JSON "categories").
package kaaes.spotify.webapi.android.models;

public class CategoriesPager {
    public Pager<Category> categories;
}
