/*
 * Fills the release of a MonoPlaylist with its tracks from MusicBrainz and then opens the track
 * screen. When the release has no release id, its release group is fetched to pick one. The first
 * release from GB or US is chosen, or else the first one listed. That release's recordings are
 * fetched, and each track of its first medium is added to the playlist. onPostExecute opens
 * MonoTrackActivity with the playlist whatever the result was.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TrackFetcher extends AsyncTask<MonoPlaylist, Void, Boolean> {
    private Activity activity;

    private MonoPlaylist playlist;

    TrackFetcher(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(MonoPlaylist... params) {
        try {
            // Only the first parameter is used; the playlist is kept in the field so onPostExecute
            // can pass it on.
            playlist = params[0];
            Release rel = playlist.getRelease();
            String firstIdRelease = null
                    , info = null
                    , url;
            if (rel.getIdRelease() == null) {
                url = String.format(MusicBrainz.MBSITE + "/ws/2/release-group/%s?fmt=json&inc=releases", rel.getIdReleaseGroup());
                JSONObject releaseGroup = (JSONObject) MusicBrainz.getJSON(url);
                if (releaseGroup != null) {
                    JSONArray ReleaseDetailsList = MonoApp.getJSONArray(releaseGroup, "releases");
                    if (ReleaseDetailsList != null)
                        for (int i = 0; i < ReleaseDetailsList.length(); i++) {
                            JSONObject ReleaseDetails = (JSONObject) ReleaseDetailsList.get(i);
                            if (ReleaseDetails == null)
                                continue;

                            // For releases listed as [DE, US], the US id is chosen. For [DE, JP],
                            // the first id, DE's, is kept here as the fallback.
                            if (firstIdRelease == null)
                                firstIdRelease = MonoApp.getJSONString(ReleaseDetails, "id");
                            info = MonoApp.getJSONString(ReleaseDetails, "country");
                            if (info != null && (info.equals("GB") || info.equals("US"))) {
                                rel.setIdRelease(MonoApp.getJSONString(ReleaseDetails, "id"));
                                break;
                            }
                        }
                }
            }
            // Without any release id the task returns false, but onPostExecute still opens the
            // track screen with no tracks added.
            if (rel.getIdRelease() == null)
                if (firstIdRelease == null)
                    return false;
                else
                    rel.setIdRelease(firstIdRelease);
            url = String.format(MusicBrainz.MBSITE + "/ws/2/release/%s?fmt=json&inc=recordings", rel.getIdRelease());
            JSONObject nthRelease = (JSONObject) MusicBrainz.getJSON(url);
            if (nthRelease != null) {
                JSONArray mediaList = MonoApp.getJSONArray(nthRelease, "media");
                if (mediaList != null && mediaList.length() > 0) {
                    // Only the first medium is read, so tracks on later discs are not added.
                    JSONObject nthMediaObject = (JSONObject) mediaList.get(0);
                    if (nthMediaObject != null) {
                        JSONArray tracks = MonoApp.getJSONArray(nthMediaObject, "tracks");
                        if (tracks != null && tracks.length() > 0) {
                            // The release is marked as fetched only when the first medium has at
                            // least one track.
                            rel.setTracksFetched(true);
                            for (int track_index = 0; track_index < tracks.length(); track_index++) {
                                JSONObject nthTrack = (JSONObject) tracks.get(track_index);
                                String title = MonoApp.getJSONString(nthTrack, "title")
                                        , idReleaseTrack = MonoApp.getJSONString(nthTrack, "id");
                                // MusicBrainz gives the length in milliseconds; a missing length
                                // becomes 0.
                                Integer duration = MonoApp.getJSONInt(nthTrack, "length");
                                if (duration == null)
                                    duration = 0;
                                Track newTrack = new Track(rel.getArtist(), rel.getIdArtist()
                                        , title, rel.getTitle(), rel.getIdRelease(), duration
                                        , track_index, idReleaseTrack
                                        , null, null, null, null
                                        , null, null, 0);
                                playlist.getTracks().add(newTrack);
                            }
                            return true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Also reached when a response is missing or JSON parsing fails; the result is not used by
        // onPostExecute.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean bResult) {
        Intent intent = new Intent(activity, MonoTrackActivity.class);
        intent.putExtra("playlist", playlist);
        activity.startActivity(intent);
    }
}
