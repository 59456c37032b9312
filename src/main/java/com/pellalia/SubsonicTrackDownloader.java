/*
 * Downloads a track's raw file and its cover art from the Subsonic server into the configured
 * download directory and registers the saved audio with the MediaStore. downloadSubsonicTrack is
 * the entry point: it checks setup, fetches cover art first through _retrieveCoverArt so its local
 * path can be handed on, then streams the audio through _saveSubsonicStreamToFile. Both write
 * steps reject any target path that resolves outside the directory. The download loop watches
 * MonoClientService.qCont(), so a stop request ends it and the partial file is deleted, and
 * progress goes to an optional notification builder.
 */
package com.pellalia;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

class SubsonicTrackDownloader extends AsyncTask<Void, Void, Boolean> {
    private Track _t;
    MonoPlaylistActivity _a;


    SubsonicTrackDownloader(MonoPlaylistActivity a, Track t) {
        _a = a;
        _t = t;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Run as a task there is no notification builder or consumer, so no progress is shown.
        return(downloadSubsonicTrack(_t, null, null));
    }

    @Override
    protected void onPostExecute(final Boolean success) {

    }

    /**
     * Returns true whenever a download directory is set, since the result of the save is not
     * checked; returns false without a toast when setup is incomplete.
     */
    public static boolean downloadSubsonicTrack(Track t, Notification.Builder builder, MusicDownloadConsumer c) {
        if(MonoApp.monoKeys != null && MonoSubsonic.isSubsonicServerOk() && MonoSubsonic.areSubsonicServerCredentialsOk()) {
            String strSubDir = MonoSubsonic.getSubDir();

            if(null != strSubDir && !strSubDir.isEmpty()) {
                // Cover art comes first so its path, or null, can be stored with the track.
                String covArt = _retrieveCoverArt(t, strSubDir);
                _saveSubsonicStreamToFile(t, covArt, strSubDir, builder, c);
                return(true);
            }
            else {
                MonoContext.toastThis("No Subsonic Download\nDirectory Set Yet");
                return(false);
            }
        }

        return(false);
    }


    // If cover art is present but pulled from the subsonic server, then we want to put this in the MediaStore data section
    public static boolean _saveSubsonicStreamToFile(Track t, String coverPath, String subDir, Notification.Builder builder, MusicDownloadConsumer c) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        String spec = null;
        File outFile = null;
        Integer fileSize;
        long lTotal = 0;

        try {
            // Output file is named by the Subsonic id and the file type
            spec = subDir + "/" + t.getIdSubsonic() + "." + t.getFileType();
            // An id or file type containing path segments such as "../x" is caught by the
            // canonical-path check below before anything is written.
            outFile = new File(spec);

            if(!_isWithinDir(new File(subDir), outFile))
                return(false);

            // format=raw requests the file as stored rather than a transcoded stream.
            spec = MonoSubsonic.buildSubsonicUrl("download", false);
            spec += "&id=" + t.getIdSubsonic();
            spec += "&format=raw";

            connection = SslUtils.getFinalConnection(spec, MonoSubsonic.getSubCertificateName());
            // The 20 second read timeout bounds each stalled read in the loop, while connecting
            // gets only 3 seconds.
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(3000);
            connection.connect(); // Connects to requested URL .

            // A JSON content type means the server sent an error reply instead of file bytes, and
            // the code treats it as missing download permission.
            if(connection.getContentType().equals("application/json; charset=UTF-8")) {
                MonoContext.toastThis("User not permissioned for downloading from Subsonic server");
                connection.disconnect();
                return(false);
            }

            if(c != null) {
                c.createNotification(t);    // Do this only after we determine we can download.. i.e. setReadtimeout, connect, getContent....
            }
            fileSize = t.getFileSize();

            input = connection.getInputStream();
            output = new FileOutputStream(outFile);

            byte data[] = new byte[16384];
            int count;
            long clock = 0;

            // Progress needs a known positive size to divide by and a builder to update.
            boolean bCheckThresh = (fileSize != null && fileSize > 0 && null != builder);
            NotificationManager nm = (NotificationManager) MonoApp.getApp().getSystemService(MonoApp.NOTIFICATION_SERVICE);

            try {
                // The loop also ends as soon as qCont() turns false, and read returns -1 at end of
                // stream, which fails the > 0 test.
                while (MonoClientService.qCont() && (count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                    lTotal += count;

                    if(bCheckThresh) {
                        // Percentage done: for a 1,000,000 byte file after 50,000 bytes p is 5,
                        // which equals clock + 5 when clock is 0, so the bar moves to 5 and clock
                        // becomes 5.
                        long p = (lTotal * 100) / fileSize;

                        if (p == clock + 5) {
                            builder.setProgress(100, (int) p, false);
                            nm.notify(MusicDownloadConsumer.NID, builder.build());
                            clock = p;
                        }
                    }
                }
            }
            catch(Exception dwd) {
                // A read error leaves a partial file, so it is deleted instead of being registered.
                dwd.getMessage();
                outFile.delete();
                return(false);
            }
            // flushing output
            output.flush();

            // Checked again because the loop may have stopped on qCont() rather than at end of
            // stream; only a completed download is registered, with a source tag of "s:" plus the
            // Subsonic id.
            if(MonoClientService.qCont()) {
                String overSource = "s:" + t.getIdSubsonic();
                MediaStoreUtils.addTrack(t, MonoSubsonic.getSubStorage(), outFile.getAbsolutePath(), coverPath, overSource);
            }
            else {
                outFile.delete();
            }
        }
        catch (Exception e) {
            // Connection and setup failures are only logged.
            e.printStackTrace();
        }
        finally {
            // closing streams
            try {
                // Streams are closed on every path, including the early returns above.
                if (input != null)
                    input.close();
                if(output != null)
                    output.close();
            }
            catch(IOException exi) {
                exi.printStackTrace();
            }
        }

        // the outcome is not reported to the caller
        return(false);
    }

