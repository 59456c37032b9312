/*
 * Connects the app's track, album and playlist objects to Android's MediaStore audio tables. It
 * searches device tracks, albums, artists and playlists, turns the rows into Track, Release or
 * MonoPlaylist objects, and then opens a screen. Results reach that screen either through
 * MonoApp.startMonoPlaylistActivity or through static MonoApp cache fields read by the started
 * activity. Album art is taken first from the store's albumart table, then from the first jpg or
 * png beside the album's first track. Playlist art is a 2x2 mosaic saved as a PNG in a lazily
 * chosen cache folder. addTrack registers a downloaded file in the store and records it for
 * Subsonic, and removeTrackFromMediaStore deletes such a row by its file path.
 */
package com.pellalia;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.api.client.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class MediaStoreUtils {

    /**
     * Set once by _getImageCacheDir on first use and reused for the rest of the process;
     * clearImageCacheFile deletes the folder's files but leaves this reference in place.
     */
    private static File _imageCacheDir = null;
    /**
     * PX40 is the edge of one mosaic tile and PX80 the edge of the whole mosaic, so four PX40
     * tiles exactly fill the PX80 square in two rows of two. Both are converted from dp once, when
     * the class loads.
     */
    private static Integer PX40 = MonoApp.convertDpToPixels(40);
    private static Integer PX80 = MonoApp.convertDpToPixels(80);
    /**
     * Shared toast text for the SecurityException paths of the lookups, and for
     * showMediaStorePlaylists when getMediaStorePlaylists returns null.
     */
    private static String msg = "No access to the music on this device\nTurn on DEVICE FILES in Music Config";

    /**
     * Returns true only when write permission is already granted. Otherwise it asks for write and
     * read storage under MonoApp.MONO_PERMISSION_STORAGE and returns false at once, so the grant
     * result reaches the activity's permission callback, not this return value.
     */
    public static boolean checkMediaStorePermission(Activity act) {
        boolean has = ContextCompat.checkSelfPermission(MonoApp.getApp(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!has) {
            try {
                ActivityCompat.requestPermissions(act,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        MonoApp.MONO_PERMISSION_STORAGE);
            }
            catch (Exception ex) {
                ex.getMessage();
            }
            return false;
        }
        return true;
    }

    /**
     * Removes every double quote from the title, so a title with quotes can still match a store
     * row whose title lacks them; null goes in and comes out as null.
     */
    private static String _cleanTitle (String title) {
        if (title != null)
             return title.replace("\"", "");
        return null;
    }

    /**
     * Finds a music row by artist and title and returns its _ID, or null when nothing matches, the
     * query yields no cursor, or any exception occurs. As side effects it sets the track's path
     * from the row and, if add_albumart is set, replaces the track's images with the resolved
     * album art. A SecurityException also shows a toast.
     */
    public static String getMediaStoreID(Track track, boolean add_albumart) {

        String trackid = null;
        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DATA };
        String selection =  MediaStore.Audio.Media.IS_MUSIC + "=1 AND " +
                            MediaStore.Audio.Media.ARTIST + " LIKE ?" +
                            " AND " +
                            MediaStore.Audio.Media.TITLE + " LIKE ?";
        // The artist is matched as a substring after the "The" cleanup, e.g. "The Cure" becomes
        // "%Cure%". The title gets no wildcards, so it has to match the whole stored title,
        // although any % or _ inside it still act as LIKE wildcards.
        String[] selectionArgs = new String[] {
                "%" + removeLeadingAndTrailingThe(track.getArtist()) + "%",
                _cleanTitle(track.getTitle()) };

        try {
            Cursor cur = MonoApp.getApp().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    MediaStore.Audio.Media.TITLE + " ASC"
            );

            if (cur == null) {
                return null;
            }

            // Rows are sorted by title, so when several rows match, the first title in that order
            // supplies the path, the art and the id.
            cur.moveToFirst();
            if (!cur.isAfterLast()) {
                track.setPath(cur.getString(cur.getColumnIndex(projection[4])));
                if (add_albumart) {
                    Long albumID = cur.getLong(cur.getColumnIndex(projection[3]));
                    if (albumID != null) {
                        // Folder fallback is enabled, so the art may come from the store or from
                        // an image beside the track, and may be null.
                        String art = getAlbumArtPath(albumID, true);
                        track.setImages(new ReleaseImages(art));
                    }
                }
            }

            // Moves back to the same first row, so the returned id belongs to the row whose path
            // was set above.
            cur.moveToFirst();
            if (!cur.isAfterLast()) {
                trackid = cur.getString(cur.getColumnIndex(projection[0]));
            }
            cur.close();

        } catch (SecurityException se) {
            MonoContext.toastThis(MonoApp.getApp(), "Do not have permission to access the Media Store on this device. Turn off DEVICE FILES in Music Config", Toast.LENGTH_SHORT);
        } catch (Exception e) {
            e.getMessage();
        }

        return trackid;
    }

    /**
     * Strips a leading "The " and a trailing ", The", each at most once and case-sensitively. "The
     * Cure" gives "Cure", "Cure, The" gives "Cure", and "The Band, The" gives "Band". "The "
     * itself stays unchanged because the length must exceed 4, and "Thermals" stays unchanged. A
     * null artist throws NullPointerException.
     */
    public static String removeLeadingAndTrailingThe(String artist) {
        String a = artist;
        if (a.length() > 4 && a.substring(0, 4).equals("The ")) {
            a = a.substring(4);
        }
        int len = a.length();
        if (len > 5 && a.substring(len-5, len).equals(", The")) {
            a = a.substring(0, len-5);
        }
        return a;
    }

    /**
     * The Integer is unboxed, so a null id throws NullPointerException before any lookup.
     */
    public static String getCoverArtFromAlbumID(Integer idAlbum, boolean outside_album_folder) {
        return getAlbumArtPath((long)idAlbum, outside_album_folder);
    }

    /**
     * The text must be a decimal number; Long.parseLong throws NumberFormatException for null or
     * non-numeric ids.
     */
    public static String getCoverArtFromAlbumID(String idAlbum, boolean outside_album_folder) {
        return getAlbumArtPath(Long.parseLong(idAlbum), outside_album_folder);
    }

    public static String getAlbumArtPath(Long idAlbum, boolean outside_album_folder) {

        String path = null;
        // This first search is for media store stored image
        Cursor cur = null;
        try {
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, idAlbum);

            // A null cursor makes the next line throw; the catch below leaves path null, so the
            // folder fallback still runs.
            cur = MonoApp.getApp().getContentResolver().query(albumArtUri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
            int albumArtCol = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);

            if (cur.moveToFirst()) {
                path = cur.getString(albumArtCol);
                if (path != null) {
                    path = "file://" + path;
                }
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            if (cur != null) cur.close();
        }

        // This search is for album art found in the track folder
        if (outside_album_folder && path == null) {
            // A null result means no music row belongs to the album, and then no folder search
            // happens.
            String art_path = getFirstTrackPathFromAlbumId(idAlbum);
            if (art_path != null) {
                // Any .jpg wins over any .png; png files are only searched when the folder holds
                // no jpg.
                String art = findCoverArt(art_path, "jpg");
                if (art == null) {
                    art = findCoverArt(art_path, "png");
                }
                path = art;
            }
        }
        return path;
    }

    /**
     * Returns the DATA path of the first music row of the album, in the provider's default order,
     * or null when there is no row or an error occurs. A null idAlbum drops the album filter, so
     * the first music file on the whole device is returned.
     */
    private static String getFirstTrackPathFromAlbumId(Long idAlbum) {

        Cursor cur = null;
        String path = null;

        String where  = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        // If not all
        if (idAlbum != null) {
            where = where + " and " + MediaStore.Audio.Media.ALBUM_ID + " = " + idAlbum;
        }

        final String[] FETCH_COLUMNS = new String[]{
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID
        };
        try {
            cur = MonoApp.getApp().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    FETCH_COLUMNS,
                    where,
                    null,
                    null
            );
            if (cur != null) {
                cur.moveToFirst();
                if (!cur.isAfterLast()) {
                    path = cur.getString(cur.getColumnIndex(FETCH_COLUMNS[0]));
                }
            }
        }
        catch (Exception ex) {
            Log.e("Media", ex.toString());
        }
        finally {
            if (cur != null) {
                cur.close();
            }
        }
        return path;
    }

    /**
     * Lists the files in the track's folder whose names end in "." plus the extension, ignoring
     * case, so "Cover.JPG" and "folder.jpg" both match "jpg". The first entry returned by
     * listFiles is used; File.listFiles promises no order, so with several images the chosen one
     * can differ between devices. Returns null for an empty or null path, a pathless parent, an
     * unreadable folder or no match.
     */
    private static String findCoverArt(String track_path, final String extension) {
        String art = null;
        if (track_path == null || track_path.isEmpty()) {
            return art;
        }
        File file = new File(track_path);
        if (file.getParent() != null)
        {
            File dir = file.getParentFile();
            if (dir != null) {
                File[] list = dir.listFiles(new FilenameFilter() {
                    public boolean accept(File file, String name) {
                        return name.toLowerCase().endsWith("." + extension);
                    }
                });
                if (list != null && list.length > 0) {
                    File file1 = list[0];
                    if (file1 != null && file1.exists()) {
                        art = "file://" + file1.getPath();
                    }
                }
            }
        }
        return art;
    }

    /**
     * Runs a substring search over titles and artists and builds one playlist from the hits. With
     * no hits it only stops the busy spinner and shows no toast.
     */
    public static void loadTracksFromMediaStore(Activity act, String title) {
        LinkedList<QueryItem> items_fetched = new LinkedList<QueryItem>();
        lookupDeviceTrack(items_fetched, title);
        if (items_fetched.size() > 0) {
            loadTracksFromMediaStore(act, items_fetched);
        }
        else {
            BusySpin.stop();
        }
    }

    /**
     * Turns each item into a Track in list order, with positions 0, 1, 2 and so on, and passes the
     * same art path to all four image slots of the Track constructor. Each item needs a numeric
     * idAlbum, because Long.parseLong throws otherwise. The spinner is stopped after the playlist
     * screen is started or the empty-result toast is shown.
     */
    public static void loadTracksFromMediaStore(Activity act, LinkedList<QueryItem> media_items) {

        int posn = 0;
        MonoPlaylist plist = new MonoPlaylist(null, "MediaStore Playlist", "", "MediaStore", "", "0", "", "MediaStore Playlist", null);
        for (QueryItem media_item : media_items) {
            Long idalbum = Long.parseLong(media_item.idAlbum);
            String art = getAlbumArtPath(idalbum, true);
            Track t = new Track(media_item.artist, null, media_item.track, null, null, 0, posn++, null, art, art, art, art, null, null, 0);
            // The file type comes from the provider's MIME type for this track id; see
            // _getTrackFileType.
            t.setFileType(_getTrackFileType(media_item.idTrack));
            t.setSource("MediaStore");
            t.setPinState(Track.PINSTATE.FILE);
            t.setIdMediaStore(media_item.idTrack);
            t.setPath(media_item.trackpath);
            // Marks the art as a local file only when a path was found, either from the store or
            // from the track's folder.
            if (art != null) {
                t.setArtIsLocal(true);
            }
            plist.getTracks().add(t);
        }

        if (plist.length() > 0) {
            MonoApp.startMonoPlaylistActivity(plist);
        }
        else {
            MonoContext.toastThis(act, "MediaStore: No tracks found", Toast.LENGTH_SHORT);
        }
        BusySpin.stop();
    }

    /**
     * Returns the ALBUM_ID of the row with this _ID as text, or null when there is no cursor, no
     * row or an exception. The id is written into the selection text as is, so it has to be
     * numeric.
     */
    public static String getAlbumIDFromTrackID(String trackID) {

        String album_id = null;

        String[] proj3 = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM_ID };
        String where3 = MediaStore.Audio.Media._ID + " = " + trackID ;

        try {
            Cursor cur3 = MonoApp.getApp().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    proj3,
                    where3,
                    null,
                    MediaStore.Audio.Media.TITLE + " ASC",
                    null
            );

            if (cur3 != null) {
                cur3.moveToFirst();
                if (!cur3.isAfterLast()) {
                    album_id = cur3.getString(cur3.getColumnIndex(proj3[1]));
                }
                cur3.close();
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return album_id;
    }

    /**
     * Same single-row lookup as getAlbumIDFromTrackID, but it returns the DATA file path.
     * getMediaStorePlaylistTracks uses it because its member query does not project DATA.
     */
    public static String getPathForTrackID(String trackID) {

        String path = null;

        String[] proj = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA };
        String where = MediaStore.Audio.Media._ID + " = " + trackID ;

        try {
            Cursor cur = MonoApp.getApp().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    proj,
                    where,
                    null,
                    MediaStore.Audio.Media.TITLE + " ASC",
                    null
            );

            if (cur != null) {
                cur.moveToFirst();
                if (!cur.isAfterLast()) {
                    path = cur.getString(cur.getColumnIndex(proj[1]));
                }
                cur.close();
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return path;
    }

    /**
     * Builds the track's content URI from its id, asks the resolver for the MIME type, and maps
     * that type to an extension with MimeTypeMap. "audio/mpeg" gives "mp3" this way. When the map
     * has no extension for the type, the text after "audio/" is used instead.
     */
    private static String _getTrackFileType(String trackID) {

        MimeTypeMap map = MimeTypeMap.getSingleton();
        String filetype = null;
        String mime_type = null;

        Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + trackID);
        ContentResolver contentResolver = MonoApp.getApp().getContentResolver();
        mime_type = contentResolver.getType(uri);

        filetype = map.getExtensionFromMimeType(mime_type);
        if (filetype == null) {
            // "audio/x-ape" splits into "" and "x-ape", so the type becomes "x-ape"; a MIME type
            // without "audio/" gives one piece and the type stays null.
            String[] split = mime_type.split("audio/");
            if (split.length > 1) {
                filetype = split[1];
            }
        }
        return filetype;
    }

    /**
     * Loads every music row of one album, or of all music when idAlbum is null, into a playlist
     * ordered by track number, then opens it. It runs on the caller's thread and does one or more
     * art lookups per row. Any exception stops the spinner and shows the same "No tracks found"
     * toast as an empty album.
     */
    public static void loadAlbumFromMediaStore(Activity act, String artist, String album, String idAlbum) {

        int posn = 0;
        Cursor cur = null;

        String where  = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        // If not all
        if (idAlbum != null) {
            where = where + " and " + MediaStore.Audio.Media.ALBUM_ID + " = " + idAlbum;
        }

        final String[] FETCH_COLUMNS = new String[]{
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID
        };
        try {
            cur = MonoApp.getApp().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    FETCH_COLUMNS,
                    where,
                    null,
                    MediaStore.Audio.AudioColumns.TRACK + " COLLATE LOCALIZED ASC"
            );

            if (cur != null) {

                String aname2 = "MediaStore: " + album;
                MonoPlaylist plist = new MonoPlaylist(null, aname2, "", "MediaStore", "", "0", "", aname2, null);
                SortedMap<Integer, Track> map = new TreeMap<>();

                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    String sArtist = cur.getString(cur.getColumnIndex(FETCH_COLUMNS[2]));
                    String title = cur.getString(cur.getColumnIndex(FETCH_COLUMNS[0]));
                    String id_mstore = cur.getString(cur.getColumnIndex(FETCH_COLUMNS[1]));
                    // Art is looked up again for each row, even though all rows share the album
                    // when idAlbum is given.
                    Long albumID = cur.getLong(cur.getColumnIndex(FETCH_COLUMNS[8]));
                    cur.getString(cur.getColumnIndex(FETCH_COLUMNS[3]));
                    String art = getAlbumArtPath(albumID, true);
                    Track t = new Track(sArtist, null, title, null, null, 0, posn++, null, art, art, art, art, null, null, 0);
                    Track track = t;
                    if (art != null) {
                        t.setArtIsLocal(true);
                    }
                    track.setFileType(_getTrackFileType(id_mstore));
                    track.setSource("MediaStore");
                    track.setIdMediaStore(id_mstore);
                    track.setPinState(Track.PINSTATE.FILE);
                    track.setPath(cur.getString(cur.getColumnIndex(FETCH_COLUMNS[3])));

                    // The map key is the TRACK value parsed as an integer, and a non-numeric value
                    // throws into the catch below. When TRACK is null, posn++ supplies the key,
                    // which also moves posn a second step. Equal keys overwrite: with rows whose
                    // TRACK values are 3, 1 and null, the third row takes key 3 and replaces the
                    // first row in the map.
                    Integer trackNo = 0;
                    String trackNoStr = cur.getString(cur.getColumnIndex(FETCH_COLUMNS[6]));
                    if (trackNoStr != null) {
                        trackNo = Integer.parseInt(trackNoStr);
                    }
                    else {
                        trackNo = posn++;
                    }
                    map.put(trackNo, track);
                    cur.moveToNext();
                }

                // The map is walked in ascending key order and positions are renumbered from 0, so
                // gaps disappear: keys 1, 3 and 7 become positions 0, 1 and 2.
                Iterator it = map.entrySet().iterator();
                int i = 0;
                while (it.hasNext()) {
                    Map.Entry<Integer, Track> entry = (Map.Entry<Integer, Track>) it.next();
                    Track t = entry.getValue();
                    t.setPosition(i++);
                    plist.getTracks().add(t);
                }

                // With no music rows the playlist stays empty and a toast names the album.
                if (plist.length() > 0) {
                    MonoApp.startMonoPlaylistActivity(plist);
                }
                else {
                    MonoContext.toastThis(act, "MediaStore: No tracks found for '" + album + "'", Toast.LENGTH_SHORT);
                }
                cur.close();
                BusySpin.stop();
            }
        }
        catch (Exception ex) {
            Log.e("Media", ex.toString());
            BusySpin.stop();
            MonoContext.toastThis(act, "MediaStore: No tracks found for '" + album + "'", Toast.LENGTH_SHORT);
        }
        finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Appends one item per artist whose name contains the text, filling only artist and idArtist,
     * and returns the same list it was given. A SecurityException shows the shared toast; other
     * errors return the list as it is.
     */
    public static LinkedList<QueryItem> lookupDeviceArtist(LinkedList<QueryItem> list_item, String artist) {

        String[] projection = new String[] {
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS };
        String where =  MediaStore.Audio.Artists.ARTIST + " LIKE ?";
        String[] whereArgs = new String[] { "%" + artist + "%" };

        try {
            Cursor cursor = MonoApp.getApp().getContentResolver().query(
                    MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    projection,
                    where,
                    whereArgs,
                    MediaStore.Audio.Artists.ARTIST + " ASC",
                    null
            );

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    QueryItem item = new QueryItem();
                    item.artist = cursor.getString(cursor.getColumnIndex(projection[0]));
                    item.idArtist = cursor.getString(cursor.getColumnIndex(projection[1]));
                    list_item.add(item);
                    cursor.moveToNext();

                }
                cursor.close();
            }
        }
        catch (SecurityException e) {
            MonoContext.toastThis(MonoApp.getApp(), msg, Toast.LENGTH_SHORT);
        }
        catch (Exception ex) {
            ex.getMessage();
        }
        return list_item;
    }

    /**
     * With look_for_all false, it matches albums whose title or artist contains the text. With
     * true, the text has no wildcards, so the artist must match it in full. Albums that are null
     * or named VisualVoiceMail are skipped. If no album is kept, music rows from the Media table
     * for that exact artist are added instead, one item per track. Duplicates are removed last.
     */
    public static LinkedList<QueryItem> lookupDeviceAlbum(LinkedList<QueryItem> list_item, String text, Boolean look_for_all) {

        Boolean found_albums = false;
        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Artists.ARTIST };
        String where = MediaStore.Audio.Albums.ALBUM + " LIKE ?" + " OR " + MediaStore.Audio.Artists.ARTIST + " LIKE ?";
        String[] whereArgs = new String[] { "%" + text + "%", "%" + text + "%" };
        // All albums of exactly this artist
        if (look_for_all) {
            where = MediaStore.Audio.Artists.ARTIST + " LIKE ?";
            whereArgs = new String[] { text };
        }

        try {
            Cursor cursor = MonoApp.getApp().getContentResolver().query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    projection,
                    where,
                    whereArgs,
                    MediaStore.Audio.Media.ALBUM + " ASC",
                    null
            );

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    String album = cursor.getString(cursor.getColumnIndex(projection[1]));
                    if (album != null && !album.equalsIgnoreCase("VisualVoiceMail")) {
                        QueryItem item = new QueryItem();
                        item.album = cursor.getString(cursor.getColumnIndex(projection[1]));
                        item.albumart = cursor.getString(cursor.getColumnIndex(projection[2]));
                        item.artist = cursor.getString(cursor.getColumnIndex(projection[3]));
                        // On the albums table, _ID is the album's own id, so it is what gets
                        // stored as idAlbum.
                        item.idAlbum = cursor.getString(cursor.getColumnIndex(projection[0]));
                        list_item.add(item);
                        found_albums = true;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }

            // Also runs when the album query gave no cursor. In both modes the fallback matches
            // the artist exactly, because the text is bound without wildcards.
            if (!found_albums) {
                String where2 = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.ARTIST + " like ?";
                String[] whereArgs2 = new String[] { text };
                String[] proj2 = new String[]{
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.ALBUM_ID};
                cursor = MonoApp.getApp().getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        proj2,
                        where2,
                        whereArgs2,
                        null
                );
                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {

                        // Fallback items carry trackpath but no album art, and repeated tracks of
                        // one album produce identical items that _removeDuplicates collapses.
                        QueryItem item = new QueryItem();
                        item.album = cursor.getString(cursor.getColumnIndex(proj2[2]));
                        item.idAlbum = cursor.getString(cursor.getColumnIndex(proj2[4]));
                        item.artist = cursor.getString(cursor.getColumnIndex(proj2[1]));
                        item.trackpath = cursor.getString(cursor.getColumnIndex(proj2[3]));
                        list_item.add(item);
                        cursor.moveToNext();

                    }
                    cursor.close();
                }
            }
        }
        catch (SecurityException e) {
            MonoContext.toastThis(MonoApp.getApp(), msg, Toast.LENGTH_SHORT);
        }
        catch (Exception ex) {
            ex.getMessage();
        }
        // Runs even after a caught exception, over whatever the list holds by then, including
        // items added by earlier calls.
        _removeDuplicates(list_item);
        return list_item;
    }

    /**
     * Compares each item with every later one and keeps the first occurrence, so [A, B, A, A]
     * becomes [A, B]. After a removal, cnt2 is not advanced, because the next item has moved into
     * that index. LinkedList.get walks the list, so the cost grows quickly for long lists.
     */
    private static void _removeDuplicates(LinkedList<QueryItem> list_item) {

        int cnt = 0;
        int cnt2 = 0;
        while (cnt < list_item.size()) {
            cnt2 = cnt + 1;
            while (cnt2 < list_item.size()) {
                if(_matches(list_item.get(cnt), list_item.get(cnt2))) {
                    list_item.remove(cnt2);
                }
                else {
                    cnt2++;
                }
            }
            cnt++;
        }
    }

    /**
     * Items match when album, idAlbum and artist are all equal, case-sensitively. equals is called
     * on item0's fields, so those three must be non-null; this call sits outside
     * lookupDeviceAlbum's try block.
     */
    private static boolean _matches(QueryItem item0, QueryItem item1) {
        if (item0.album.equals(item1.album) &&
            item0.idAlbum.equals(item1.idAlbum) &&
            item0.artist.equals(item1.artist)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the query gives no cursor or throws before the list is made, and an empty
     * list when the device has no usable playlists. showMediaStorePlaylists treats these two
     * results differently. Each named playlist is converted through
     * _getMonoPlaylistFromPlaylistId, which drops playlists with no music members.
     */
    public static ArrayList<MonoPlaylist> getMediaStorePlaylists() {

        ArrayList<MonoPlaylist> plists = null;
        String[] proj = new String[] {
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.DATA };

        try {
            Cursor cur = MonoApp.getApp().getContentResolver().query(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    proj,
                    null,
                    null,
                    null,
                    null
            );

            if (cur != null) {
                plists = new ArrayList<>();
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    String aname = cur.getString(cur.getColumnIndex(proj[1]));
                    if (aname != null) {
                        Long id = cur.getLong(cur.getColumnIndex(proj[0]));
                        MonoPlaylist p = _getMonoPlaylistFromPlaylistId(aname, id);
                        if (p != null) {
                            plists.add(p);
                        }
                    }
                    cur.moveToNext();
                }
                cur.close();
            }
        }
        catch (SecurityException e) {
            MonoContext.toastThis(MonoApp.getApp(), msg, Toast.LENGTH_SHORT);
        }
        catch (Exception ex) {
            ex.getMessage();
        }
        return plists;
    }

    /**
     * Loads the members on a new thread and then opens the playlist screen; a null playlist does
     * neither, because the member loader returns early.
     */
    public static void loadPlaylistFromMediaStore(Activity act, final MonoPlaylist plist) {

        new Thread() {
            public void run() {

                getMediaStorePlaylistTracks(plist);
                if (plist != null) {
                    MonoApp.startMonoPlaylistActivity(plist);
                }
            }
        }.start();
    }

    /**
     * Replaces the playlist's tracks with one Track per music member, in the provider's default
     * order. The playlist id must be numeric, because it is parsed as a long. Each member costs
     * one more query for its path, plus the art lookups.
     */
    private static void getMediaStorePlaylistTracks(MonoPlaylist plist) {

        if (plist == null) {
            return;
        }

        int posn = 0;
        plist.setTracks(new ArrayList<Track>());
        Long playlistId = Long.parseLong(plist.getId());

        String[] proj = new String[] {
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.ARTIST,
                MediaStore.Audio.Playlists.Members.ALBUM_ID,
                MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.Playlists.Members._ID };

        Cursor cur = MonoApp.getApp().getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                proj,
                MediaStore.Audio.Playlists.Members.IS_MUSIC + " != 0 ",
                null,
                null
        );

        if (cur != null) {
            cur.moveToFirst();
            while (!cur.isAfterLast()) {

                String trackid = cur.getString(cur.getColumnIndex(proj[0]));
                String id_albumtrack = cur.getString(cur.getColumnIndex(proj[2]));
                String aname2 = cur.getString(cur.getColumnIndex(proj[1]));
                String title = cur.getString(cur.getColumnIndex(proj[3]));

                final String path = getPathForTrackID(trackid);
                // A member whose ALBUM_ID is null makes Long.parseLong throw, and this method has
                // no catch.
                String art = getAlbumArtPath(Long.parseLong(id_albumtrack), true);
                Track t = new Track(aname2, null, title, null, null, 0, posn++, null, art, art, art, art, null, null, 0);
                t.setFileType(_getTrackFileType(trackid));
                t.setSource("MediaStore");
                t.setPinState(Track.PINSTATE.FILE);
                t.setIdMediaStore(trackid);
                t.setPath(path);
                if (art != null) {
                    t.setArtIsLocal(true);
                }
                plist.getTracks().add(t);
                cur.moveToNext();
            }
            cur.close();
        }
    }

    /**
     * Starts the spinner on the caller's thread and queries on a new one. A null result gives the
     * permission toast, and an empty list gives "No Device Playlists Found"; both stop the
     * spinner. Otherwise the playlists go into MonoApp.cacheListPlaylists for the started
     * activity, and this method does not stop the spinner.
     */
    public static void showMediaStorePlaylists(final Activity act) {

        final Intent intent = new Intent(act, MonoOtherPlaylistsActivity.class);
        BusySpin.start(act);
        new Thread() {
            public void run() {

                ArrayList<MonoPlaylist> plists = getMediaStorePlaylists();
                if (plists == null) {
                    BusySpin.stop();
                    MonoContext.toastThis(act, msg, Toast.LENGTH_SHORT);
                }
                else if (plists != null && plists.size() > 0) {
                    intent.putExtra("type", "deviceplaylists");
                    MonoApp.cacheListPlaylists = plists;
                    act.startActivity(intent);
                }
                else {
                    BusySpin.stop();
                    MonoContext.toastThis(act, "No Device Playlists Found", Toast.LENGTH_SHORT);
                }
            }
        }.start();
    }

    /**
     * Returns null when _getPlaylistInfo finds no music members. Otherwise it builds a playlist
     * named "Local Playlist: " plus the store name, under the account name, with the mosaic art
     * and the member count as its indicated count.
     */
    private static MonoPlaylist _getMonoPlaylistFromPlaylistId(String aname, Long id) {

        MonoPlaylist mplaylist = null;
        MSPlaylistInfo playlistInfo = _getPlaylistInfo(id);
        if (playlistInfo != null) {
            String artistname = MonoApp.accountName();
            String pid = Long.toString(id);
            String pname = "Local Playlist: " + aname;

            mplaylist = new MonoPlaylist(pname, artistname, pid, aname, playlistInfo.art);
            mplaylist.setIndicatedCount(playlistInfo.trackcount);
        }

        return mplaylist;
    }

    /**
     * Counts the playlist's music members and collects up to four distinct album ids, in member
     * order, for the mosaic. Returns null when the query gives no cursor or the count is zero.
     */
    static MSPlaylistInfo _getPlaylistInfo (Long id) {

        MSPlaylistInfo pinfo = null;

        String[] proj = new String[] {
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members._ID, };

        Cursor cur = MonoApp.getApp().getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                proj,
                MediaStore.Audio.Playlists.Members.IS_MUSIC + " != 0 ",
                null,
                null
        );

        if(cur != null) {
            pinfo = new MSPlaylistInfo();

            pinfo.trackcount = cur.getCount();

            LinkedHashSet<String> art_albums = new LinkedHashSet<>();
            String trackid = null;
            String id_albumtrack = null;
            cur.moveToFirst();
            while (!cur.isAfterLast()) {

                trackid = cur.getString(cur.getColumnIndex(proj[0]));
                // Each member costs one query. Repeated album ids do not grow the set, so the loop
                // can read many members before it has four albums. A null album id counts as one
                // entry.
                id_albumtrack = MediaStoreUtils.getAlbumIDFromTrackID(trackid);
                art_albums.add(id_albumtrack);
                if (art_albums.size() == 4) {
                    break;
                }

                cur.moveToNext();
            }
            cur.close();

            if (art_albums.size() > 0) {
                pinfo.art = _getCoverArtFromAlbumIDs(art_albums);
            }
        }

        if (pinfo == null || pinfo.trackcount == 0) {
            return null;
        }

        return pinfo;
    }

    private static String _getCoverArtFromAlbumIDs(LinkedHashSet<String> art_albums) {

        Bitmap[] bmps = new Bitmap[4];

        Bitmap bmOverlay = Bitmap.createBitmap(PX80, PX80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);

        LinkedHashSet<String> found_art = new LinkedHashSet<>();
        String art = null;
        String idname = "";
        int jj = 0;
        for (Iterator<String> it = art_albums.iterator(); it.hasNext(); ) {

            String id_album = it.next();
            art = getCoverArtFromAlbumID(id_album, true);
            if (found_art.contains(art)) {
                continue;
            }
            else {
                found_art.add(art);
            }
            // Builds the cache name from every id whose art path is new, even when its image fails
            // to decode. Ids 12 and 40 give "_12_40", saved as "_12_40.png", so the same album set
            // overwrites the same file.
            idname = idname + "_" + id_album;

            try {
                if (art != null && !art.isEmpty()) {

                    Uri uri = Uri.parse(art);
                    InputStream in = MonoApp.getApp().getContentResolver().openInputStream(uri);
                    final Bitmap bmp_org = BitmapFactory.decodeStream(in);
                    in.close();

                    if (bmp_org != null) {
                        // Scaling is done without filtering, and only a decoded image takes a tile
                        // slot, so jj counts the usable tiles.
                        bmps[jj] = Bitmap.createScaledBitmap(bmp_org, PX40, PX40, false);
                        ++jj;
                        if (jj == 4) {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                e.getMessage();
            }
        }

        // Fill the empty tiles so all four quadrants get drawn. One image repeats in every tile.
        // Two images sit on the diagonals, with 0 and 1 on top and 1 and 0 below. With three
        // images, the first is reused in the bottom-right corner. With none, there is no art.
        switch (jj) {
            case 0:
                return null;
            case 1:
                bmps[1] = bmps[0];
                bmps[2] = bmps[0];
                bmps[3] = bmps[0];
                break;
            case 2:
                bmps[2] = bmps[1];
                bmps[3] = bmps[0];
                break;
            case 3:
                bmps[3] = bmps[0];
                break;
        }

        // Tile 0 goes top left, 1 top right, 2 bottom left and 3 bottom right, each offset by PX40
        // so the tiles meet without overlap.
        canvas.drawBitmap(bmps[0], 0f, 0f, null);
        canvas.drawBitmap(bmps[1], PX40, 0f, null);
        canvas.drawBitmap(bmps[2], 0f, PX40, null);
        canvas.drawBitmap(bmps[3], PX40, PX40, null);

        String combo_plist_art = null;
        File outFile = getImageCacheFile(idname);
        if (outFile != null) {
            try {
                FileOutputStream out = new FileOutputStream(outFile);
                // PNG is lossless, so the quality value of 90 has no effect on the output.
                bmOverlay.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
            combo_plist_art = "file://" + outFile.getPath();
        }

        return combo_plist_art;
    }

    /**
     * Deletes each entry directly inside the cache folder. listFiles returns null when the folder
     * is missing or unreadable, and then nothing is done.
     */
    public static void clearImageCacheFile() {
        File cacheFiles = _getImageCacheDir();
        File[] files = cacheFiles.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Only builds the File for "<id>.png" in the cache folder; the file is created later, when the
     * mosaic is written.
     */
    private static File getImageCacheFile(String id) {
        File cacheDir = _getImageCacheDir();
        String idName = id + ".png";
        File imgFile = new File(cacheDir, idName);
        return imgFile;
    }

    /**
     * Uses a "MonoPlaylistImageDir" folder on external storage when it is mounted, else the app's
     * cache folder. The choice is made once per process and kept even if the mount state changes,
     * and the folder is created if missing.
     */
    private static File _getImageCacheDir() {
        if (_imageCacheDir == null) {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                _imageCacheDir = new File(Environment.getExternalStorageDirectory(), "MonoPlaylistImageDir");
            } else {
                _imageCacheDir = MonoApp.getApp().getCacheDir();
            }
            if (!_imageCacheDir.exists()) {
                _imageCacheDir.mkdirs();
            }
        }
        return _imageCacheDir;
    }

    /**
     * Appends one item per music row whose title or artist contains the text, sorted by title.
     * Rows with a null album or the VisualVoiceMail album are skipped. Each item carries track id,
     * title, path, album and album id, and the same list is returned.
     */
    public static LinkedList<QueryItem> lookupDeviceTrack(LinkedList<QueryItem> list_item, String text) {

        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DATA };
        String where = MediaStore.Audio.Media.TITLE + " LIKE ?" + " OR " + MediaStore.Audio.Media.ARTIST + " LIKE ?";
        String[] whereArgs = new String[] { "%" + text + "%", "%" + text + "%" };

        try {
            Cursor cursor = MonoApp.getApp().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    where,
                    whereArgs,
                    MediaStore.Audio.Media.TITLE + " ASC",
                    null
            );

            if (cursor != null) {

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    String album = cursor.getString(cursor.getColumnIndex(projection[3]));
                    if (album != null && !album.equalsIgnoreCase("VisualVoiceMail")) {
                        QueryItem item = new QueryItem();
                        item.artist = cursor.getString(cursor.getColumnIndex(projection[1]));
                        item.idTrack = cursor.getString(cursor.getColumnIndex(projection[0]));
                        item.track = cursor.getString(cursor.getColumnIndex(projection[2]));
                        item.trackpath = cursor.getString(cursor.getColumnIndex(projection[5]));
                        item.album = album;
                        item.idAlbum = cursor.getString(cursor.getColumnIndex(projection[4]));
                        list_item.add(item);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        catch (SecurityException e) {
            MonoContext.toastThis(MonoApp.getApp(), msg, Toast.LENGTH_SHORT);
        }
        catch (Exception ex) {
            ex.getMessage();
        }
        return list_item;
    }

    /**
     * Artist search, then each matching artist's albums, then the album screen; an empty result
     * still reaches the list overload, which stops the spinner.
     */
    public static void loadArtistsAlbumsFromMediaStore(Activity act, String artist) {
        LinkedList<QueryItem> items_fetched = new LinkedList<QueryItem>();
        lookupDeviceArtist(items_fetched, artist);
        loadArtistsAlbumsFromMediaStore(act, items_fetched);
    }

    /**
     * Runs one exact-artist album lookup per item into a shared list. Each lookup dedupes the
     * whole list, so an album listed under two artist hits appears once.
     */
    public static void loadArtistsAlbumsFromMediaStore(Activity act, LinkedList<QueryItem> list_item) {
        LinkedList<QueryItem> items_fetched = new LinkedList<QueryItem>();
        for (QueryItem item : list_item) {
            lookupDeviceAlbum(items_fetched, item.artist, true);
        }
        loadAlbumsFromMediaStore(act, items_fetched);
    }

    /**
     * Substring search over album titles and artists; with no hits it only stops the spinner.
     */
    public static void loadAlbumsFromMediaStore(Activity act, String album) {
        LinkedList<QueryItem> items_fetched = new LinkedList<QueryItem>();
        lookupDeviceAlbum(items_fetched, album, false);
        if (items_fetched.size() > 0) {
            loadAlbumsFromMediaStore(act, items_fetched);
        }
        else {
            BusySpin.stop();
        }
    }

    /**
     * Wraps each item in a Release of type "Album", with its artist, title, id and art, and hands
     * the list to the album activity through the static MonoApp.cacheReleases. Items need numeric
     * idAlbum text for the art lookup.
     */
    public static void loadAlbumsFromMediaStore(Activity act, LinkedList<QueryItem> list_item) {

        ArrayList<MonoPlaylist> plists = new ArrayList<>();
        for (QueryItem item : list_item) {
            Release r = new Release();
            r.setType("Album");
            r.setArtist(item.artist);
            r.setTitle(item.album);
            r.setIdRelease(item.idAlbum);
            String art = getCoverArtFromAlbumID(item.idAlbum, true);
            r.setImages(new ReleaseImages(art));
            plists.add(new MonoPlaylist(r));
        }

        if (plists.size() > 0) {
            Intent intent = new Intent(act, MonoDiscActivity.class);
            intent.putExtra("multi", "true");
            intent.putExtra("mediastore", "true");
            intent.putExtra("title", "Media Store Albums:");
            MonoApp.cacheReleases = plists;
            act.startActivity(intent);
        }
        else {
            BusySpin.stop();
        }
    }

    /**
     * Runs the search on a new thread, so the MediaStore queries and art file reads stay off the
     * caller's thread.
     */
    public static void doTrackSearch(final Activity act, final String sname) {
        new Thread() {
            public void run() {

                loadTracksFromMediaStore(act, sname);
            }
        }.start();
    }

    /**
     * Same threading as doTrackSearch, for the album search.
     */
    public static void doAlbumSearch(final Activity act, final String sname) {
        new Thread() {
            public void run() {

                loadAlbumsFromMediaStore(act, sname);
            }
        }.start();
    }

    /**
     * Registers the file at savePath as music. On API 29 and above it also sets a relative path
     * and a MIME type, then copies the file's bytes into the new entry. After reading back the
     * row's id and album id, it adds album art if the album has none, broadcasts a scan request,
     * stores an MSEntry under trackID, and marks the track "SubsonicLocal". Any failure ends the
     * method silently.
     */
    public static void addTrack(Track track, String location, String savePath, String artPath, String trackID) {

        Cursor cursor = null;
        try {
            ContentResolver resolver = MonoApp.getApp().getContentResolver();
            ContentValues cv = new ContentValues();
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(savePath);
            // Clean up if there's already an entry for this file
            if (uri != null) {
                resolver.delete(uri, "_data=?", new String[] { savePath });
            }
            cv.put(MediaStore.MediaColumns.TITLE, track.getTitle());
            cv.put(MediaStore.MediaColumns.DATA, savePath);
            cv.put(MediaStore.Audio.Media.ARTIST, track.getArtist());
            cv.put(MediaStore.Audio.Media.ALBUM, track.getAlbum());
            cv.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            if (Build.VERSION.SDK_INT >= 29) {
                cv.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/com.pellalia/subsonic");
                String mimetype = null;
                // Matching is case-sensitive, so "MP3" maps to nothing, and a null file type makes
                // the String switch throw NullPointerException into the outer catch. "flac" gives
                // "audio/flac".
                switch (track.getFileType()) {
                    case "mp3":
                        mimetype = "audio/mpeg";
                        break;
                    case "wav":
                        mimetype = "audio/wav";
                        break;
                    case "wma":
                        mimetype = "audio/x-ms-wma";
                        break;
                    case "ogg":
                        mimetype = "audio/ogg";
                        break;
                    case "aac":
                        mimetype = "audio/aac";
                        break;
                    case "flac":
                        mimetype = "audio/flac";
                        break;
                }
                // On API 29 and above an unknown extension stops before any insert, after any old
                // row was already deleted; older APIs insert without a MIME type.
                if (mimetype == null) {
                    return;
                }
                cv.put(MediaStore.Audio.Media.MIME_TYPE, mimetype);
            }
            Uri resultUri = null;
            try {
                resultUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
            } catch (Exception e) {
                e.getMessage();
            }
            if (resultUri == null) {
                return;
            }
            // On API 29 and above the new row points to its own item under the relative path, so
            // the downloaded bytes are written into it through a "w" stream.
            if (Build.VERSION.SDK_INT >= 29) {
                String scheme = "w";
                OutputStream out = MonoApp.getApp().getContentResolver().openOutputStream(resultUri, scheme);
                try {
                    IOUtils.copy(new FileInputStream(savePath), out);
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }
            String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ALBUM_ID };
            try {
                cursor = resolver.query(resultUri, projection, null, null, null);
            } catch (Exception e) {
                e.getMessage();
            }
            if (cursor == null) {
                return;
            }
            // Boxed so null can mean no row was read; only a found msid leads to the art and
            // download-map steps.
            Integer msid = null;
            Integer albumId = null;
            try {
                if (cursor.moveToFirst()) {
                    msid = cursor.getInt(cursor.getColumnIndex(projection[0]));
                    albumId = cursor.getInt(cursor.getColumnIndex(projection[1]));
                }
            } catch (Exception e) {
                e.getMessage();
            }
            if (msid != null) {
                _insertArtIntoMediaStore(albumId, artPath);
                // Asks the media scanner to scan the new entry's URI, so its metadata can be read
                // from the file.
                MonoApp.getApp().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri));
                MSEntry mse = new MSEntry();
                mse.artist = track.getArtist();
                mse.title = track.getTitle();
                mse.msID = msid;
                mse.trackID = trackID;
                mse.trackFile = savePath;
                mse.albumID = albumId;
                mse.artPath = artPath;
                mse.filetype = track.getFileType();
                mse.location = location;
                // The entry is keyed by the caller's trackID; removeTrackFromMediaStore later uses
                // its trackFile to find the row.
                MonoSubsonic.addToDownloadMap(trackID, mse);
                track.setSource("SubsonicLocal");
                track.updateUI();
            }
        }
        catch (Exception ex) {
            ex.getMessage();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Skips the insert when the store already holds art for the album. Folder images are not
     * checked here, because the fallback is off. Otherwise it inserts a row that links the album
     * id to art_path. Returns false only when the insert throws; a null insert result still
     * returns true.
     */
    private static boolean _insertArtIntoMediaStore(Integer idAlbum, String art_path) {

        boolean res = true;
        String art = getCoverArtFromAlbumID(idAlbum, false);
        // Album already has art in the media store
        if (art != null) {
            return true;
        }
        try {
            ContentResolver resolver = MonoApp.getApp().getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("album_id", idAlbum);
            cv.put("_data", art_path);
            Uri dirUri = Uri.parse("content://media/external/audio/albumart");
            resolver.insert(dirUri, cv);

        } catch (Exception ex) {
            ex.getMessage();
            res = false;
        }
        return res;
    }

    /**
     * Deletes the store rows whose _data equals the entry's file path, using the same URI choice
     * as addTrack. Any exception, such as one from a null path, is ignored.
     */
    public static void removeTrackFromMediaStore(MSEntry msEntry) {
        try {
            ContentResolver resolver = MonoApp.getApp().getContentResolver();
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(msEntry.trackFile);
            resolver.delete(uri, "_data=?", new String[] { msEntry.trackFile });
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Built by _getPlaylistInfo: trackcount is the number of music members, and art is the mosaic
     * path or null when no album art decoded.
     */
    private static class MSPlaylistInfo {
        Integer trackcount;
        String art;
    }
}
