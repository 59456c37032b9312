package com.pellalia;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pellalia.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceMusicTest {
    @Test
    public void deviceTrackSearchFromHomeOpensThePlaylistAndPlaysTheFile() throws Exception {
        MonoHomeActivity home = Given.home(true);
        Device d = Device.install();
        long a = d.track("Mara Quell", "Glasshouse", 7, 1, "Low Tide", 1);
        long b = d.track("Mara Quell", "Glasshouse", 7, 2, "Paper Moon", 1);
        d.track("Kilo Verse", "Concrete", 9, 1, "Blocks", 1);

        search(home, "Device Tracks", "Mara");
        MonoPlaylistActivity pl = (MonoPlaylistActivity) next(home);
        assertEquals(List.of("Low Tide", "Paper Moon"), List.of(pl._playlist.getTracks().get(0).getTitle(), pl._playlist.getTracks().get(1).getTitle()));
        assertEquals(2, ((ListView) pl.findViewById(R.id.thelist)).getAdapter().getCount());

        pl.findViewById(R.id.t_play).performClick();
        Host.until(() -> Device.playing(a));
        Device.finish();
        Host.until(() -> Device.playing(b));
    }

    @Test
    public void deviceArtistAndAlbumSearchesOpenTheAlbumAsAPlaylistInTrackOrder() throws Exception {
        MonoHomeActivity home = Given.home(true);
        Device d = Device.install();
        long second = d.track("Mara Quell", "Glasshouse", 7, 2, "Paper Moon", 1);
        long first = d.track("Mara Quell", "Glasshouse", 7, 1, "Low Tide", 1);
        d.track("Mara Quell", "Undertow", 8, 1, "Salt", 1);
        d.track("Kilo Verse", "Concrete", 9, 1, "Blocks", 1);

        search(home, "Device Albums", "house");
        assertEquals(List.of("Mara Quell|Glasshouse|"), cards(next(home)));
        search(home, "Device Artists", "Mara");
        Activity albums = next(home);
        assertEquals(List.of("Mara Quell|Glasshouse|", "Mara Quell|Undertow|"), cards(albums));

        clickCard(albums, "Glasshouse");
        MonoPlaylistActivity pl = (MonoPlaylistActivity) next(albums);
        pl.findViewById(R.id.t_play).performClick();
        Host.until(() -> Device.playing(first));
        Device.finish();
        Host.until(() -> Device.playing(second));
    }

    @Test
    public void devicePlaylistTileOpensTheDevicePlaylistsAndPlaysOneInItsOrder() throws Exception {
        MonoHomeActivity home = Given.home(true);
        Device d = Device.install();
        long a = d.track("Mara Quell", "Glasshouse", 7, 1, "Low Tide", 1);
        long b = d.track("Kilo Verse", "Concrete", 9, 1, "Blocks", 1);
        d.playlist("Night Drive", b, a);
        d.playlist("Empty");

        tapTile(home, MonoHomeActivity.DEVICE_PLAYlISTS);
        Activity lists = next(home);
        assertEquals(List.of("Night Drive|2 songs"), cards(lists));
        clickCard(lists, "Night Drive");
        MonoPlaylistActivity pl = (MonoPlaylistActivity) next(lists);
        pl.findViewById(R.id.t_play).performClick();
        Host.until(() -> Device.playing(b));
        Device.finish();
        Host.until(() -> Device.playing(a));
    }

    /** The texts of the cards a grid screen (R.id.thelist) shows. */
    static List<String> cards(Activity a) throws Exception {
        RecyclerView grid = a.findViewById(R.id.thelist);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) names.add(card(grid, i).getText().toString().replace("\n", "|"));
        return names;
    }

    static TextView card(RecyclerView grid, int i) throws Exception {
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
        fail("no card " + name);
    }

    /** A tap on Home's tile of this name. */
    static void tapTile(MonoHomeActivity home, String name) throws Exception {
        RecyclerView tiles = home.findViewById(R.id.launcher);
        for (int i = 0; i < tiles.getAdapter().getItemCount(); i++) {
            TextView t = card(tiles, i);
            if (!t.getText().toString().equals(name)) continue;
            View tile = tiles.findViewHolderForAdapterPosition(i).itemView;
            float x = tile.getX() + tile.getWidth() / 2f, y = tile.getY() + tile.getHeight() / 2f;
            long now = android.os.SystemClock.uptimeMillis();
            tiles.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            tiles.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, x, y, 0));
            return;
        }
        fail("no tile " + name);
    }

    /** The activity the given one starts next, once it has started it (the app starts many from background threads). */
    static Activity next(Activity from) throws Exception {
        Host.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Host.follow(from);
    }

    /** Picks the search mode in Home's mode dialog, types the text and presses Done. */
    static void search(MonoHomeActivity home, String mode, String text) throws Exception {
        home.findViewById(R.id.spinner1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView grid = dialog.findViewById(R.id.grid_view);
        int i = java.util.Arrays.asList(MonoApp.getSpinItems()).indexOf(mode);
        grid.scrollToPosition(i);
        Host.until(() -> grid.findViewHolderForAdapterPosition(i) != null);
        grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.mainHolder).performClick();
        TextView spin = home.findViewById(R.id.spinner1);
        Host.until(() -> mode.contentEquals(spin.getText()));
        TextView box = home.findViewById(R.id.artist);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * The device's side for the tests: Android's media store (a content provider on SQLite, as the platform's
     * is, answering the app's queries), audio files on disk, and what the media player needs to know of a
     * data source (read from the source itself: a WAV file's length).
     */
    static class Device extends ContentProvider {
        static Device current;
        private final List<android.media.MediaPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();
        private SQLiteDatabase db;
        private File dir;

        static Device install() {
            current = Robolectric.setupContentProvider(Device.class, "media");
            ShadowMediaPlayer.setCreateListener((mp, shadow) -> current.players.add(mp));
            ShadowMediaPlayer.setMediaInfoProvider(ds -> {
                try (InputStream in = open(source(ds))) {
                    byte[] head = new byte[44];
                    new DataInputStream(in).readFully(head);
                    ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                    return new ShadowMediaPlayer.MediaInfo((int) (b.getInt(40) * 1000L / b.getInt(28)), 0);
                } catch (Exception e) {
                    return null;
                }
            });
            return current;
        }

        static String source(org.robolectric.shadows.util.DataSource ds) {
            return org.robolectric.util.ReflectionHelpers.getField(ds, "dataSource");
        }

        private static InputStream open(String source) throws Exception {
            if (source.startsWith("content:"))
                try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(source), new String[]{"_data"}, null, null, null)) {
                    c.moveToFirst();
                    source = c.getString(0);
                }
            return source.startsWith("/") ? new java.io.FileInputStream(source) : new URL(source).openStream();
        }

        /** The data source of the player (made in this test) that plays, else null; "several" when more than one plays. */
        static String playing() {
            List<String> l = new ArrayList<>();
            for (android.media.MediaPlayer mp : current.players)
                if (shadowOf(mp).isReallyPlaying()) l.add(source(shadowOf(mp).getDataSource()));
            return l.size() > 1 ? "several " + l : l.isEmpty() ? null : l.get(0);
        }

        static boolean playing(long id) {
            return ("content://media/external/audio/media/" + id).equals(playing());
        }

        /** The path of a media store track's file. */
        static String file(long id) {
            try (Cursor c = current.query(Uri.parse("content://media/external/audio/media/" + id), new String[]{"_data"}, null, null, null)) {
                c.moveToFirst();
                return c.getString(0);
            }
        }

        /** Lets the playing track run to its end. */
        static void finish() {
            for (android.media.MediaPlayer mp : current.players)
                if (shadowOf(mp).isReallyPlaying()) org.robolectric.shadows.ShadowLooper.idleMainLooper(mp.getDuration() + 1, TimeUnit.MILLISECONDS);
        }

        /** A music file of some seconds on the device, in the media store; its id. */
        long track(String artist, String album, long albumId, int number, String title, int seconds) throws Exception {
            File f = new File(dir, artist + "/" + album + "/" + number + " " + title + ".wav");
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) { out.write(wav(seconds)); }
            try (FileOutputStream out = new FileOutputStream(new File(f.getParentFile(), "cover.png"))) {
                android.graphics.Bitmap art = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
                art.eraseColor(0xff000000 | (int) (albumId * 0x2f5e93));
                art.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            ContentValues v = new ContentValues();
            v.put("title", title); v.put("artist", artist); v.put("album", album); v.put("album_id", albumId);
            v.put("track", number); v.put("duration", seconds * 1000); v.put("_data", f.getPath());
            v.put("_display_name", f.getName()); v.put("mime_type", "audio/x-wav"); v.put("is_music", 1);
            return db.insert("audio", null, v);
        }

        long playlist(String name, long... audioIds) {
            ContentValues v = new ContentValues();
            v.put("name", name);
            long id = db.insert("playlists", null, v);
            for (int i = 0; i < audioIds.length; i++) {
                ContentValues m = new ContentValues();
                m.put("playlist_id", id); m.put("audio_id", audioIds[i]); m.put("play_order", i);
                db.insert("playlist_members", null, m);
            }
            return id;
        }

        static byte[] wav(int seconds) {
            int n = 8000 * seconds;
            ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
            return b.array();
        }

        @Override
        public boolean onCreate() {
            dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Music");
            db = SQLiteDatabase.create(null);
            for (String sql : new String[]{
                    "create table audio(_id integer primary key, title, artist, album, album_id integer, track integer, duration integer, _data, _display_name, mime_type, is_music integer)",
                    "create view albums as select album_id _id, album, artist, null album_art from audio group by album_id",
                    "create view artists as select min(_id) _id, artist, count(distinct album_id) number_of_albums, count(*) number_of_tracks from audio group by artist",
                    "create table playlists(_id integer primary key, name, _data)",
                    "create table playlist_members(_id integer primary key, playlist_id integer, audio_id integer, play_order integer)",
                    "create view members as select m._id, m.playlist_id, m.audio_id, m.play_order, a.title, a.artist, a.album_id, a.is_music from playlist_members m join audio a on a._id = m.audio_id",
                    "create table albumart(album_id integer, _data)"})
                db.execSQL(sql);
            return true;
        }

        /** content://media/external/audio/{media[/id], albums, artists, playlists[/id/members], albumart/id} */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> p = uri.getPathSegments();
            String table = p.get(2), where = selection;
            if (table.equals("media")) table = "audio";
            if (table.equals("albumart")) where = DatabaseUtils.concatenateWhere(where, "album_id = " + Long.parseLong(p.get(3)));
            else if (table.equals("playlists") && p.size() > 4) {
                table = "members";
                where = DatabaseUtils.concatenateWhere(where, "playlist_id = " + Long.parseLong(p.get(3)));
                if (sort == null) sort = "play_order";
            } else if (p.size() > 3) where = DatabaseUtils.concatenateWhere(where, "_id = " + Long.parseLong(p.get(3)));
            return db.query(table, projection, where, args, null, null, sort);
        }

        @Override
        public String getType(Uri uri) {
            try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                if (!c.moveToFirst()) throw new java.io.FileNotFoundException(uri.toString());
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
