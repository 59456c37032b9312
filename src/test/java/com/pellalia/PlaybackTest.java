/*
 * Tests how the playlist player is controlled from outside the playlist screen. It checks track
 * order, the playback notification's action buttons, media keys sent by broadcast and by media
 * session, and the order of sources set in music config, with pinned sources taking priority. It
 * also checks the loop limit and which callers the media browser service gives its full root to.
 * Playback is observed through DeviceMediaStore.playing, and every step waits with Host.until
 * because the player reacts asynchronously. The helpers press notification actions by title, pick
 * popup menu items by title, find source boxes by row text and deliver media key intents.
 */
package com.pellalia;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.os.Process;
import android.service.media.MediaBrowserService;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.youtube.player.YouTubePlayer;
import com.pellalia.stubs.DeviceMediaStore;
import com.pellalia.stubs.Data;
import com.pellalia.stubs.Host;
import com.pellalia.stubs.MediaSessionShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Test
    public void tracksPlayInOrderAndTheNotificationAndMediaButtonsReachThePlayer() throws Exception {
        MonoHomeActivity home = Given.home(true);
        // The three tracks are numbers 1 to 3 of one album, and the test expects them to play in
        // that order.
        long a = DeviceMediaStore.track("Mara Quell", "Glasshouse", 7, 1, "A Low Tide");
        long b = DeviceMediaStore.track("Mara Quell", "Glasshouse", 7, 2, "B Paper Moon");
        long c = DeviceMediaStore.track("Mara Quell", "Glasshouse", 7, 3, "C Salt");
        DeviceMusicTest.search(home, "Device Tracks", "Mara");
        MonoPlaylistActivity pl = (MonoPlaylistActivity) DeviceMusicTest.next(home);

        pl.findViewById(R.id.t_play).performClick();
        Host.until(() -> DeviceMediaStore.playing(a));
        // Finishing the current track moves playback on to the next one in the list.
        DeviceMediaStore.finish();
        Host.until(() -> DeviceMediaStore.playing(b));

        // Buttons are matched by their exact title, so the lower-case "pause" and "play" must
        // match the notification as shown.
        notificationButton("Next");
        Host.until(() -> DeviceMediaStore.playing(c));
        notificationButton("Prev");
        Host.until(() -> DeviceMediaStore.playing(b));
        notificationButton("pause");
        Host.until(() -> DeviceMediaStore.playing() == null);
        // Play resumes b, the track that was paused, rather than starting the list again.
        notificationButton("play");
        Host.until(() -> DeviceMediaStore.playing(b));

        // The same next and previous behaviour is checked for a media key sent to the broadcast
        // receiver and for one sent to the session.
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT, false);
        Host.until(() -> DeviceMediaStore.playing(c));
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS, true);
        Host.until(() -> DeviceMediaStore.playing(b));
    }

    @Test
    public void sourcesAreTriedInTheMusicConfigOrderAndAPinnedSourceFirst() throws Exception {
        MonoHomeActivity home = Given.home(true);
        DeviceMusicTest.search(home, "Last.fm Top Tracks", "Mara Quell");
        MonoPlaylistActivity pl = (MonoPlaylistActivity) DeviceMusicTest.next(home);
        List<com.pellalia.Track> tracks = pl._playlist.getTracks();
        // Only the first top track gets a matching device file, so the later tracks have to come
        // from other sources.
        long file = DeviceMediaStore.track("Mara Quell", "Glasshouse", 7, 1, tracks.get(0).getTitle());

        pl.onOptionsItemSelected(new RoboMenuItem(R.id.item_musicconfig));
        Activity config = DeviceMusicTest.next(pl);
        // Permissions are granted first, so ticking device files enables it without a permission
        // request.
        shadowOf(MonoApp.getApp()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Device files start off and YouTube starts on, so these clicks leave the order as device
        // files, SoundCloud, Subsonic, with YouTube disabled.
        source(config, "DEVICE FILES").performClick();
        source(config, "YOUTUBE").performClick();
        pl.onOptionsItemSelected(new RoboMenuItem(R.id.item_overflow));
        menu("Subsonic");
        Activity subsonic = DeviceMusicTest.next(pl);
        // Each pair holds a field id and an index into the values array, so server, port, user and
        // password get localhost, 4040, admin and secret.
        for (int[] f : new int[][]{{R.id.server, 0}, {R.id.port, 1}, {R.id.user, 2}, {R.id.password, 3}})
            ((TextView) subsonic.findViewById(f[0])).setText(new String[]{"localhost", "4040", "admin", "secret"}[f[1]]);
        // The server check runs asynchronously; later Subsonic streams need it to have succeeded.
        subsonic.findViewById(R.id.testbutton).performClick();
        Host.until(MonoSubsonic::isSubsonicServerOk);

        ListView rows = pl.findViewById(R.id.thelist);
        Host.until(() -> rows.getChildCount() > 3);
        // Row 2 is pinned to Subsonic and row 3 to YouTube, and each pin overrides the source
        // order.
        for (int i = 2; i < 4; i++) {
            rows.getChildAt(i).findViewById(R.id.rowTextView).performClick();
            menu("Pin Source...");
            menu(i == 2 ? "Subsonic" : "YouTube");
        }

        // Track 0 has a device file, and device files come first, so the file plays.
        rows.getChildAt(0).findViewById(R.id.imageButton).performClick();
        Host.until(() -> DeviceMediaStore.playing(file));
        pl.findViewById(R.id.t_next).performClick();
        Data.Track second = Data.track("Mara Quell", tracks.get(1).getTitle());
        // Track 1 has no device file and no pin, so the next enabled source, SoundCloud, streams
        // it by its Data track id.
        Host.until(() -> String.valueOf(DeviceMediaStore.playing()).startsWith("https://api.soundcloud.com/tracks/" + second.id + "/stream?"));
        pl.findViewById(R.id.t_next).performClick();
        // Track 2's pin sends it to the configured Subsonic server, requested by its Subsonic id.
        Host.until(() -> String.valueOf(DeviceMediaStore.playing()).matches("http://localhost:4040/rest/stream\\.view\\?.*&id=" + tracks.get(2).getIdSubsonic()));
        pl.findViewById(R.id.t_next).performClick();
        // Track 3 is pinned to YouTube, so it plays in the YouTube dialog fragment even though
        // YouTube is disabled in the order.
        Host.until(() -> pl.getSupportFragmentManager().findFragmentByTag("youtubedialog") != null);
        Object popup = pl.getSupportFragmentManager().findFragmentByTag("youtubedialog");
        // The player and its video id are private fields of the dialog, so they are read by
        // reflection.
        Host.until(() -> ReflectionHelpers.getField(popup, "_ytp") != null && ((YouTubePlayer) ReflectionHelpers.getField(popup, "_ytp")).isPlaying());
        assertEquals(tracks.get(3).getChosenVideo().getID(), ReflectionHelpers.getField(ReflectionHelpers.getField(popup, "_ytp"), "_videoId"));
    }

    /** The enable box of a source's row on the music config screen. */
    private static View source(Activity config, String name) throws Exception {
        ListView rows = config.findViewById(R.id.thelist);
        // Rows are matched by description text, so the list must be populated before the scan.
        Host.until(() -> rows.getChildCount() > 0);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.description)).getText().toString().equals(name))
                return rows.getChildAt(i).findViewById(R.id.enabled);
        throw new AssertionError("no source " + name);
    }

    /** Picks the item of this title in the popup menu shown last. */
    static void menu(String title) {
        Menu m = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < m.size(); i++)
            if (m.getItem(i).getTitle().toString().equals(title)) {
                // The item's action runs through its id, so this works on whichever popup was
                // shown last; the caller must have opened the right one.
                m.performIdentifierAction(m.getItem(i).getItemId(), 0);
                return;
            }
        // The test fails if no item has the given title.
        fail("no menu item " + title);
    }

    @Test
    public void theListLoopsUpToTheLoopCountAndNotWhenLoopIsOff() throws Exception {
        MonoHomeActivity home = Given.home(true);
        long a = DeviceMediaStore.track("Mara Quell", "Glasshouse", 7, 1, "Low Tide");
        DeviceMusicTest.search(home, "Device Tracks", "Mara");
        MonoPlaylistActivity pl = (MonoPlaylistActivity) DeviceMusicTest.next(home);

        pl.findViewById(R.id.t_play).performClick();
        Host.until(() -> DeviceMediaStore.playing(a));
        for (int i = 0; i < 5; i++) { // opening Music Config shows the loop state and counts no loop
            pl.onOptionsItemSelected(new RoboMenuItem(R.id.item_musicconfig));
            assertTrue(((ToggleButton) DeviceMusicTest.next(pl).findViewById(R.id.toggleLoop)).isChecked());
        }
        assertTrue(DeviceMediaStore.playing(a));
        // Each finish replays the single track until the fifth finish, after which playback stops
        // with the max loop count toast.
        for (int i = 0; i < 5; i++) {
            Host.until(() -> DeviceMediaStore.playing(a));
            DeviceMediaStore.finish();
        }
        Host.until(() -> "Playback stopped\nMax loop count reached".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(DeviceMediaStore.playing());

        pl.onOptionsItemSelected(new RoboMenuItem(R.id.item_musicconfig));
        Activity config = DeviceMusicTest.next(pl);
        ToggleButton loop = config.findViewById(R.id.toggleLoop);
        assertTrue(loop.isChecked());
        // Turning loop off is stored, and the next opening of Music Config shows it as off.
        loop.performClick();
        pl.onOptionsItemSelected(new RoboMenuItem(R.id.item_musicconfig));
        assertFalse(((ToggleButton) DeviceMusicTest.next(pl).findViewById(R.id.toggleLoop)).isChecked());
        pl.findViewById(R.id.t_play).performClick();
        Host.until(() -> DeviceMediaStore.playing(a));
        DeviceMediaStore.finish();
        // The sleep gives the player time to restart if it were going to; with loop off, nothing
        // plays afterwards.
        Thread.sleep(500);
        Host.until(() -> true);
        assertNull(DeviceMediaStore.playing());
    }

    @Test
    public void mediaBrowserRootIsGivenToTheAppTheSystemAndCarHostsOnly() throws Exception {
        MonoHomeActivity home = Given.home(true);
        MonoClientService s = MonoApp.monoService();
        ShadowPackageManager pm = shadowOf(MonoApp.getApp().getPackageManager());
        // Uid 10100 belongs to the car host package and 10101 to an unrelated player.
        pm.setPackagesForUid(10100, "com.google.android.projection.gearhead");
        pm.setPackagesForUid(10101, "com.example.player");
        // The app itself, the system uid and the car host under its own uid get the full root.
        assertEquals(MonoClientService.MEDIA_ID_ROOT, s.onGetRoot(MonoApp.getApp().getPackageName(), Process.myUid(), null).getRootId());
        assertEquals(MonoClientService.MEDIA_ID_ROOT, s.onGetRoot("android", Process.SYSTEM_UID, null).getRootId());
        assertEquals(MonoClientService.MEDIA_ID_ROOT, s.onGetRoot("com.google.android.projection.gearhead", 10100, null).getRootId());
        // Any other package, or the car host package name under a different uid, gets the empty
        // root, so the name and the uid must both match.
        assertEquals(MonoClientService.MEDIA_ID_EMPTY_ROOT, s.onGetRoot("com.example.player", 10101, null).getRootId());
        assertEquals(MonoClientService.MEDIA_ID_EMPTY_ROOT, s.onGetRoot("com.google.android.projection.gearhead", 10101, null).getRootId());

        // a car host binds with the media browser action, connects, subscribes to the root and drives the player
        long a = DeviceMediaStore.track("Mara Quell", "Glasshouse", 7, 1, "Low Tide");
        long b = DeviceMediaStore.track("Mara Quell", "Glasshouse", 7, 2, "Paper Moon");
        DeviceMusicTest.search(home, "Device Tracks", "Mara");
        ((MonoPlaylistActivity) DeviceMusicTest.next(home)).findViewById(R.id.t_play).performClick();
        Host.until(() -> DeviceMediaStore.playing(a));
        Intent bind = new Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(new ComponentName(MonoApp.getApp(), MonoClientService.class));
        // Robolectric's bindService is made to hand out the service's own binder, so MediaBrowser
        // connects to s.
        shadowOf(MonoApp.getApp()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), s.onBind(bind));
        // The service sees calls as coming from the car host's uid, which together with the
        // wrapped package name earns the full root.
        ShadowBinder.setCallingUid(10100);
        Context car = new ContextWrapper(MonoApp.getApp()) {
            @Override public String getPackageName() { return "com.google.android.projection.gearhead"; }
        };
        MediaBrowser browser = new MediaBrowser(car, bind.getComponent(), new MediaBrowser.ConnectionCallback() {}, null);
        browser.connect();
        Host.until(browser::isConnected);
        assertEquals(MonoClientService.MEDIA_ID_ROOT, browser.getRoot());
        assertEquals(s.getSessionToken(), browser.getSessionToken());
        List<List<MediaBrowser.MediaItem>> loaded = new ArrayList<>();
        browser.subscribe(browser.getRoot(), new MediaBrowser.SubscriptionCallback() {
            @Override public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) { loaded.add(children); }
        });
        Host.until(() -> !loaded.isEmpty());
        // The root has no browsable children; the car drives playback only through the session.
        assertEquals(List.of(), loaded.get(0));
        // The controller is built from the token the browser received, so these commands reach the
        // same session that plays the device tracks.
        MediaController.TransportControls controls = new MediaController(car, browser.getSessionToken()).getTransportControls();
        controls.skipToNext();
        Host.until(() -> DeviceMediaStore.playing(b));
        controls.pause();
        Host.until(() -> DeviceMediaStore.playing() == null);
        controls.play();
        Host.until(() -> DeviceMediaStore.playing(b));
    }

    /** Presses the playback notification's button of this title. */
    private static void notificationButton(String title) throws Exception {
        NotificationManager nm = (NotificationManager) MonoApp.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        Host.until(() -> button(nm, title) != null); // the notification changes its buttons a moment after the player
        button(nm, title).actionIntent.send();
    }

    private static Notification.Action button(NotificationManager nm, String title) {
        // Searches the actions of every posted notification and returns the first with this exact
        // title, or null.
        for (Notification n : shadowOf(nm).getAllNotifications())
            for (Notification.Action act : n.actions)
                if (act.title.toString().equals(title)) return act;
        return null;
    }

    /** A media key press: to the app's media button receiver, or to its media session as Android routes it. */
    private static void mediaKey(int code, boolean toSession) throws Exception {
        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        if (!toSession) {
            // The intent is limited to the app's package, so only its own receivers are found.
            i.setPackage(MonoApp.getApp().getPackageName());
            List<ResolveInfo> rs = MonoApp.getApp().getPackageManager().queryBroadcastReceivers(i, 0);
            // The app must declare at least one media button receiver.
            assertFalse(rs.isEmpty());
            for (ResolveInfo r : rs)
                ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(MonoApp.getApp(), i);
            return;
        }
        // The key goes to the callback registered on the service's session, found by its token.
        MediaSessionShadow.callback(MonoApp.monoService().getSessionToken()).onMediaButtonEvent(i);
    }
}
