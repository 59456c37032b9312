/*
 * Runs the app's background playback service. It restores and saves the current playlist, holds
 * the local media player behind a semaphore, and publishes a media session and notification. It
 * also keeps a static download queue that a consumer thread started in onCreate drains. Pause and
 * resume go to the local player or, while a Cast session is active, to the Cast receiver through
 * CastMessageStream. Static state (casting flag, remote media client, device name, queue) is
 * shared by every caller and set by SessionListener and onCreate, so the queue methods need the
 * service created first. next(), prev() and playPause() all change tracks through play().
 */
package com.pellalia;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.service.media.MediaBrowserService;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

public class MonoClientService extends MediaBrowserService {
    private static final String TAG = "MONOCLIENTSERVICE";

    /**
     * Static so the qPut/qGet/qCancel helpers work without an instance. It is only created in
     * onCreate, so calling them before the service exists dereferences null.
     */
    private static LinkedBlockingQueue<Track> downloadQueue;
    private static MonoCastChannel castChannel = new MonoCastChannel();

    private static SessionManagerListener sessionManagerListener;
    private static String _castDeviceName;

    public static final String APP_ID = "F4D6960E";
    public static final String MONO_CHANNEL_ID = "MonoChannel";

    /**
     * Set true in onSessionStarted and false in onSessionEnded. mpPause, mpResume,
     * _setLocalMediaMetaData and dummyRemotePlay read it to choose between local and remote
     * behaviour.
     */
    private static Boolean _isCasting = false;
    private static RemoteMediaClient _remoteMediaClient = null;

    /**
     * Set true by every successful qPut or qGet and cleared by either cancel method. qCont reports
     * it to whoever polls the queue.
     */
    private static boolean _cont = false;

    public Thread _downloadConsumer;
    /**
     * Fair semaphore with a single permit, created in onCreate, guarding mediaPlayer through LOCK
     * and UNLOCK.
     */
    public Semaphore lock;

    public static RemoteMediaClient getRemoteMediaClient() {
        return _remoteMediaClient;
    }

