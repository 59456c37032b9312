/*
 * Drives the app from the home screen to a playlist holding one device track, starts a cast
 * session through the test helper, presses play, and checks what reaches the receiver. The command
 * sent over the channel and the item in the remote queue must name the same cover URL. Both the
 * track path and the cover URL must be served by the local web server on port 8089, with the same
 * bytes as the files on disk. The @After hook ends the session on the shared CastContext, so no
 * session carries over into the next test.
 */
package com.pellalia;

import android.app.Activity;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.pellalia.stubs.DeviceMediaStore;
import com.pellalia.stubs.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /**
     * Ends the current session with stopCasting set to true; the CastContext is one shared
     * instance per application, so a session left open here would still be current in later tests.
     */
    @After
    public void endTheSession() {
        CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().endCurrentSession(true);
    }

    @Test
    public void withASessionADeviceTrackIsQueuedWithUrlsTheLocalWebServerServes() throws Exception {
        MonoHomeActivity home = Given.home(true);
        DeviceMusicTest.search(home, "MusicBrainz Releases", "The Lanterns");
        Activity disc = DeviceMusicTest.next(home);
        DeviceMusicTest.clickCard(disc, "Colder Rivers");
        assertTrue(DeviceMusicTest.next(disc) instanceof MonoTrackActivity);
        // The device track is only registered in DeviceMediaStore after the release screens are
        // visited; its returned id is what the served path must carry.
        long id = DeviceMediaStore.track("Mara Quell", "Glasshouse", 7, 1, "Low Tide");
        DeviceMusicTest.search(home, "Device Tracks", "Low Tide");
        MonoPlaylistActivity pl = (MonoPlaylistActivity) DeviceMusicTest.next(home);
        // No session has started yet, so the app must not report casting before
        // startSessionForTest runs.
        assertFalse(MonoApp.isCasting());

        SessionManager.startSessionForTest(pl, "Living Room");
        // The toast naming the route shows the app has seen the session start, which must happen
        // before play is pressed.
        Host.until(() -> "Casting to Living Room".equals(ShadowToast.getTextOfLatestToast()));
        pl.findViewById(R.id.t_play).performClick();
        CastSession session = CastContext.getSharedInstance(pl).getSessionManager().getCurrentCastSession();
        assertEquals(MonoClientService.APP_ID, CastContext.getSharedInstance(pl).getCastOptions().getReceiverApplicationId());
        // The remote queue fills after the play click, so the test waits for it before reading the
        // sent messages or the queue.
        Host.until(() -> session.getRemoteMediaClient().getQueue() != null);

        JSONObject sent = new JSONObject(session.getSentMessages().get(0));
        assertEquals("playMediaFile", sent.getString("command"));
        assertEquals("Low Tide", sent.getString("title"));
        MediaInfo queued = session.getRemoteMediaClient().getQueue().get(0).getMedia();
        String image = queued.getMetadata().getImages().get(0).getUrl().toString();
        assertEquals(sent.getString("images"), image);
        assertTrue(sent.getString("path").matches("http://[0-9.]+:8089\\?path=" + id));
        File file = new File(DeviceMediaStore.file(id));
        assertArrayEquals(Files.readAllBytes(file.toPath()), fetch(sent.getString("path")));
        // The cover URL carries an encoded file URI after "?image=", whose 7 characters are
        // skipped; decoded, it must name cover.png beside the track file.
        String cover = URLDecoder.decode(image.substring(image.indexOf("?image=") + 7), "UTF-8");
        assertEquals("file://" + new File(file.getParentFile(), "cover.png").getPath(), cover);
        assertArrayEquals(Files.readAllBytes(new File(file.getParentFile(), "cover.png").toPath()), fetch(image));
        // Sending to the receiver must not start local playback, so the store reports nothing
        // playing.
        assertNull(DeviceMediaStore.playing());

        // the receiver stops the cast for another sender, with a word for the others
        session.receiveMessage(MonoCastChannel.getNamespace(), "{\"event\": \"remotestop\", \"msg2others\": \"Stopped by Ann\"}");
        // The receiver's msg2others text reaches this sender as a toast.
        Host.until(() -> "Stopped by Ann".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Reads the whole response body; try-with-resources closes the stream even when reading
     * throws.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