    private static boolean _isWithinDir(File dir, File f) {
        try {
            // Canonical paths resolve "..", "." and symbolic links before the prefix test.
            String dirPath = dir.getCanonicalPath();
            // The trailing separator stops a sibling with the same prefix from passing: with dir
            // /music/sub, the file /music/subextra/a.mp3 is rejected while /music/sub/a.mp3 is
            // accepted.
            if(!dirPath.endsWith(File.separator))
                dirPath += File.separator;
            return f.getCanonicalPath().startsWith(dirPath);
        }
        catch(IOException dw) {
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }

    /**
     * Decodes a stored image file into a Bitmap; returns null if the file cannot be opened or
     * BitmapFactory cannot decode it.
     */
    private Bitmap _getArtworkFromFile(String spec) {
        FileInputStream inStream = null;
        Bitmap bitmap = null;

        try {
            inStream = new FileInputStream(spec);
            bitmap = BitmapFactory.decodeStream(inStream);
        }
        catch(IOException dw) {
            dw.getMessage();
        }
        finally {
            if(inStream != null) {
                try {
                    inStream.close();
                }
                catch(IOException excio) {
                    excio.getMessage();
                }
            }
        }

        return bitmap;
    }

    // Pulls cover art into the given directory for local access; returns its path, or null
    public static String _retrieveCoverArt(Track t, String cArtDr) {
        OutputStream output = null;
        HttpURLConnection connection = null;
        String spec = null, artID = null;
        InputStream input = null;

        if(t == null)
            return(null);

        artID = t.getSubsonicArtID();

        // Tracks without a cover art id get no art and no request.
        if(artID == null || artID.isEmpty())
            return(null);

        String outArt = cArtDr + "/" + artID + ".jpg"; // store with extension

        File art = new File(outArt);
        if(!_isWithinDir(new File(cArtDr), art))
            return(null);

        // Art already on disk is returned without a network request.
        if(art.exists())
            return(outArt);

        spec = MonoSubsonic.buildSubsonicUrl("getCoverArt", false);

        // A null base URL means no request can be built.
        if(spec == null)
            return(null);

        spec += "&id=" + artID;

        try {
            connection = SslUtils.getFinalConnection(spec, MonoSubsonic.getSubCertificateName());
            input = connection.getInputStream();
            output = new FileOutputStream(art);


            int count;
            byte data[] = new byte[1024];

            // Copies until read returns -1, writing only the count actually read.
            while ((count = input.read(data, 0, 1024)) != -1) {
                output.write(data, 0, count);
            }
            // flushing output
            output.flush();

            return(outArt);
        }
        catch (Exception dw) {
            // Any failure falls through to the null return below.
            dw.getMessage();
        }
        finally {
            // closing streams
            try {
                if (input != null)
                    input.close();
                if(output != null)
                    output.close();
            }
            catch(IOException dw) {
                dw.printStackTrace();
            }
        }


        return(null);
    }
}
