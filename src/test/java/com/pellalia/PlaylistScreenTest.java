/*
 * Tests the playlist screen using device tracks by one artist. It covers the row and transport
 * buttons, row menu moves, deletes and drags, shuffle, the playlist clipboard with its confirm
 * dialogs, sharing, and the artist submenu. devicePlaylist seeds DeviceMediaStore and opens the
 * list from Home's device search. The other helpers read titles from the activity's _playlist
 * rather than from views, wait for rows to show the current tracks, pick popup menu items through
 * PlaybackTest.menu, and answer the latest dialog.
 */
package com.pellalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.pellalia.stubs.DeviceMediaStore;
import com.pellalia.stubs.Data;
import com.pellalia.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    @Test
    public void rowsShowTheTracksAndTheRowAndTransportButtonsPlayPauseAndSkip() throws Exception {
        long[] ids = new long[3];
        // devicePlaylist fills ids with the store ids of the tracks, in title order.
        MonoPlaylistActivity pl = devicePlaylist(ids, "Alder", "Birch", "Cedar");
        assertEquals(List.of("Alder", "Birch", "Cedar"), titles(pl));
        ListView rows = rows(pl, 3);
        assertTrue(Host.visibleTexts(rows).toString().contains("Birch"));

        rows.getChildAt(1).findViewById(R.id.imageButton).performClick();
        Host.until(() -> DeviceMediaStore.playing(ids[1]));
        // A second press on the playing row's button pauses it.
        rows.getChildAt(1).findViewById(R.id.imageButton).performClick();
        Host.until(() -> DeviceMediaStore.playing() == null);
        // The transport play button resumes the paused row, Birch, not the first row.
        pl.findViewById(R.id.t_play).performClick();
        Host.until(() -> DeviceMediaStore.playing(ids[1]));
        pl.findViewById(R.id.t_next).performClick();
        Host.until(() -> DeviceMediaStore.playing(ids[2]));
        pl.findViewById(R.id.t_prev).performClick();
        Host.until(() -> DeviceMediaStore.playing(ids[1]));

        rowMenu(rows, 0, "Play Next"); // Alder plays next, then the list goes on
        DeviceMediaStore.finish();
        Host.until(() -> DeviceMediaStore.playing(ids[0]));
        DeviceMediaStore.finish();
        // After Alder, playback goes on with Cedar, the track after Birch, and not with Birch,
        // which follows Alder in the list.
        Host.until(() -> DeviceMediaStore.playing(ids[2]));
    }

    @Test
    public void rowMenusMoveAndDeleteTracksAndDragAndShuffleReorderThem() throws Exception {
        MonoPlaylistActivity pl = devicePlaylist(new long[4], "Alder", "Birch", "Cedar", "Dogwood");
        ListView rows = rows(pl, 4);
        // Top moves Cedar to the front; Bottom then moves Cedar, now row 0, to the end, and Delete
        // removes Birch at row 1.
        rowMenu(rows, 2, "Top");
        Host.until(() -> titles(pl).equals(List.of("Cedar", "Alder", "Birch", "Dogwood")));
        rowMenu(rows, 0, "Bottom");
        Host.until(() -> titles(pl).equals(List.of("Alder", "Birch", "Dogwood", "Cedar")));
        rowMenu(rows, 1, "Delete");
        Host.until(() -> titles(pl).equals(List.of("Alder", "Dogwood", "Cedar")));

        View from = rows.getChildAt(0), to = rows.getChildAt(2);
        // Dragging Alder from row 0 onto row 2 gives Dogwood, Cedar, Alder.
        touch(rows, MotionEvent.ACTION_DOWN, from.getTop() + from.getHeight() / 2f);
        touch(rows, MotionEvent.ACTION_MOVE, to.getTop() + to.getHeight() / 2f);
        touch(rows, MotionEvent.ACTION_UP, to.getTop() + to.getHeight() / 2f);
        assertEquals(List.of("Dogwood", "Cedar", "Alder"), titles(pl));

        pl.findViewById(R.id.t_shuffle).performClick();
        List<String> shuffled = titles(pl);
        // The shuffle order is random, so only the set of titles is compared, after sorting.
        shuffled.sort(null);
        assertEquals(List.of("Alder", "Cedar", "Dogwood"), shuffled);
        // After a shuffle, each track's stored position matches its new index.
        for (int i = 0; i < 3; i++) assertEquals(i, pl._playlist.getTracks().get(i).getPosition());
    }

    @Test
    public void theClipboardTakesRowsAndPlaylistsAndIsClearedOnlyOnConfirm() throws Exception {
        MonoPlaylistActivity pl = devicePlaylist(new long[2], "Alder", "Birch");
        // Birch goes to the clipboard first, and appending the whole playlist adds Alder and Birch
        // after it.
        rowMenu(rows(pl, 2), 1, "To Clipboard");
        actionMenu(pl, "Copy To Clipboard");
        dialogButton(DialogInterface.BUTTON_POSITIVE, "Append Playlist to Clipboard?");
        actionMenu(pl, "Clipboard");
        MonoPlaylistActivity clip = (MonoPlaylistActivity) DeviceMusicTest.next(pl);
        assertEquals(List.of("Birch", "Alder", "Birch"), titles(clip));

        actionMenu(clip, "Last Playlist");
        // Last Playlist opens the list the clipboard was built from, not the clipboard.
        assertEquals(List.of("Alder", "Birch"), titles((MonoListActivity) DeviceMusicTest.next(clip)));
        clip.findViewById(R.id.trash).performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE, "Clear Playlist Clipboard?");
        // Cancelling the dialog leaves all three clipboard tracks in MonoApp.mainPlaylist.
        assertEquals(3, MonoApp.mainPlaylist.getTracks().size());
        clip.findViewById(R.id.trash).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE, "Clear Playlist Clipboard?");
        assertEquals(0, MonoApp.mainPlaylist.getTracks().size());
        // Confirming empties both the stored clipboard and the rows shown on screen.
        assertEquals(0, clip.getBaseAdapter().getCount());

        pl.findViewById(R.id.t_play).performClick();
        // Once the original list plays, Playing Now opens it again with the same two tracks.
        actionMenu(pl, "Playing Now");
        assertEquals(List.of("Alder", "Birch"), titles((MonoListActivity) DeviceMusicTest.next(pl)));
    }

    @Test
    public void shareBuildsTheListsTextAndRowMenusStartTheirFetchers() throws Exception {
        MonoPlaylistActivity pl = devicePlaylist(new long[2], "Alder", "Birch");
        pl.onOptionsItemSelected(new RoboMenuItem(R.id.item_share));
        // The shared text numbers each line with two digits and a full stop, and shows it as
        // artist - title.
        String text = "Mono Playlist 'MediaStore Playlist'\nposted by 'listener' from Mono\n\nhttp://musicapp.example\n-------\n"
                + "01. Mara Quell - Alder\n02. Mara Quell - Birch\n";
        assertEquals(text, shared(pl));
        // Sharing the list also puts the same text on the system clipboard.
        assertEquals(text, ((ClipboardManager) pl.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        rowMenu(rows(pl, 2), 1, "Share");
        assertEquals("I'm checking out Birch by Mara Quell on Mono \nhttp://musicapp.example", shared(pl));

        // Artist... opens a submenu, and its Last.fm item opens that artist's top tracks, whose
        // first five must follow Data's order.
        rowMenu(rows(pl, 2), 0, "Artist...");
        PlaybackTest.menu("Last.fm Top Tracks");
        List<String> top = new ArrayList<>();
        for (Data.Track t : Data.artist("Mara Quell").tracks()) top.add(t.title);
        assertEquals(top.subList(0, 5), titles((MonoListActivity) DeviceMusicTest.next(pl)).subList(0, 5));
    }

    /** A playlist of device tracks by one artist, opened from Home's device track search; their ids into ids. */
    private static MonoPlaylistActivity devicePlaylist(long[] ids, String... titles) throws Exception {
        MonoHomeActivity home = Given.home(true);
        // Each title becomes track i + 1 on the same album; ids must be at least as long as
        // titles.
        for (int i = 0; i < titles.length; i++) ids[i] = DeviceMediaStore.track("Mara Quell", "Glasshouse", 7, i + 1, titles[i]);
        DeviceMusicTest.search(home, "Device Tracks", "Mara");
        return (MonoPlaylistActivity) DeviceMusicTest.next(home);
    }

    private static List<String> titles(MonoListActivity pl) {
        List<String> l = new ArrayList<>();
        for (com.pellalia.Track t : pl._playlist.getTracks()) l.add(t.getTitle());
        return l;
    }

    private static ListView rows(Activity pl, int n) throws Exception {
        ListView rows = pl.findViewById(R.id.thelist);
        // Waits until exactly n rows are laid out, so callers can index children safely.
        Host.until(() -> rows.getChildCount() == n);
        return rows;
    }

    /** Picks an item of a row's menu, once the row shows the playlist's track there. */
    private static void rowMenu(ListView rows, int row, String item) throws Exception {
        // The row's tag is compared by identity with the playlist track at that index, so a row
        // still showing the order from before a move is not clicked.
        Host.until(() -> rows.getChildAt(row).findViewById(R.id.rowTextView).getTag() == ((MonoListActivity) rows.getContext())._playlist.getTracks().get(row));
        rows.getChildAt(row).findViewById(R.id.rowTextView).performClick();
        PlaybackTest.menu(item);
    }

    private static void actionMenu(Activity pl, String item) throws Exception {
        // The playlist action button opens the popup that holds the clipboard and playlist items.
        pl.onOptionsItemSelected(new RoboMenuItem(R.id.item_showplaylist));
        PlaybackTest.menu(item);
    }

    private static void dialogButton(int which, String message) throws Exception {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The message is checked before the button is pressed, so an unexpected dialog fails the
        // test instead of being answered.
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(which).performClick();
        // The condition always holds; the call only lets the dialog's action run before the caller
        // goes on.
        Host.until(() -> true);
    }

    private static void touch(ListView list, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Every event uses x = 5 and shares one timestamp for its down time and event time.
        list.onTouchEvent(MotionEvent.obtain(now, now, action, 5, y, 0));
    }

    /** The text of the share sheet the activity started last. */
    private static String shared(Activity a) {
        // getNextStartedActivity removes the intent it returns, so each share can be read only
        // once.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }
}
