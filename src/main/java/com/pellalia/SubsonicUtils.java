/*
 * Static helpers for Subsonic playback and storage. They build stream and cover-art URLs, mark
 * playlist tracks whose downloaded file exists on the device, and choose internal and removable
 * download directories. Cover art is always addressed through an HTTP URL at the device's local IP
 * on port 8089. Streams go through the same endpoint only while casting from an SSL server, with
 * the real Subsonic URL handed over as a parameter.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class SubsonicUtils {
    static final String SUBSONIC_ARTSIZE = "100";
    private static final int SUBSONIC_SERVER_PORT = 8089;

    static void showNotSetupMessage() {
        MonoContext.toastThis(MonoApp.getApp(), "Subsonic server not set up\nGo to Subsonic Login", Toast.LENGTH_SHORT);
    }

    static String prepPlayUrl(Track track) {
        String _url = MonoSubsonic.buildSubsonicUrl("stream.view", false);

        // With a null track the stream URL carries no id.
        if (track != null) {
            _url += "&id=" + track.getIdSubsonic();
        }

        // When casting and the URL is really SSL, the stream is requested raw and wrapped in a
        // plain HTTP URL on the local port. That URL carries the value returned by
        // MonoWebServer.handOut, URL-encoded, plus the file size, content type and duration in
        // seconds. The length is integer-divided before formatting, so 215500 ms becomes "215.0".
        if (MonoApp.isCasting()) {
            try {
                if (SslUtils.isReallySSL(_url)) {
                    String url = _url + "&format=raw";
                    _url = "http://" + MonoApp.getApp().getLocalIpAddress() + ":" + SUBSONIC_SERVER_PORT + "?";
                    _url += "subsonic=" + URLEncoder.encode(MonoWebServer.handOut(url), "utf-8");
                    _url += "&filesize=" + track.getFileSize();
                    _url += "&contenttype=" + track.getContentType();
                    _url += "&contentduration=" + String.format("%.1f", (float) (track.getSubsonicLength() / 1000));
                }
            } catch (UnsupportedEncodingException e) {
                e.getMessage();
            }
        }

        return _url;
    }

    static String prepCoverArtUrl(String coverArtId, String coverArtSize) {
        String _url = "http://" + MonoApp.getApp().getLocalIpAddress() + ":" + SUBSONIC_SERVER_PORT + "?";
        // The art id is inserted without encoding; the size parameter is added only when one is
        // given.
        _url += "coverartid=" + coverArtId;
        if (coverArtSize != null)
            _url += "&coverartsize=" + coverArtSize;
        return _url;
    }

    /**
     * Only Subsonic-pinned tracks with a non-empty id are checked. A track becomes "SubsonicLocal"
     * when its download-map entry names a file that exists on disk. All other tracks are left as
     * they are.
     */
    static void checkPlaylistForLocalFiles(MonoPlaylist pl) {
        if (pl == null)
            return;
        List<Track> tracks = pl.getTracks();
        if (tracks == null || tracks.isEmpty())
            return;
        for (Track track : tracks)
            if (track.getPinState() == Track.PINSTATE.SUBSONIC) {
                String id = track.getIdSubsonic();
                if (id != null && !id.isEmpty()) {
                    MSEntry entry = MonoSubsonic.getEntryFromDownloadMap("s", id);
                    if (entry != null && entry.msID != null && entry.trackFile != null && !entry.trackFile.isEmpty())
                        try {
                            File trackFile = new File(entry.trackFile);
                            if (trackFile.exists())
                                track.setSource("SubsonicLocal");
                        } catch (Exception e) {
                            e.getMessage();
                        }
                }
            }
    }

    static void checkSubsonicDirectories(Activity activity) {
        File[] dirs;
        File intDir = null, extDir = null;
        Context c = MonoApp.getApp();

        // On Lollipop and later, the external media directories are used; earlier versions use the
        // external files directories.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            dirs = c.getExternalMediaDirs();
        else
            dirs = ContextCompat.getExternalFilesDirs(c, null);

        // Each volume is classified as removable or not. The loop stops once one of each is found,
        // and a failure on a single directory is ignored. Before Lollipop nothing is classified,
        // so the fallbacks below decide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            for (File dir : dirs) {
                try {
                if (dir != null) {
                    if (Environment.isExternalStorageRemovable(dir))
                        extDir = dir;
                    else
                        intDir = dir;
                    if (intDir != null && extDir != null)
                        break;
                }} catch (Exception e) {
                    e.getMessage();
                }
            }

        // Fallbacks take the last non-null entry as removable and the first as internal. On a
        // single-volume device both are the same directory, and the check below then clears the
        // removable one.
        if (extDir == null)
            for (int i = dirs.length - 1; i >= 0; --i)
                if (dirs[i] != null) {
                    extDir = dirs[i];
                    break;
                }

        if (intDir == null)
            for (int i = 0; i < dirs.length; ++i)
                if (dirs[i] != null) {
                    intDir = dirs[i];
                    break;
                }

        if (intDir != null && extDir != null && intDir.equals(extDir))
            extDir = null;

        if (MonoSubsonic.checkWritePermission(activity)) {
            String di = MonoSubsonic.createSubsonicSubdir(intDir, true)
                    , de = MonoSubsonic.createSubsonicSubdir(extDir, false);
            MonoSubsonic.setSubDirs(di, de);
            String store = MonoSubsonic.getSubStorage();
            // A missing preference or "internal" selects the internal subdirectory and "removable"
            // selects the removable one. Any other stored value leaves the current directory
            // unchanged.
            if (store == null || store.equals("internal"))
                MonoSubsonic.setSubDir(di);
            else if (store.equals("removable"))
                MonoSubsonic.setSubDir(de);
        }
    }
}
