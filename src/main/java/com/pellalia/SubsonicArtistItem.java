/*
 * Plain holder for one artist search result: name, server id, cover art id.
 */
package com.pellalia;

public class SubsonicArtistItem {
    public String artist;
    public String id;
    public String coverArt;
}
