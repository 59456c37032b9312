/*
 * Parses the server's reply once, in the constructor, reading each field with optString or
 * optBoolean and a fallback. A missing key therefore leaves its field null (or false) instead of
 * throwing. The fields are package-visible and are read directly by the fetchers, for example
 * MonoApp.monoKeys.audioscrobbler.
 */
package com.pellalia;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service keys and account facts the Mono cloud's getKeys answers for an account, as one flat
 * JSON object: {"audioscrobbler":..,"soundcloud":..,"fanburst":..,"publicapi":..,"youtubeapi":..,
 * "twitterkey":..,"twittersecret":..,"spotifyID":..,"billing":..,"googlecx":..,"getty":..,
 * "userCreationDate":"<Date.toString()>","freeForLife":false}. A missing field stays null (false).
 */
class Keys {
    String audioscrobbler, soundcloud, fanburst, publicapi, youtubeapi, twitterkey, twittersecret, spotifyID, billing;
    String googlecx, getty;
    /**
     * Kept as the text the server sent; nothing here parses it into a date.
     */
    String userCreationDate;
    private boolean _freeForLife;

    Keys(String accountName, String serverResponse) {
        // Text that does not parse as a JSON object leaves every field null and freeForLife false.
        try {
            JSONObject o = new JSONObject(serverResponse);
            audioscrobbler = o.optString("audioscrobbler", null);
            soundcloud = o.optString("soundcloud", null);
            fanburst = o.optString("fanburst", null);
            publicapi = o.optString("publicapi", null);
            youtubeapi = o.optString("youtubeapi", null);
            twitterkey = o.optString("twitterkey", null);
            twittersecret = o.optString("twittersecret", null);
            spotifyID = o.optString("spotifyID", null);
            billing = o.optString("billing", null);
            googlecx = o.optString("googlecx", null);
            getty = o.optString("getty", null);
            userCreationDate = o.optString("userCreationDate", null);
            _freeForLife = o.optBoolean("freeForLife", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    boolean isFreeForLife() {
        return _freeForLife;
    }
}