    /**
     * Callable from any thread, because the send is posted to the main looper. If no Cast session
     * is current, getCurrentCastSession yields null and the resulting exception is caught and
     * logged, so nothing is sent. A failed delivery is only logged from the result callback.
     */
    public static void sendCastMessage(final String message) {
        Handler mainHandler = new Handler(MonoApp.getApp().getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    CastContext c = CastContext.getSharedInstance(MonoApp.getApp());
                    SessionManager sm = c.getSessionManager();
                    CastSession cs = sm.getCurrentCastSession();
                    cs.sendMessage(castChannel.getNamespace(), message).setResultCallback(
                            new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status result) {
                                    if (!result.isSuccess()) {
                                        Log.e(TAG, "Sending message failed");
                                    }
                                }
                            });
                } catch (Exception e) {
                    Log.e(TAG, "Exception while sending message", e);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * The listener field is static and replaced on each call, so the previous instance is
     * unregistered first. Otherwise calling this from several activities would stack listeners and
     * run every session callback more than once.
     */
    public static void setupActivityCast(Activity a) {
        CastContext c = CastContext.getSharedInstance(a);
        SessionManager sm = c.getSessionManager();
        if (sm != null && sessionManagerListener != null) {
            sm.removeSessionManagerListener(sessionManagerListener);
        }

        sessionManagerListener = new SessionListener();
        if (sm != null) {
            sm.addSessionManagerListener(sessionManagerListener);
        }
    }

    /**
     * Passing true to endCurrentSession also asks the receiver to stop its media.
     */
    public static void endCurrentCast() {
        CastContext c = CastContext.getSharedInstance(MonoApp.getApp());
        if (c != null) {
            SessionManager sm = c.getSessionManager();
            if (sm != null) {
                sm.endCurrentSession(true);
            }
        }
    }

    private static class SessionListener implements SessionManagerListener {
        @Override
        public void onSessionEnded(Session session, int error) {
            // Clears the flag before notifying, so code reacting to the stop already sees local
            // mode.
            _isCasting = false;
            if (MonoApp.getTrackPlayer() != null) {
                TrackPlayer.notifyStop();
            }
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            // The flag is raised before the current session is looked up, so it is true even if no
            // CastSession is found below.
            _isCasting = true;
            CastContext c = CastContext.getSharedInstance(MonoApp.getApp());
            SessionManager sm = c.getSessionManager();
            if (sm != null) {
                final CastSession cs = sm.getCurrentCastSession();
                if (cs != null) {
                    try {
                        CastDevice cda = cs.getCastDevice();
                        _castDeviceName = cda.getFriendlyName();
                        // The device name is cached for getCurrentCastName and shown in a toast.
                        MonoContext.toastThis(MonoApp.getApp(), "Casting to " + cda.getFriendlyName(), Toast.LENGTH_SHORT);

                        MonoCastChannel mcc = new MonoCastChannel();
                        // setMessageReceivedCallbacks can throw IOException, which the catch below
                        // turns into a toast, leaving the remote media client unset.
                        cs.setMessageReceivedCallbacks(mcc.getNamespace(), mcc);

                        // Stored statically so dummyRemotePlay and getRemoteMediaClient can reach
                        // the receiver later.
                        _remoteMediaClient = cs.getRemoteMediaClient();
                        if (_remoteMediaClient != null) {
                            _remoteMediaClient.addListener(new RemoteMediaClient.Listener() {
                                @Override
                                public void onStatusUpdated() {
                                    MediaStatus status = _remoteMediaClient.getMediaStatus();
                                    if (status != null) {
                                        status.getPlayerState();
                                    }
                                }

                                @Override
                                public void onMetadataUpdated() {
                                }

                                @Override
                                public void onQueueStatusUpdated() {
                                }

                                @Override
                                public void onPreloadStatusUpdated() {
                                }

                                @Override
                                public void onSendingRemoteMediaRequest() {
                                }

                                @Override
                                public void onAdBreakStatusUpdated() {
                                }
                            });
                        }
                    } catch (IOException e) {
                        MonoContext.toastThis(MonoApp.getApp(), e.getMessage(), Toast.LENGTH_SHORT);
                    }
                }
            }
        }

        @Override
        public void onSessionStarting(Session session) {
        }

        @Override
        public void onSessionStartFailed(Session session, int error) {
            MonoContext.toastThis(MonoApp.getApp(), "Cast Start Failed", Toast.LENGTH_SHORT);
        }

        @Override
        public void onSessionEnding(Session session) {
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
            MonoContext.toastThis(MonoApp.getApp(), "Cast Session Suspended", Toast.LENGTH_SHORT);
        }
    }

    public static String getCurrentCastName() {
        // Before any session has started, the generic label "Chromecast" is returned instead of
        // null.
        return _castDeviceName == null ? "Chromecast" : _castDeviceName;
    }

    private NotificationChannel _nChannel;

    /**
     * SharedPreferences key under which _savePlaylist writes and _restorePlaylist reads the
     * playlist JSON.
     */
    private static String MONO_SERVICE_PLAYLIST = "Mono_Service_Playlist";

    private final IBinder _binder = new MyBinder();
    private MonoWebServer webServer;

    private MonoPlaylist _playlist;
    private Track _playingTrack;
    private TrackPlayer _trackPlayer;
    private MediaSession _mediaSession;
    private MediaNotificationManager _mediaNotificationManager;
    private MonoMediaPlayer mediaPlayer;
    private CastMessageStream _stream = new CastMessageStream();
    private PackageValidator _validator;

    /**
     * Root id handed to callers that fail package validation in onGetRoot.
     */
    public static final String MEDIA_ID_EMPTY_ROOT = "__EMPTY_ROOT__";
    public static final String MEDIA_ID_ROOT = "__ROOT__";

    @Override
    public void onCreate() {
        super.onCreate();
        _trackPlayer = null;
        mediaPlayer = null;

        // Restored first, so _playlist may already hold the last saved playlist before any client
        // binds.
        _restorePlaylist();

        // Must exist before any mpPause, mpResume or mpRelease call, since LOCK acquires it.
        lock = new Semaphore(1, true);

        webServer = new MonoWebServer(8089);

        try {
            // A failure to start the web server is only printed. The service keeps running without
            // it.
            webServer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The exit receiver is registered with the local broadcast manager, so only in-process
        // broadcasts with this action stop the service.
        LocalBroadcastManager.getInstance(this).registerReceiver(_exitReceiver,
                new IntentFilter("com.pellalia.service-exit"));

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(new MonoDownloadManagerReceiver(), filter);

        //register PhoneStateListener to listen for incoming calls
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        MonoPhoneStateListener psl = new MonoPhoneStateListener();

        telephonyManager.listen(psl, PhoneStateListener.LISTEN_CALL_STATE);

        // The queue is created before the consumer thread starts, so the consumer's first take
        // finds a queue.
        downloadQueue = new LinkedBlockingQueue<Track>();
        _downloadConsumer = new Thread(new MusicDownloadConsumer(this));
        _downloadConsumer.start();

        // Set car validator
        _validator = new PackageValidator(this);

        // Start a new MediaSession
        _mediaSession = new MediaSession(this, "MonoClientService");
        // The session token is published to media browser clients before callbacks and flags are
        // set.
        setSessionToken(_mediaSession.getSessionToken());
        _mediaSession.setCallback(new MediaSessionCallback());
        _mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Context context = getApplicationContext();

        // Activity opened from the media session
        Intent intent = new Intent(context, MonoHomeActivity.class);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 99 and refreshes its extras
        // each time the service is created.
        PendingIntent pi = PendingIntent.getActivity(context, 99 /*request code*/,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        _mediaSession.setSessionActivity(pi);

        Bundle extras = new Bundle();
        _mediaSession.setExtras(extras);

        try {
            _mediaNotificationManager = new MediaNotificationManager(this);
        } catch (RemoteException e) {
            // A RemoteException here fails service creation outright instead of running without a
            // notification manager.
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }

        // Notification channels exist only from Android O on. Older versions leave _nChannel null
        // and post without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(MONO_CHANNEL_ID, MONO_CHANNEL_ID,
                    NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(channel);
        } else {
            _nChannel = null;
        }
    }

    @Override
    public IBinder onBind(final Intent _intent) {
        // A media browser host binds with the MediaBrowserService action; the app binds without it.
        if (MediaBrowserService.SERVICE_INTERFACE.equals(_intent.getAction()))
            return super.onBind(_intent);
        // In-process clients receive MyBinder and call getService to get this instance directly.
        return _binder;
    }

    /**
     * Callback from MediaBrowserService.
     * Callers that fail package validation get an empty root.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Verify that the specified package is allowed to access your content
        if (!_validator.isCallerAllowed(this, clientPackageName, clientUid)) {
            // No further calls will be processed other than indicating that
            // no browsing is allowed.
            return new BrowserRoot(MEDIA_ID_EMPTY_ROOT, null);
        }

        CarHelper.isValidCarPackage(clientPackageName);
        return new BrowserRoot(MEDIA_ID_ROOT, null);
    }

    /**
     * Callback from MediaBrowserService
     */
    @Override
    public void onLoadChildren(final String parentId, final Result<List<MediaBrowser.MediaItem>> result) {
        // There is no browse tree: the root has no children.
        result.sendResult(new ArrayList<MediaBrowser.MediaItem>());
    }

    /**
     * The playlist is saved here, but _savePlaylist writes on a background thread, so the write
     * may finish after this method returns.
     */
    @Override
    public void onDestroy() {
        removeNotification();
        _savePlaylist();
        if (webServer != null) {
            webServer.stop();
        }
    }

    Boolean isCasting() {
        return _isCasting;
    }

    /**
     * Checks track types in a fixed order and pauses the first match. With no track player, or a
     * type not listed, nothing happens.
     */
    public void pauseCast() {
        if (_trackPlayer != null) {
            if (_trackPlayer.isSoundCloudTrack()) {
                pauseSoundCloud();
            } else if (_trackPlayer.isYouTubeTrack()) {
                pauseYouTube();
            } else if (_trackPlayer.isLocalMediaTrack()) {
                pauseMPlayer();
            } else if (_trackPlayer.isSubsonicTrack()) {
                pauseSubsonic();
            } else if (_trackPlayer.isFanburstTrack()) {
                pauseFanburst();
            }
        }
    }

    /**
     * Same dispatch order as pauseCast, calling the matching resume method instead.
     */
    private void resumeCast() {
        if (_trackPlayer != null) {
            if (_trackPlayer.isSoundCloudTrack()) {
                resumeSoundCloud();
            } else if (_trackPlayer.isYouTubeTrack()) {
                resumeYouTube();
            } else if (_trackPlayer.isLocalMediaTrack()) {
                resumeMPlayer();
            } else if (_trackPlayer.isSubsonicTrack()) {
                resumeSubsonic();
            } else if (_trackPlayer.isFanburstTrack()) {
                resumeFanburst();
            }
        }
    }

    /**
     * Binds the menu item R.id.item_mediaroute to the Cast route button.
     */
    MenuItem setupChromecastMenu(Activity act, Menu menu) {
        return CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.item_mediaroute);
    }

    void castMediaStoreTrack(Track track) {
        _stream.playMediaFile(track);
    }

    void castSoundCloudTrack(SoundCloudTrack track) {
        _stream.playSoundCloud(track);
    }

    void castFanburstTrack(Track track) {
        _stream.playFanburst(track);
    }

    void castSubsonicTrack(Track track) {
        _stream.playSubsonic(track);
    }

    /**
     * Besides the blocked-domain check, the video must be non-null and MonoApp.isCasting() must be
     * true. This is the app-level flag, not this service's isCasting().
     */
    void castYouTube(MonoVideo video, int pos) {
        // Videos from blocked domains are not cast
        if (video != null && MonoApp.isCasting() && !video.isDomainBlocked()) {
            _stream.playYouTube(video, pos);
        }
    }

    private void pauseSoundCloud() {
        _stream.pauseSoundCloud();
    }

    private void pauseSubsonic() {
        _stream.pauseSubsonic();
    }

    private void pauseFanburst() {
        _stream.pauseFanburst();
    }

    void pauseYouTube() {
        _stream.pauseYouTube();
    }

    private void pauseMPlayer() {
        _stream.pauseMPlayer();
    }

    private void resumeSoundCloud() {
        _stream.resumeSoundCloud();
    }

    private void resumeSubsonic() {
        _stream.resumeSubsonic();
    }

    private void resumeFanburst() {
        _stream.resumeFanburst();
    }

    void resumeYouTube() {
        _stream.resumeYouTube();
    }

    private void resumeMPlayer() {
        _stream.resumeMPlayer();
    }

    void castImage(String url, String title) {
        _stream.playImage(url, title);
    }

    public void setTrackPlayer(TrackPlayer tp) {
        _trackPlayer = tp;
    }

    public TrackPlayer getTrackPlayer() {
        return _trackPlayer;
    }

    /**
     * put on an unbounded LinkedBlockingQueue does not block. An interrupt is swallowed, leaving
     * the track unqueued and _cont unchanged.
     */
    public static void qPut(Track track) {
        try {
            downloadQueue.put(track);
            _cont = true;
        } catch (InterruptedException ie) {
            ie.getMessage();
        }
    }

    /**
     * Blocks until a track is queued. If the waiting thread is interrupted, it returns null
     * instead, so callers must handle a null track.
     */
    public static Track qGet() {
        Track track = null;

        try {
            track = downloadQueue.take();
            _cont = true;
        } catch (InterruptedException ie) {
            ie.getMessage();
        }

        return track;
    }

    public static boolean qCont() {
        return _cont;
    }

    /**
     * Empties pending downloads, clears the continue flag and ends the download notification.
     */
    public static void qCancelAll() {
        downloadQueue.clear();
        _cont = false;
        MusicDownloadConsumer.endNotification();
    }

    /**
     * Leaves queued tracks in place and only clears the flag and ends the notification.
     */
    public static void qCancelCurrent() {
        _cont = false;
        MusicDownloadConsumer.endNotification();
    }

    /**
     * Acquire the lock guarding the variable mediaPlayer.
     */
    public void LOCK() {
        // If the wait is interrupted, the stack trace is printed and the method returns without
        // the permit.
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Release the lock on the variable mediaPlayer.
     */
    public void UNLOCK() {
        lock.release();
    }

    /**
     * The finally block clears the field even when reset or release throws, so the broken player
     * is never reused.
     */
    private void _mpNull() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        } catch (MonoMediaPlayer.MonoMediaPlayerException e) {
            e.getMessage();
        } finally {
            mediaPlayer = null;
        }
    }

    public void mpPause() {
        // While casting, the local player is untouched and the pause goes to the Cast receiver
        // instead.
        if (!isCasting()) {
            try {
                LOCK();
                // Only a player that reports playing is paused, so a second pause is a no-op.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (MonoMediaPlayer.MonoMediaPlayerException e) {
                // Any player error discards the player. The next play has to install a new one
                // with mpSet.
                _mpNull();
            } finally {
                UNLOCK();
            }
        } else {
            pauseCast();
        }
    }

    public void mpResume() {
        if (!isCasting()) {
            try {
                LOCK();
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                }
            } catch (MonoMediaPlayer.MonoMediaPlayerException e) {
                _mpNull();
            } finally {
                UNLOCK();
            }
        } else {
            resumeCast();
        }
    }

    /**
     * The reference stays set after a successful release. Only a failed release clears it, through
     * _mpNull.
     */
    public void mpRelease() {
        LOCK();
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (MonoMediaPlayer.MonoMediaPlayerException e) {
            _mpNull();
        } finally {
            UNLOCK();
        }
    }

    /**
     * The old player is released under the lock first, then the new one is stored.
     */
    public void mpSet(MonoMediaPlayer mp) {
        mpRelease();
        mediaPlayer = mp;
    }

    public MonoMediaPlayer mpGet() {
        return mediaPlayer;
    }

    public void setPlaylist(MonoPlaylist playlist) {
        _playlist = playlist;
    }

    public void setPlayingTrack(Track track) {
        // Updates both this service and TrackPlayer's static track, so the two agree on what is
        // playing.
        _playingTrack = track;
        TrackPlayer.setTrack(track);
    }

    MonoPlaylist getPlaylist() {
        return _playlist;
    }

    Track getPlayingTrack() {
        return _playingTrack;
    }

    /**
     * A null track is ignored, but playlist must be non-null, since it is dereferenced at once.
     * The order matters: the old playlist is marked stopped before the new one is marked playing,
     * then the old player is killed and the old track stopped, and only then is the new
     * TrackPlayer built.
     */
    public void play(MonoPlaylist playlist, Track track, TrackPlayerListener tpl, Boolean isService) {
        // Invalid request, don't do anything
        if (track == null) {
            return;
        }

        // Set service playlist state
        if (_playlist != null) {
            _playlist.setIsPlaying(false);
        }

        playlist.setIsPlaying(true);
        _playlist = playlist;
        // Saved right away, so a restart restores the playlist that was last chosen.
        _savePlaylist();

        if (_trackPlayer != null) {
            _trackPlayer.kill();
            _trackPlayer = null;
        }

        if (_playingTrack != null) {
            _playingTrack.setIsPlaying(false);  // mark state on track
            TrackPlayer.stop(true);
        }
        // Cleared before the new player is built, so nothing sees the old track as current in
        // between.
        _playingTrack = null;

        // Position is found by identity. A track missing from the playlist yields -1, which is
        // passed to setPos unchanged.
        int pos = _getTrackPosition(track);
        _playlist.setPos(pos);

        setTrackPlayer(new TrackPlayer(track, tpl, isService));
        _playingTrack = track;
    }

    public void next() {
        if (_playlist == null) {
            return;
        }

        // With nothing playing, starts the first track of a non-empty playlist.
        if (_playingTrack == null) {
            if (_playlist.getTracks().size() > 0) {
                Track t = _playlist.getTracks().get(0);
                if (t != null) {
                    play(_playlist, t, TrackPlayer.getListener(), true);
                }
            }
        } else {
            // Finds the playing track by identity. For tracks [A, B, C] with B playing, the loop
            // stops after B, so the next element is C.
            Iterator<Track> iterator = _playlist.getTracks().listIterator();
            while (iterator.hasNext()) {
                if (iterator.next() == _playingTrack) {
                    break;
                }
            }

            if (iterator.hasNext()) {
                play(_playlist, iterator.next(), TrackPlayer.getListener(), true);
            } else if (MonoMusicConfigActivity.doLoop()) {
                // Loop back to beginning
                Track t = _playlist.getTracks().get(0);
                if (t != null) {
                    play(_playlist, t, TrackPlayer.getListener(), true);
                }
            }
        }
    }

    public void prev() {
        if (_playingTrack == null || _playlist == null) {
            return;
        }

        // tm1 holds the element before the match. With C playing in [A, B, C], tm1 ends as B. With
        // A playing it stays null, so nothing happens. If the current track is absent, the loop
        // runs out with tm1 as the last track.
        Iterator<Track> iterator = _playlist.getTracks().listIterator();
        Track tm1 = null;
        while (iterator.hasNext()) {
            Track tmp = iterator.next();
            if (tmp == _playingTrack) {
                break;
            }
            tm1 = tmp;
        }

        if (tm1 != null) {
            play(_playlist, tm1, TrackPlayer.getListener(), true);
        }
    }

    public void playPause() {
        int state;

        if (_playlist == null) {
            return;
        }

        // The playlist's own state decides the branch. Any state other than PLAYING or PAUSED
        // falls through to starting playback.
        state = _playlist.getState();
        if (state == Track.PLAYING) {
            TrackPlayer.pause();
            _playlist.setIsPlaying(false);
        } else if (state == Track.PAUSED) {
            TrackPlayer.resume();
            _playlist.setIsPlaying(true);
        } else {
            // Neither playing nor paused: start the current track,
            // or the first track of the list.

            if (_playlist.getTracks().size() > 0) {
                // Restarts the current track if one is set, else the first track. An empty list
                // does nothing.
                Track t = _playingTrack;
                if (t == null) {
                    t = _playlist.getTracks().get(0);
                }
                play(_playlist, t, TrackPlayer.getListener(), true);
            }
        }
    }

    /**
     * A null playlist gives 0 rather than -1. For [A, B, C], searching C returns 2 and searching a
     * track not in the list returns -1. Equal but distinct Track objects do not match.
     */
    private int _getTrackPosition(Track track) {
        if (_playlist == null) {
            return 0;
        }

        int pos = 0;
        Boolean found = false;
        Iterator<Track> iterator = _playlist.getTracks().listIterator();
        while (iterator.hasNext()) {
            Track tptr = iterator.next();
            if (tptr == track) {
                found = true;
                break;
            }
            pos++;
        }

        return found ? pos : -1;
    }

    public void showNotification() {
        // With no track player there is nothing to show, so no notification is started.
        if (_trackPlayer == null) {
            return;
        }

        Track track = _trackPlayer.getTrack();
        if (_mediaNotificationManager != null) {
            _mediaNotificationManager.startNotification(track);
        }
    }

    public void removeNotification() {
        if (_mediaNotificationManager != null) {
            _mediaNotificationManager.stopNotification();
        }
    }

    private Spanned _genMsg() {
        if (_trackPlayer != null) {
            Track t = _trackPlayer.getTrack();
            if (t != null) {
                return t.getPlaylistDisplayText();
            }
        }
        // Fallback text when there is no track player or it has no track.
        return Html.fromHtml("...");
    }

    /**
     * Make the input bitmap a squared aspect ratio bitmap
     */
    public static Bitmap createSquaredBitmap(Bitmap srcBmp) {
        // The side of the square is the larger dimension. A 200x100 bitmap gives a 200x200 canvas
        // with the source drawn at (0, 50). Integer division rounds odd offsets down, so a
        // 201-high gap of 1 puts the image at offset 0.
        int dim = Math.max(srcBmp.getWidth(), srcBmp.getHeight());
        Bitmap dstBmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBmp);
        // The padding around the source is filled white rather than left transparent.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(srcBmp, (dim - srcBmp.getWidth()) / 2, (dim - srcBmp.getHeight()) / 2, null);
        return dstBmp;
    }

    public void setLocalMediaMetaData(final Track track) {
        // Tracks without their own artwork use the notification manager's default bitmap, so the
        // metadata always carries album art.
        Bitmap bm = track.getNotifyBitmap();
        if (bm == null) {
            bm = MediaNotificationManager.defaultBitmap();
        }
        _setLocalMediaMetaData(track, bm);
    }

    private void _setLocalMediaMetaData(final Track track, final Bitmap b) {
        // While casting, the local media session is left unchanged.
        if (!isCasting()) {
            // Construct MediaMetadata object for updating the playbackState
            MediaMetadata meta = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, track.getArtist())
                    .putString(MediaMetadata.METADATA_KEY_TITLE, track.getTitle())
                    .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, b)
                    .build();

            // Update metadata and playback state of the media session
            _mediaSession.setMetadata(meta);
            // Only playing and paused are reported. Position is fixed at 0 with speed 1.0, so
            // progress is not tracked here.
            int state = track.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
            _mediaSession.setPlaybackState(new PlaybackState.Builder()
                    .setState(state, 0L, 1.0f)
                    .setActions(PlaybackState.ACTION_PLAY_PAUSE
                            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .build());
            // Activating the session lets it receive media buttons, given the flags set in
            // onCreate.
            _mediaSession.setActive(true);
        }
    }

    private static MediaInfo _buildCastMediaInfo(final String img, final String artist, final String title) {
        com.google.android.gms.cast.MediaMetadata m = new com.google.android.gms.cast.MediaMetadata(
                com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        m.putString(com.google.android.gms.cast.MediaMetadata.KEY_ARTIST, artist);
        m.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, title);
        // Uri.parse is applied directly to img, so a null image string is not guarded here.
        m.addImage(new WebImage(Uri.parse(img)));

        final String MEDIA_STR = "https://commondatastorage.googleapis.com/gtv-videos-bucket/CastVideos/mp4/GoogleIO-2014-MakingGoogleCastReadyAppsDiscoverable.mp4";

        // The content id is the MEDIA_STR constant, not derived from any argument. Only artist,
        // title and image come from the caller.
        MediaInfo info = new MediaInfo.Builder(MEDIA_STR)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("audio/mpeg")
                .setMetadata(m)
                .build();

        new MediaTrack.Builder(-1, MediaTrack.TYPE_AUDIO);

        return info;
    }


    public static void dummyRemotePlay(final String img, final String artist, final String title) {
        // Does nothing unless a Cast session started. The load is posted to the main looper, and a
        // missing remote media client skips it.
        if (_isCasting) {
            Handler mainHandler = new Handler(MonoApp.getApp().getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (_remoteMediaClient != null) {
                        try {
                            MediaInfo m = _buildCastMediaInfo(img, artist, title);

                            // Autoplays, and the preload time asks the receiver to start loading
                            // 20 seconds before the item is due.
                            MediaQueueItem mqi = new MediaQueueItem.Builder(m)
                                    .setAutoplay(true)
                                    .setPreloadTime(20)
                                    .build();

                            MediaQueueItem mqia[] = {mqi, mqi};

                            // Loads a two-entry queue of the same item, starting at index 0 with
                            // repeat off. Any failure is swallowed.
                            _remoteMediaClient.queueLoad(mqia, 0, MediaQueueItem.REPEAT_MODE_REPEAT_OFF, null);
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    class MyBinder extends Binder {
        /**
         * Gives in-process clients bound through onBind direct access to this service instance.
         */
        MonoClientService getService() {
            return MonoClientService.this;
        }
    }

    private static final class MediaSessionCallback extends MediaSession.Callback {
        @Override
        public void onPlay() {
            // Play only proceeds if audio focus is granted, which pause does not request.
            if (MonoApp.getApp().requestAudioFocus()) {
                TrackPlayer.notifyPlayPause(false);
                TrackPlayer.handleNotifyLocalYouTubePlayPause();
            }
        }

        @Override
        public void onSeekTo(long pos) {
        }

        @Override
        public void onPause() {
            // The same notifyPlayPause(false) call is made for play and pause, so TrackPlayer
            // decides the resulting state.
            TrackPlayer.notifyPlayPause(false);
            TrackPlayer.handleNotifyLocalYouTubePlayPause();
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onSkipToNext() {
            TrackPlayer.notifyNext();
        }

        @Override
        public void onSkipToPrevious() {
            TrackPlayer.notifyPrev();
        }

        @Override
        public void onSkipToQueueItem(long id) {
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            if (mediaButtonEvent != null) {
                String intentAction = mediaButtonEvent.getAction();
                // getAction is called without a null check, so an intent without an action would
                // fail here.
                if (intentAction.equals(Intent.ACTION_MEDIA_BUTTON)) {
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    // Only key-down events are handled, so one press acts once and not again on
                    // key-up.
                    if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                        int intentKeyCode = event.getKeyCode();
                        switch (intentKeyCode) {
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                TrackPlayer.notifyPlayPause(false);
                                TrackPlayer.handleNotifyLocalYouTubePlayPause();
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                if (MonoApp.getApp().requestAudioFocus()) {
                                    TrackPlayer.notifyPlayPause(false);
                                    TrackPlayer.handleNotifyLocalYouTubePlayPause();
                                }
                                // The PLAY key is consumed even when audio focus is refused, so
                                // the default handling never runs for it.
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                TrackPlayer.notifyPlayPause(false);
                                TrackPlayer.handleNotifyLocalYouTubePlayPause();
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                TrackPlayer.notifyNext();
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                TrackPlayer.notifyPrev();
                                return true;
                        }
                    }
                }

            }
            // Keys not listed above, and non-button intents, fall back to the framework's default
            // handling.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
        }

        @Override
        public void onPlayFromSearch(final String query, final Bundle extras) {
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Generic, custom, commands for operations other than play(), pause() etc.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return MonoClientService.START_NOT_STICKY;
    }

    /**
     * Handle the service exit broadcast
     */
    private BroadcastReceiver _exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Leaves the foreground state and removes the notification before stopSelf. The
            // receiver unregisters itself, so a repeated exit broadcast is not handled twice.
            stopForeground(true);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(_exitReceiver);
            removeNotification();
            stopSelf();
        }
    };

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) MonoClientService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which reports false.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    private void _savePlaylist() {
        if (_playlist != null) {
            // The thread reads the _playlist field when it runs, not when it is created. If the
            // playlist changes in between, the newer one is written.
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        final SharedPreferences sp = MonoClientService.this.getSharedPreferences("com.pellalia", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = sp.edit();

                        try {
                            Gson gson = new Gson();
                            String json = gson.toJson(_playlist);
                            editor.putString(MONO_SERVICE_PLAYLIST, json);
                            // apply writes to memory at once and to disk asynchronously.
                            // Serialization errors are swallowed, keeping the previous saved
                            // value.
                            editor.apply();
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            };
            t.start();
        }
    }

    private void _restorePlaylist() {
        final SharedPreferences sp = MonoClientService.this.getSharedPreferences("com.pellalia", Context.MODE_PRIVATE);

        // A missing key defaults to the string "null", which is treated like no saved playlist and
        // leaves _playlist null.
        String json = sp.getString(MONO_SERVICE_PLAYLIST, "null");
        if (json != null && !json.equals("null")) {
            Gson gson = new Gson();
            _playlist = gson.fromJson(json, MonoPlaylist.class);
        } else {
            _playlist = null;
        }
    }


}
