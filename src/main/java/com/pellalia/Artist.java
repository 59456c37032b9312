/*
 * Holds one artist's name, id, score, fan count and image URLs as given at construction; only the
 * large image URL can change afterwards, through setLargeImageURL.
 */
package com.pellalia;

/**
 * One artist on the artist grids (similar, top, chart, trending, followed). The id is the
 * MusicBrainz id, or the source's own user id for Fanburst; the image may be filled in later
 * by ArtistImageFetcher.
 */
class Artist
{
    private String _artist;
    private String _id;
    private String _score;
    private String _fans;
    private String _thumbURL;
    private String _largeImageURL;

    Artist(String artist, String id, String score, String fans, String thumbURL, String largeImageURL)
    {
        _artist = artist;
        _id = id;
        _score = score;
        _fans = fans;
        _thumbURL = thumbURL;
        _largeImageURL = largeImageURL;
    }

    public String getArtist() { return _artist; }
    public String getId() { return _id; }
    public String getLargeImageURL() { return _largeImageURL; }
    /**
     * ArtistImageFetcher.onPostExecute calls this on the UI thread with the last non-empty Last.fm
     * image URL it found.
     */
    public void setLargeImageURL(String url) { _largeImageURL = url; }

    /** One line of a shared artist list: the name. */
    public String getShareText() { return _artist; }
}
