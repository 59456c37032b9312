/*
 * Configures a Subsonic server connection in MonoSubsonicActivity, then checks the browse lists,
 * home search, streaming and downloads against the stub data set. Every screen is reached from
 * Home's sliding menu: subsonicMenu opens "Subsonic .." and picks an item, and opened follows the
 * activity that item starts. connected performs the login most tests need first. Playlist screens
 * are read through MonoListActivity._playlist rather than their rows, and album or playlist grids
 * are opened with pick.
 */
package com.pellalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.pellalia.stubs.Data;
import com.pellalia.stubs.DeviceMediaStore;
import com.pellalia.stubs.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubsonicTest {
    @Test
    public void configureAndTestTheServer() throws Exception {
        MonoHomeActivity home = Given.home(true);
        MonoSubsonicActivity s = (MonoSubsonicActivity) open(home, "Config");
        // A wrong password must show Login Failed before the right one shows Connection Good, both
        // on the same screen.
        login(s, "wrong");
        Host.until(() -> status(s).contains("Login Failed"));
        login(s, "secret");
        Host.until(() -> status(s).contains("Connection Good"));
    }

    @Test
    public void browseListsHoldTheServersTracks() throws Exception {
        MonoHomeActivity home = connected();
        List<String> random = titles(open(home, "Random 50"));
        // Random 50 must hold exactly 50 tracks whose titles all come from the data set; neither
        // order nor choice is checked.
        assertEquals(50, random.size());
        assertTrue(titles(Data.TRACKS).containsAll(random));

        // The search must match both titles that contain the text, in this order.
        assertEquals(List.of("Lamplighter", "Lamplighter (Live)"), titles(trackSearch(home, "lamplighter")));

        Activity playlists = open(home, "Playlists");
        // The first playlist must hold every track tagged with the first artist's first tag. Both
        // sides are sorted because order is not asserted.
        String genre = Data.ARTISTS.get(0).tags[0];
        List<Data.Track> tagged = new ArrayList<>();
        for (Data.Track t : Data.TRACKS) if (t.tagged(genre)) tagged.add(t);
        assertEquals(sorted(titles(tagged)), sorted(titles(pick(playlists, 0))));

        // The top Frequent Albums entry must be the release whose tracks have the highest total
        // plays.
        Data.Release most = Collections.max(releases(), Comparator.comparingInt(r -> r.tracks.stream().mapToInt(t -> t.plays).sum()));
        assertEquals(titles(most.tracks), titles(pick(open(home, "Frequent Albums"), 0)));
        MonoListActivity recent = (MonoListActivity) pick(open(home, "Recent Albums"), 0);
        // The opened playlist is named "Subsonic: " followed by the release title. Stripping that
        // prefix finds the release to compare with.
        assertEquals(titles(release(recent._playlist.getName().replace("Subsonic: ", "")).tracks), titles(recent));
    }

    @Test
    public void homeSearchesTheServersArtistsAndAlbums() throws Exception {
        MonoHomeActivity home = connected();
        Data.Artist artist = Data.ARTISTS.get(0);
        ListView suggestions = search(home, "Subsonic Artists", artist.name);
        // Typing into the home field in artist mode fills R.id.thelist with suggestions; the first
        // is clicked once any appear.
        Host.until(() -> suggestions.getCount() > 0);
        suggestions.performItemClick(null, 0, 0);
        Activity album = pick(opened(home), 0);
        assertEquals(titles(artist.releases.get(0).tracks), titles(album));

        search(home, "Subsonic Albums", "Skerries");
        ((TextView) home.findViewById(R.id.artist)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(titles(release("Skerries").tracks), titles(pick(opened(home), 0)));
    }

    @Test
    public void aSubsonicTrackPlaysFromItsStreamUrl() throws Exception {
        MonoListActivity pl = (MonoListActivity) open(connected(), "Random 50");
        pl.findViewById(R.id.t_play).performClick();
        Host.until(() -> DeviceMediaStore.playing() != null);
        // The player must receive the server's stream URL for the logged-in user, ending with the
        // first track's Subsonic id. The query parameters in between are matched loosely.
        assertTrue(DeviceMediaStore.playing().matches("http://localhost:4040/rest/stream\\.view\\?u=admin&.*&id=" + pl._playlist.getTracks().get(0).getIdSubsonic()));
    }

    @Test
    public void aDownloadIsQueuedNotifiedSavedAndManaged() throws Exception {
        MonoHomeActivity home = connected();
        MonoListActivity list = (MonoListActivity) trackSearch(home, "skerries");
        com.pellalia.Track track = list._playlist.getTracks().get(0);
        // The test takes DeviceMediaStore's hold before starting the download, then waits until a
        // thread is queued on it. The notification can therefore be checked while the download
        // waits, and releasing the hold lets the save go on.
        DeviceMediaStore.hold().acquire();
        ListView rows = list.findViewById(R.id.thelist);
        Host.until(() -> rows.getChildCount() > 0);
        rows.getChildAt(0).findViewById(R.id.rowTextView).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(44, 0); // "Download"
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.until(() -> DeviceMediaStore.hold().hasQueuedThreads());
        Notification shown = shadowOf(nm).getNotification(MusicDownloadConsumer.NID);
        // The notification under MusicDownloadConsumer.NID carries the track title as its text.
        assertEquals(track.getTitle(), shown.extras.getString(Notification.EXTRA_TEXT));
        DeviceMediaStore.hold().release();
        // The download map entry, keyed by "s" and the track's Subsonic id, appears once the file
        // is saved. That file must begin with the RIFF header.
        Host.until(() -> MonoSubsonic.getEntryFromDownloadMap("s", track.getIdSubsonic()) != null);
        File file = new File(MonoSubsonic.getEntryFromDownloadMap("s", track.getIdSubsonic()).trackFile);
        assertEquals("RIFF", new String(Files.readAllBytes(file.toPath()), 0, 4));
        // The download notification must be gone once the save has finished.
        Host.until(() -> shadowOf(nm).getNotification(MusicDownloadConsumer.NID) == null);

        subsonicMenu(home, "Downloads");
        // The downloads dialog is added to the support fragment manager under the tag "some_name".
        Host.until(() -> home.getSupportFragmentManager().findFragmentByTag("some_name") != null);
        ManageDownloadsDialog downloads = (ManageDownloadsDialog) home.getSupportFragmentManager().findFragmentByTag("some_name");
        RecyclerView grid = downloads.getView().findViewById(R.id.thelist);
        Host.until(() -> grid.findViewHolderForAdapterPosition(0) != null);
        // Each grid cell shows the artist and the title on two lines.
        assertTrue(Host.visibleTexts(grid).contains(track.getArtist() + "\n" + track.getTitle()));
        touch(downloads.getView().findViewById(R.id.play));
        MonoListActivity played = (MonoListActivity) opened(home);
        played.findViewById(R.id.t_play).performClick();
        Host.until(() -> DeviceMediaStore.playing() != null);
        // The downloaded track must play from its media store URI, built from the entry's msID,
        // rather than from the stream URL.
        assertEquals("content://media/external/audio/media/" + MonoSubsonic.getEntryFromDownloadMap("s", track.getIdSubsonic()).msID, DeviceMediaStore.playing());
        // Clicking the tile selects it for the delete button. After the delete, the file and every
        // map entry must be gone.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mainHolder).performClick();
        touch(downloads.getView().findViewById(R.id.delete));
        assertFalse(file.exists());
        assertEquals(0, MonoSubsonic.getDownloadedTrackMapSize());
    }

    private static Activity trackSearch(Activity home, String text) throws Exception {
        subsonicMenu(home, "Track Search");
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        // Finds the first EditText in the dialog's view tree, wherever it sits.
        find(search.getWindow().getDecorView(), EditText.class).setText(text);
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return opened(home);
    }

    private static void touch(View button) {
        // Sends a down and then an up event at the origin, because these dialog buttons are driven
        // by raw touch events here rather than by performClick.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static ListView search(MonoHomeActivity home, String mode, String text) {
        // setTxtIndex picks the search mode by its label before any text is typed, so the
        // suggestions come from that mode.
        home.setTxtIndex(mode);
        ((EditText) home.findViewById(R.id.artist)).setText(text);
        return home.findViewById(R.id.thelist);
    }

    private static List<Data.Release> releases() {
        List<Data.Release> l = new ArrayList<>();
        for (Data.Artist a : Data.ARTISTS) l.addAll(a.releases);
        return l;
    }

    private static Data.Release release(String title) {
        // Returns the first release with that exact title; a missing title fails the test.
        for (Data.Release r : releases()) if (r.title.equals(title)) return r;
        throw new AssertionError("no release " + title);
    }

    private static MonoHomeActivity connected() throws Exception {
        MonoHomeActivity home = Given.home(true);
        MonoSubsonicActivity s = (MonoSubsonicActivity) open(home, "Config");
        login(s, "secret");
        Host.until(() -> status(s).contains("Connection Good"));
        return home;
    }

    /** Opens "Subsonic .." in Home's sliding menu, picks the item and follows the screen it opens. */
    private static Activity open(Activity home, String item) throws Exception {
        subsonicMenu(home, item);
        return opened(home);
    }

    /** Opens "Subsonic .." in Home's sliding menu and picks the item. */
    private static void subsonicMenu(Activity home, String item) throws Exception {
        // The home options item opens the sliding menu. Selecting its last row scrolls the list so
        // the "Subsonic .." row gets laid out, and click is retried until it finds that row and
        // clicks it.
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ListView list = ((ListFragment) ((AppCompatActivity) home).getSupportFragmentManager().findFragmentById(R.id.slidingmenu)).getListView();
        list.setSelection(list.getCount() - 1);
        Host.until(() -> click(list, "Subsonic .."));
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(item)) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
    }

    private static Activity opened(Activity from) throws Exception {
        // Waits until from has started an activity, then Host.follow turns that start into the
        // Activity that is returned.
        Host.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Host.follow(from);
    }

    /** Clicks the first entry of a grid of playlists or albums and follows the playlist it opens. */
    private static Activity pick(Activity grid, int position) throws Exception {
        RecyclerView list = grid.findViewById(R.id.thelist);
        // Grid cells are bound only after loading, so the test waits for a holder at the position
        // before clicking its mainHolder.
        Host.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.mainHolder).performClick();
        return opened(grid);
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        // Searches depth-first and returns the first view of the class, or null when there is
        // none.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    private static List<String> sorted(List<String> l) {
        // Sorts the list in place in natural order and returns the same list.
        l.sort(null);
        return l;
    }

    private static boolean click(View v, String text) {
        // Clicks the first TextView whose text equals text exactly and returns performClick's
        // result. It returns false when nothing matches, so the caller's condition holds only
        // after a click.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static void login(Activity s, String password) {
        if (shadowOf(s).peekNextStartedActivity() != null) { // the storage permission the screen asks for: granted
            // The started activity must be the permission request. It is consumed here before both
            // storage permissions are granted.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(s).getNextStartedActivity().getAction());
            shadowOf(s.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        ((EditText) s.findViewById(R.id.server)).setText("localhost");
        ((EditText) s.findViewById(R.id.port)).setText("4040");
        ((EditText) s.findViewById(R.id.user)).setText("admin");
        ((EditText) s.findViewById(R.id.password)).setText(password);
        // The test button uses the four fields set above; the status view then reports the result.
        s.findViewById(R.id.testbutton).performClick();
    }

    private static String status(Activity s) {
        return ((TextView) s.findViewById(R.id.status)).getText().toString();
    }

    private static List<String> titles(Activity playlist) {
        List<String> l = new ArrayList<>();
        // Reads the activity's loaded playlist rather than its rows, so the activity must be a
        // MonoListActivity.
        for (com.pellalia.Track t : ((MonoListActivity) playlist)._playlist.getTracks()) l.add(t.getTitle());
        return l;
    }

    private static List<String> titles(List<Data.Track> tracks) {
        List<String> l = new ArrayList<>();
        for (Data.Track t : tracks) l.add(t.title);
        return l;
    }

}
