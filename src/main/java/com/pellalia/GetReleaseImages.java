/*
 * Fetches cover art for one Release or Track in the background. The constructor picks a Cover Art
 * Archive path: for a Release the release id comes first and the release-group id second; for a
 * Track it is the album id. doInBackground parses the reply into a ReleaseImages, and
 * onPostExecute records a per-artist default and then hands the result to its owner. The static
 * _artistDefaults map is shared by all instances and is written in onPostExecute on the UI thread.
 */
package com.pellalia;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the cover art of a release (or of a track's album) from the Cover Art Archive by its
 * MusicBrainz id, then hands it to the owner's setImages (null when none was found). The first
 * front cover found for an artist becomes that artist's default image.
 */
class GetReleaseImages extends AsyncTask<Void, Void, ReleaseImages>
{
    /**
     * Maps an artist's MusicBrainz id to the large front thumbnail. The first cover found wins,
     * and this code never removes an entry.
     */
    private static final Map<String, String> _artistDefaults = new HashMap<>();

    private Release _release;
    private Track _track;
    private String _artistMbid;
    private String _path;

    GetReleaseImages(Release release)
    {
        _release = release;
        _artistMbid = release.getIdArtist();
        if (release.getIdRelease() != null && !release.getIdRelease().isEmpty())
            _path = "release/" + release.getIdRelease();
        else if (release.getIdReleaseGroup() != null && !release.getIdReleaseGroup().isEmpty())
            _path = "release-group/" + release.getIdReleaseGroup();
    }

    GetReleaseImages(Track track)
    {
        _track = track;
        _artistMbid = track.getArtistMbid();
        if (track.getAlbumMbid() != null && !track.getAlbumMbid().isEmpty())
            _path = "release/" + track.getAlbumMbid();
    }

    /** A cover already found for the artist, or null. */
    static String getDefaultImage(String artistMbid)
    {
        return artistMbid == null ? null : _artistDefaults.get(artistMbid);
    }

    /**
     * images[]: front/back flags, image (the original) and thumbnails.small / thumbnails.large
     * (250 / 500 px).
     */
    @Override
    protected ReleaseImages doInBackground(Void... params)
    {
        // With no usable id no request is made, and the owner gets null (a Track gets the
        // empty-URL marker).
        if (_path == null)
            return null;

        String json = MonoContext.getJSON("https://coverartarchive.org/" + _path);
        if (json == null || json.isEmpty())
            return null;

        ReleaseImages imgs = null;
        String back = null;
        try
        {
            JSONArray images = MonoApp.getJSONArray(new JSONObject(json), "images");
            for (int i = 0; images != null && i < images.length(); i++)
            {
                JSONObject image = images.getJSONObject(i);
                JSONObject thumbs = MonoApp.getJSONObject(image, "thumbnails");
                String small = MonoApp.getJSONString(thumbs, "small");
                String large = MonoApp.getJSONString(thumbs, "large");
                // Only the first front image is kept, with the 500 px thumbnail passed twice and
                // the original last. The front test runs first, so an image flagged both front and
                // back never becomes the back.
                if (imgs == null && image.optBoolean("front"))
                    imgs = new ReleaseImages(small, large, large, MonoApp.getJSONString(image, "image"));
                else if (image.optBoolean("back") && large != null)
                    back = large;
            }
        }
        catch (JSONException e)
        {
            // A parse error keeps whatever was found before it.
            e.printStackTrace();
        }
        // A back cover with no front one is dropped, since it is only stored on the front's
        // record.
        if (imgs != null)
            imgs.backLarge = back;
        return imgs;
    }

    @Override
    protected void onPostExecute(ReleaseImages imgs)
    {
        // on the UI thread, like getDefaultImage's callers
        if (imgs != null && _artistMbid != null && !_artistDefaults.containsKey(_artistMbid))
            _artistDefaults.put(_artistMbid, imgs.large);

        if (_release != null)
            _release.setImages(imgs);
        else
            // a Track asks again whenever it has no small image: an empty URL (shown as the
            // logo) records that none was found
            _track.setImages(imgs != null ? imgs : new ReleaseImages(""));
    }
}
