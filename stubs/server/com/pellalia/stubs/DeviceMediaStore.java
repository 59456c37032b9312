// Android's media store provider (content://media, on SQLite) with its files, and what the media player learns of a data source.
package com.pellalia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Rows of content://media/external/audio/{media[/id], albums, artists, playlists[/id/members], albumart/album id}; a row
 * the app inserts gets a file of the store's own (as since Android 10), written through openFile. The player is told a
 * data source's length from the source itself (a WAV's header).
 */
public class DeviceMediaStore extends ContentProvider {
    private static DeviceMediaStore current;
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private final Semaphore hold = new Semaphore(1);
    private SQLiteDatabase db;
    private File dir;

    static void install() {
        current = Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        ShadowEnvironment.addExternalDir("emulated/0");
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> current.players.add(mp));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            String src = source(ds);
            try (InputStream in = src.startsWith("content:") ? new FileInputStream(current.path(Uri.parse(src)))
                    : src.startsWith("/") ? new FileInputStream(src) : new URL(src).openStream()) {
                ByteBuffer b = ByteBuffer.wrap(in.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
                // Only a source whose header starts with the expected WAV marker gets a length
                // here: data size at offset 40 times 1000 over byte rate at offset 28 (88200 bytes
                // at 88200 a second gives 1000 ms). Any other format, a header under 44 bytes or a
                // failed open gives null, while Android's player reads the length of any format it
                // supports.
                return b.getInt(0) == 0x46464952 ? new ShadowMediaPlayer.MediaInfo((int) (b.getInt(40) * 1000L / b.getInt(28)), 0) : null;
            } catch (Exception e) {
                return null;
            }
        });
    }

    private static String source(DataSource ds) {
        return ReflectionHelpers.getField(ds, "dataSource");
    }

    /** The data source of the player (made in this test) that plays, else null; "several" when more than one plays. */
    public static String playing() {
        List<String> l = new ArrayList<>();
        for (MediaPlayer mp : current.players)
            if (shadowOf(mp).isReallyPlaying()) l.add(source(shadowOf(mp).getDataSource()));
        return l.size() > 1 ? "several " + l : l.isEmpty() ? null : l.get(0);
    }

    public static boolean playing(long id) {
        return ("content://media/external/audio/media/" + id).equals(playing());
    }

    /** Lets the playing track run to its end. */
    public static void finish() {
        for (MediaPlayer mp : current.players)
            if (shadowOf(mp).isReallyPlaying()) ShadowLooper.idleMainLooper(mp.getDuration() + 1, TimeUnit.MILLISECONDS);
    }

    /** Held by a test, it keeps the store's inserts waiting. */
    public static Semaphore hold() {
        return current.hold;
    }

    /** The path of a track's file. */
    public static String file(long id) throws FileNotFoundException {
        return current.path(Uri.parse("content://media/external/audio/media/" + id)).getPath();
    }

    /** A music file of a second on the device (with a cover in its folder), in the store; its id. */
    public static long track(String artist, String album, long albumId, int number, String title) throws IOException {
        File f = new File(current.dir, artist + "/" + album + "/" + number + " " + title + ".wav");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(Streaming.wav(number)); }
        try (FileOutputStream out = new FileOutputStream(new File(f.getParentFile(), "cover.png"))) {
            Bitmap art = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            art.eraseColor(0xff000000 | (int) (albumId * 0x2f5e93));
            art.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues v = new ContentValues();
        v.put("title", title); v.put("artist", artist); v.put("album", album); v.put("album_id", albumId);
        v.put("track", number); v.put("duration", 1000); v.put("_data", f.getPath());
        v.put("_display_name", f.getName()); v.put("mime_type", "audio/x-wav"); v.put("is_music", 1);
        return current.db.insert("audio", null, v);
    }

    /** A playlist of these tracks, in this order; its id. */
    public static long playlist(String name, long... audioIds) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        long id = current.db.insert("playlists", null, v);
        for (int i = 0; i < audioIds.length; i++) {
            ContentValues m = new ContentValues();
            m.put("playlist_id", id); m.put("audio_id", audioIds[i]); m.put("play_order", i);
            current.db.insert("playlist_members", null, m);
        }
        return id;
    }

    @Override
    public boolean onCreate() {
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Music");
        db = SQLiteDatabase.create(null);
        for (String sql : new String[]{
                "create table audio(_id integer primary key, title, artist, album, album_id integer, track integer, duration integer, _data, _display_name, mime_type, is_music integer, relative_path)",
                "create table albumart(album_id integer primary key, _data)",
                "create view albums as select album_id _id, album, artist, (select _data from albumart where albumart.album_id = audio.album_id) album_art from audio group by album_id",
                "create view artists as select min(_id) _id, artist, count(distinct album_id) number_of_albums, count(*) number_of_tracks from audio group by artist",
                "create table playlists(_id integer primary key, name, _data)",
                "create table playlist_members(_id integer primary key, playlist_id integer, audio_id integer, play_order integer)",
                "create view members as select m._id, m.playlist_id, m.audio_id, m.play_order, a.title, a.artist, a.album_id, a.is_music from playlist_members m join audio a on a._id = m.audio_id"})
            db.execSQL(sql);
        return true;
    }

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
        if (!uri.getPathSegments().get(2).equals("media")) return null;
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues v) {
        if (uri.getPathSegments().get(2).equals("albumart")) {
            db.insert("albumart", null, v);
            return ContentUris.withAppendedId(uri, v.getAsLong("album_id"));
        }
        // An insert waits here while a test holds hold(), then hands the permit straight back;
        // Android's media store has no such pause.
        hold.acquireUninterruptibly();
        hold.release();
        v.put("album_id", DatabaseUtils.longForQuery(db, "select ifnull((select album_id from audio where album = ?), (select ifnull(max(album_id), 0) + 1 from audio))", new String[]{v.getAsString("album")}));
        // The file name is the title plus the MIME subtype taken literally (audio/mpeg gives
        // .mpeg), not the extension Android maps from the MIME type.
        v.put("_data", new File(Environment.getExternalStorageDirectory(), v.getAsString("relative_path") + "/" + v.getAsString("title") + "." + v.getAsString("mime_type").replaceFirst(".*/", "")).getPath());
        return ContentUris.withAppendedId(uri, db.insert("audio", null, v));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = path(uri);
        f.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    private File path(Uri uri) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return new File(c.getString(0));
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The uri is ignored and the selection always runs on the audio rows, so an id in the uri
        // doesn't narrow the delete, unlike Android's media store.
        return db.delete("audio", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // No row is changed and 0 is returned for every call, whereas Android's media store
        // applies the values to the matching rows.
        return 0;
    }
}
