/*
 * Handles JSON messages from the Chromecast receiver on the namespace returned by getNamespace,
 * dispatching on the "event" field. "end" advances the track player, "remotestop" passes the whole
 * message to MonoApp.remoteChromecastStop, and "message" toasts its "text" field. "youtubeerror"
 * skips to the current track's next video or, when there is none, to the next track. Malformed
 * JSON or a missing field only prints a stack trace.
 */
package com.pellalia;

import android.widget.Toast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class MonoCastChannel implements Cast.MessageReceivedCallback {
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        try {
            JSONObject json = new JSONObject(message);
            String what = json.getString("event");
            if (what.equals("end")) {
                TrackPlayer player = MonoApp.getTrackPlayer();
                if (player != null) player.notifyTrackEnded();
            }
            else if (what.equals("remotestop")) {
                MonoApp.remoteChromecastStop(json);
            }
            else if (what.equals("message")) {
                String blockedMsg = json.getString("text");
                MonoContext.toastThis(MonoApp.getApp(), blockedMsg, Toast.LENGTH_SHORT);
            }
            else if (what.equals("youtubeerror")) {
                TrackPlayer player = MonoApp.getTrackPlayer();
                if (player != null) {
                    Track track = player.getTrack();
                    if (track != null) {
                        MonoVideo vid = track.getNextVideo2();
                        if (vid != null) {
                            track.setChosenVideo(vid);
                            int pos = track.getVideoPos(vid);
                            // The video index is 0-based, so the toast shows pos + 1: index 2
                            // reads "v3". The video is cast again only while casting with a live
                            // service.
                            MonoContext.foregroundOnlyToast("Blocked on Chromecast\nSkipping to v" + (pos + 1), Toast.LENGTH_SHORT);
                            MonoClientService service = MonoApp.monoService();
                            if (service != null && MonoApp.isCasting()) service.castYouTube(vid, pos);
                            TrackPlayer.notifyChromecastYouTubeBlockedSkip(vid);
                        }
                        else {
                            MonoContext.foregroundOnlyToast("Blocked on Chromecast\nSkipping to next track", Toast.LENGTH_SHORT);
                            player.notifyTrackEnded();
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getNamespace() {
        // Must match the namespace the receiver app listens on.
        return "urn:x-cast:com.pellalia";
    }
}
