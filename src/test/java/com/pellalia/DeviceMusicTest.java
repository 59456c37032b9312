/*
 * Drives Home under Robolectric through the on-device music paths: the Device Tracks, Albums and
 * Artists search modes and the device-playlist tile, all against the stubbed DeviceMediaStore.
 * Each test seeds the store, reaches a screen through the static helpers at the bottom, presses
 * play, then polls until the store reports each expected track id as playing. Calling
 * DeviceMediaStore.finish in between ends the current track, so the next poll proves the order of
 * playback. The helpers poll with Host.until because the app starts activities and binds
 * RecyclerView rows asynchronously, so next must follow the click that starts the screen.
 */
package com.pellalia;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pellalia.stubs.DeviceMediaStore;
import com.pellalia.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceMusicTest {
    @Test
    public void deviceTrackSearchFromHomeOpensThePlaylistAndPlaysTheFile() throws Exception {
        MonoHomeActivity home = Given.home(true);
        // The returned ids are what playing() is later checked against; only the first two tracks
        // share the searched artist, and the third is there to be left out.
        long a = DeviceMediaStore.track("Mara Quell", "Glasshouse", 7, 1, "Low Tide");
        long b = DeviceMediaStore.track("Mara Quell", "Glasshouse", 7, 2, "Paper Moon");
        DeviceMediaStore.track("Kilo Verse", "Concrete", 9, 1, "Blocks");

        // The query matches only the artist of a and b, so the playlist must hold exactly those
        // two tracks.
        search(home, "Device Tracks", "Mara");
        MonoPlaylistActivity pl = (MonoPlaylistActivity) next(home);
        // Titles come out in track-number order, 1 then 2.
        assertEquals(List.of("Low Tide", "Paper Moon"), List.of(pl._playlist.getTracks().get(0).getTitle(), pl._playlist.getTracks().get(1).getTitle()));
        // The list view's adapter must show as many rows as the playlist holds, here 2.
        assertEquals(2, ((ListView) pl.findViewById(R.id.thelist)).getAdapter().getCount());

        pl.findViewById(R.id.t_play).performClick();
        Host.until(() -> DeviceMediaStore.playing(a));
        // Ending the current track must move playback on to b, the next in the playlist.
        DeviceMediaStore.finish();
        Host.until(() -> DeviceMediaStore.playing(b));
    }

    @Test
    public void deviceArtistAndAlbumSearchesOpenTheAlbumAsAPlaylistInTrackOrder() throws Exception {
        MonoHomeActivity home = Given.home(true);
        // The tracks are inserted with track 2 first, so hearing first before second proves the
        // album plays in track-number order, not in insertion order.
        long second = DeviceMediaStore.track("Mara Quell", "Glasshouse", 7, 2, "Paper Moon");
        long first = DeviceMediaStore.track("Mara Quell", "Glasshouse", 7, 1, "Low Tide");
        DeviceMediaStore.track("Mara Quell", "Undertow", 8, 1, "Salt");
        DeviceMediaStore.track("Kilo Verse", "Concrete", 9, 1, "Blocks");

        // "house" matches one album title only; the trailing "|" is the card's empty last line
        // after newlines become "|".
        search(home, "Device Albums", "house");
        assertEquals(List.of("Mara Quell|Glasshouse|"), cards(next(home)));
        search(home, "Device Artists", "Mara");
        Activity albums = next(home);
        // Searching by artist lists both of that artist's albums and none of the other artist's.
        assertEquals(List.of("Mara Quell|Glasshouse|", "Mara Quell|Undertow|"), cards(albums));

        clickCard(albums, "Glasshouse");
        MonoPlaylistActivity pl = (MonoPlaylistActivity) next(albums);
        pl.findViewById(R.id.t_play).performClick();
        Host.until(() -> DeviceMediaStore.playing(first));
        DeviceMediaStore.finish();
        Host.until(() -> DeviceMediaStore.playing(second));
    }

    @Test
    public void devicePlaylistTileOpensTheDevicePlaylistsAndPlaysOneInItsOrder() throws Exception {
        MonoHomeActivity home = Given.home(true);
        long a = DeviceMediaStore.track("Mara Quell", "Glasshouse", 7, 1, "Low Tide");
        long b = DeviceMediaStore.track("Kilo Verse", "Concrete", 9, 1, "Blocks");
        long c = DeviceMediaStore.track("Oda Fenn", "Bare", 11, 1, "Chalk");
        long d = DeviceMediaStore.track("Oda Fenn", "Bare", 11, 2, "Dust");
        new java.io.File(new java.io.File(DeviceMediaStore.file(c)).getParentFile(), "cover.png").delete(); // no cover art
        // Members are given as d then c, against their track numbers, so playback must follow the
        // playlist's own order.
        DeviceMediaStore.playlist("Bare Bones", d, c);
        DeviceMediaStore.playlist("Night Drive", b, a);
        // The expected cards below leave this zero-track playlist out.
        DeviceMediaStore.playlist("Empty");

        tapTile(home, MonoHomeActivity.DEVICE_PLAYlISTS);
        Activity lists = next(home);
        // Each card shows the playlist name and its song count on separate lines.
        assertEquals(List.of("Bare Bones|2 songs", "Night Drive|2 songs"), cards(lists));
        clickCard(lists, "Bare Bones");
        MonoPlaylistActivity pl = (MonoPlaylistActivity) next(lists);
        pl.findViewById(R.id.t_play).performClick();
        Host.until(() -> DeviceMediaStore.playing(d));
        DeviceMediaStore.finish();
        Host.until(() -> DeviceMediaStore.playing(c));
    }

    /** The texts of the cards a grid screen (R.id.thelist) shows. */
    static List<String> cards(Activity a) throws Exception {
        // Every position is scrolled into view in turn, because a RecyclerView binds holders only
        // for laid-out positions.
        RecyclerView grid = a.findViewById(R.id.thelist);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) names.add(card(grid, i).getText().toString().replace("\n", "|"));
        return names;
    }

    static TextView card(RecyclerView grid, int i) throws Exception {
        // findViewHolderForAdapterPosition returns null until the scrolled-to position has been
        // laid out, hence the wait.
        grid.scrollToPosition(i);
        Host.until(() -> grid.findViewHolderForAdapterPosition(i) != null);
        return grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.placeName);
    }

    static void clickCard(Activity a, String name) throws Exception {
        RecyclerView grid = a.findViewById(R.id.thelist);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++)
            if (card(grid, i).getText().toString().contains(name)) {
                grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.mainHolder).performClick();
                return;
            }
        // Reached only when no card's text contains the name.
        fail("no card " + name);
    }

    /** A tap on Home's tile of this name. */
    static void tapTile(MonoHomeActivity home, String name) throws Exception {
        RecyclerView tiles = home.findViewById(R.id.launcher);
        for (int i = 0; i < tiles.getAdapter().getItemCount(); i++) {
            TextView t = card(tiles, i);
            if (!t.getText().toString().equals(name)) continue;
            View tile = tiles.findViewHolderForAdapterPosition(i).itemView;
            // Coordinates are the tile's centre in the grid's own space, since getX and getY are
            // relative to the parent RecyclerView.
            float x = tile.getX() + tile.getWidth() / 2f, y = tile.getY() + tile.getHeight() / 2f;
            long now = android.os.SystemClock.uptimeMillis();
            // Real touch events let the grid's own touch handling pick the tile; DOWN and UP share
            // one timestamp, so it reads as a short tap, not a long press.
            tiles.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            tiles.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, x, y, 0));
            return;
        }
        // Reached only when no tile's text equals the name exactly.
        fail("no tile " + name);
    }

    /** The activity the given one starts next, once it has started it (the app starts many from background threads). */
    static Activity next(Activity from) throws Exception {
        // peekNextStartedActivity leaves the intent in place, so it is still there for
        // Host.follow.
        Host.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Host.follow(from);
    }

    /** Picks the search mode in Home's mode dialog, types the text and presses Done. */
    static void search(MonoHomeActivity home, String mode, String text) throws Exception {
        home.findViewById(R.id.spinner1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView grid = dialog.findViewById(R.id.grid_view);
        // A mode's position in the dialog grid is its index in MonoApp.getSpinItems.
        int i = java.util.Arrays.asList(MonoApp.getSpinItems()).indexOf(mode);
        grid.scrollToPosition(i);
        Host.until(() -> grid.findViewHolderForAdapterPosition(i) != null);
        grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.mainHolder).performClick();
        TextView spin = home.findViewById(R.id.spinner1);
        // Typing waits until the spinner shows the chosen mode, so the search runs under that mode
        // rather than the previous one.
        Host.until(() -> mode.contentEquals(spin.getText()));
        TextView box = home.findViewById(R.id.artist);
        box.setText(text);
        // Done on the search box starts the search, just as Enter does.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
