/*
 * Static helpers shared by the app's screens: action bar setup, toasts, dispatch of menu and
 * action-bar choices to background fetchers or activities, a blocking HTTP text fetch, and a
 * holder for the current image popup. A toast request from any thread goes through
 * _showToastOnUIThread, which posts a ToastRunnable to the main looper. That runnable cancels the
 * toast kept in the static msg field before showing a new one, so each new toast from here
 * replaces the previous one. Menu choices given an artist and MBID or a Track map integer codes to
 * AsyncTask fetchers run on the shared thread pool. getJSON opens a connection and reads the body
 * synchronously, so callers run it off the main thread.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;

final class MonoContext
{
    /**
     * Item codes passed as item to menuChoice. The private ones are compared only inside this
     * class, while SHARE, MOVETOP, MOVEBOTTOM, DELETE and LARGEIMAGE are public for other callers.
     */
    private static final int PLAYFAV = 0;
    private static final int PLAYTOP = 1;
    private static final int SHOWALL = 2;
    private static final int SHOWKAR = 3;
    private static final int SHOWLYR = 4;
    private static final int DISCOGRAPHY = 7;
    private static final int IMAGES = 8;
    private static final int BIO = 9;
    private static final int SIMILAR = 10;
    private static final int EVENTS = 11;
    private static final int ALBUM = 12;
    public  static final int SHARE = 13;
    public  static final int MOVETOP = 16;
    public  static final int MOVEBOTTOM = 17;
    public  static final int DELETE = 18;
    private static final int TOPTRACKS = 19;
    public  static final int LARGEIMAGE = 20;

    /**
     * The toast shown last. It is read and replaced only inside ToastRunnable.run, which always
     * runs on the main looper, so all access to it happens on that thread.
     */
    private static Toast msg = null;

    /**
     * Set by showImagePopup and kept here so other code can reach it through getShowPopup until
     * nullShowPopup clears it.
     */
    private static ShowPopup _showpop;

    /**
     * Returns the support action bar set up with the fixed title, the given subtitle and the app
     * logo as the home-as-up indicator. It returns null when the activity has no support action
     * bar or the API level is below Ice Cream Sandwich.
     */
    public static ActionBar configActionBar(AppCompatActivity a, String subtitle)
    {
        ActionBar actionBar = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            actionBar = a.getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setTitle("Mono");
                actionBar.setSubtitle(subtitle);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.mlogo48);
                actionBar.show();
            }
        }
        return actionBar;
    }

    /**
     * Checks foreground state on a new background thread and only then asks for the toast.
     * _showToastOnUIThread checks again before posting, so the message is dropped if the app went
     * to the background in between.
     */
    public static void foregroundOnlyToast(final String message, final int duration)
    {
        new Thread()
        {
            public void run()
            {
                if (MonoApp.isAppInForeground())
                {
                    MonoContext.toastThis(message, duration);
                }
            }
        }.start();
    }

    /**
     * The overloads without a Context use the application from MonoApp.getApp() and no vertical
     * offset. The overloads taking a Context and an offset always use LENGTH_LONG.
     */
    public static void toastThis(String message, int length)
    {
        _showToastOnUIThread(MonoApp.getApp(), message, 0, length);
    }

    public static void toastThis(String message)
    {
        _showToastOnUIThread(MonoApp.getApp(), message, 0, Toast.LENGTH_LONG);
    }

    public static void toastThis(Context c, String message, int offset)
    {
        _showToastOnUIThread(c, message, offset, Toast.LENGTH_LONG);
    }

    public static void toastThis(Spanned message)
    {
        _showToastOnUIThread(MonoApp.getApp(), message, 0, Toast.LENGTH_LONG);
    }

    public static void toastThis(Context c, Spanned message, int offset)
    {
        _showToastOnUIThread(c, message, offset, Toast.LENGTH_LONG);
    }

    /**
     * Callable from any thread because the toast is built and shown inside a Runnable posted to
     * the main looper. Nothing is posted while the app is in the background.
     */
    private static void _showToastOnUIThread(Context c, CharSequence message, int offset, int length)
    {
        if (MonoApp.isAppInForeground())
        {
            new Handler(Looper.getMainLooper()).post(new ToastRunnable(c, message, offset, length));
        }
    }

    /**
     * Carries the toast arguments to the main thread, where Android requires a Toast to be created
     * and shown from a thread with a Looper.
     */
    private static class ToastRunnable implements Runnable
    {
        private Context _context;
        private CharSequence _message;
        private int _yOffset;
        private int _length;

        private ToastRunnable(Context context, CharSequence message, int yOffset, int length)
        {
            _context = context;
            _message = message;
            _yOffset = yOffset;
            _length = length;
        }

        @Override
        public void run()
        {
            // The cancel comes before the null-context check, so a call with a null Context still
            // dismisses the previous toast.
            if (msg != null)
            {
                msg.cancel();
            }

            if (_context == null)
            {
                return;
            }

            msg = Toast.makeText(_context, _message, _length);
            // Centres the toast and moves it by the caller's offset plus half the default y
            // offset. For example, an offset of 0 with a default of 64 pixels gives 32.
            msg.setGravity(Gravity.CENTER, 1, _yOffset + msg.getYOffset() / 2);
            // Looks up the standard message TextView so multi-line text is centred line by line.
            // If the view is not found, the toast is shown with its default alignment.
            TextView v = (TextView)msg.getView().findViewById(android.R.id.message);

            if( v != null)
            {
                v.setGravity(Gravity.CENTER);
            }
            msg.show();
        }
    }

    /**
     * Both delayed helpers hand their task to a new Timer, whose own thread runs it after 1 ms, so
     * the caller returns at once.
     */
    public static void delayedToast(Activity a, String message)
    {
        new Timer().schedule(new DelayedToast(a, message), 1);
    }

    public static void delayedBusySpinStop(Activity a)
    {
        new Timer().schedule(new DelayedBusySpinStop(a), 1);
    }

    /**
     * These public entry points only forward. The compiler picks the Track overload or the
     * artist/MBID overload from the argument types.
     */
    public static void menuChoice(int item, Activity a, Track track, BaseAdapter adapter)
    {
        _menuChoice(item, a, track, adapter);
    }

    public static void menuChoice(int item, Activity a, String artist, String MBID)
    {
        _menuChoice(item, a, artist, MBID);
    }

    /**
     * Every choice here needs an MBID. Without one the user gets a toast naming the artist and
     * nothing is fetched, even for DISCOGRAPHY, which does not pass the MBID on.
     */
    private static void _menuChoice(int item, Activity a, String artist, String MBID)
    {
        if (MBID == null || MBID.isEmpty())
        {
            MonoContext.toastThis(a, "No MBID for " + artist, 0);
            return;
        }

        switch (item)
        {
            case DISCOGRAPHY:
                new DiscographyFetcher(a, artist, null, null, 0, 0, 0).
                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case IMAGES:
                new ImageListFetcher(
                        a,
                        artist,
                        MBID,
                        ImageListFetcher.GOOGLE,
                        null,
                        null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case BIO:
                new BioFetcher(a, artist, MBID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SIMILAR:
                new SimilarArtistFetcher(a, artist, MBID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case EVENTS:
                new EventFetcher(a, artist, MBID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            // This method starts BusySpin only in this case, just before the top-tracks fetch is
            // launched.
            case TOPTRACKS:
                if (MBID == null || MBID.isEmpty())
                {
                    break;
                }
                BusySpin.start(a);
                new LastFMTopTracksFetcher(
                        a,
                        "Last.fm Artist's Top Tracks",
                        null,
                        MBID,
                        artist).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            // Codes with no artist action, such as PLAYTOP or ALBUM, are ignored.
            default:
                break;
        }
    }

    /**
     * Unlike the artist overload, this one has no MBID check up front. Only TOPTRACKS checks it,
     * while IMAGES, BIO, SIMILAR and EVENTS pass track.getArtistMbid() as it is.
     */
    private static void _menuChoice(int item, Activity a, Track track, BaseAdapter adapter)
    {
        switch (item)
        {
            case PLAYTOP:
                toastThis(a, "NOT YET IMPLEMENTED", 0);
                break;
            case TOPTRACKS:
                String aMBID = track.getArtistMbid();
                if (aMBID == null || aMBID.isEmpty())
                {
                    break;
                }
                BusySpin.start(a);
                new LastFMTopTracksFetcher(
                        a,
                        "Last.fm Artist's Top Tracks",
                        null,
                        aMBID,
                        track.getArtist()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case DISCOGRAPHY:
                new DiscographyFetcher(
                        a,
                        track.getArtist(),
                        null,
                        null, 0,
                        0, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case IMAGES:
                new ImageListFetcher(
                        a,
                        track.getArtist(),
                        track.getArtistMbid(),
                        ImageListFetcher.GOOGLE,
                        null,
                        null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case BIO:
                new BioFetcher(a, track.getArtist(), track.getArtistMbid()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SIMILAR:
                new SimilarArtistFetcher(a, track.getArtist(), track.getArtistMbid()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case EVENTS:
                new EventFetcher(a, track.getArtist(), track.getArtistMbid()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            // The playlist built from the track goes to TrackFetcher as the AsyncTask execute
            // parameter, not through the constructor.
            case ALBUM:
                new TrackFetcher(a).
                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new MonoPlaylist(track));
                break;
            case SHOWALL:
                break;
            case SHOWKAR:
                break;
            case SHOWLYR:
                toastThis(a, "Lyrics disabled for\ncopyright reasons", 0);
                break;
            case PLAYFAV:
                break;
        }
    }

    /**
     * Handles action-bar item ids for activities that delegate here; ids not listed fall through
     * and do nothing. In the home case, FLAG_ACTIVITY_CLEAR_TOP makes an existing home screen in
     * the task come forward and finishes the activities above it.
     */
    public static void actionChoice(int item, Activity a, String artist, String MBID)
    {
        switch(item)
        {
            case R.id.item_playingnow:
                MonoApp.showPlayingPlaylist(a);
                break;
            case R.id.item_playlistdb:
                // The later cases reuse this intent variable because all cases share one switch
                // scope.
                Intent intent = new Intent(a, MonoPlaylistTabActivity.class);
                a.startActivity(intent);
                break;
            case R.id.item_showplaylist:
                intent = new Intent(a, MonoPlaylistActivity.class);
                intent.putExtra("ptype", "clipboard");
                a.startActivity(intent);
                break;
            case R.id.item_musicconfig:
                intent = new Intent(a, MonoMusicConfigActivity.class);
                a.startActivity(intent);
                break;
            case android.R.id.home:
                intent = new Intent(a, MonoHomeActivity.class);
                intent.putExtra("artist", "");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                a.startActivity(intent);
                break;
        }
    }

    /**
     * Blocking GET that adds one request header. It returns the body text, an empty string on 404
     * or on a failed read, or null if building or opening the connection throws.
     */
    public static String getJSON(String p1, String header, String value)
    {
        String str = null;
        try
        {
            HttpURLConnection c = (HttpURLConnection) new URL(p1).openConnection();
            // Waits up to 3 s to connect and 20 s for each read. A timeout inside _getJSON is
            // caught there, so the result is the text read so far, possibly empty, not null.
            c.setReadTimeout(20000);
            c.setConnectTimeout(3000);
            c.setRequestProperty(header, value);
            str = _getJSON(c);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Same as the header version, but with no extra request property.
     */
    public static String getJSON(String p1)
    {
        String str = null;
        try
        {
            HttpURLConnection c = (HttpURLConnection) new URL(p1).openConnection();
            c.setReadTimeout(20000);
            c.setConnectTimeout(3000);
            str = _getJSON(c);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Joins the body's lines with their line breaks removed, which suits JSON but turns a
     * multi-line body into one line. For any other error status, such as 500, getInputStream
     * throws, the exception is logged and the result is an empty string.
     */
    private static String _getJSON(HttpURLConnection u)
    {
        try
        {
            // A 404 counts as an empty result: the error stream is closed and the connection
            // released before returning.
            if (u.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
            {
                InputStream er = u.getErrorStream();
                er.close();
                u.disconnect();
                return "";
            }
        }
        catch (IOException e)
        {
            e.getMessage();
            // fall through and try other method
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader rd = null;
        try
        {
            InputStream in = u.getInputStream();
            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android.
            rd = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = rd.readLine()) != null)
            {
                sb.append(line);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rd != null)
                {
                    try
                    {
                        rd.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Runs even when reading failed, so the connection is released on every path
                // through the read.
                u.disconnect();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Replaces the stored popup with a new ShowPopup for the url. The previous one is only dropped
     * from this field; this method does not dismiss it.
     */
    public static void showImagePopup(Activity a, String url)
    {
        _showpop = null;
        _showpop = new ShowPopup(a, url);
    }

    public static ShowPopup getShowPopup()
    {
        return _showpop;
    }

    /**
     * After this, getShowPopup returns null until showImagePopup runs again.
     */
    public static void nullShowPopup()
    {
        _showpop = null;
    }

}
