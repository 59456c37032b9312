/*
 * Holds one song's metadata, its id on each playback source, its candidate videos and alternate
 * streams, its image URLs, and its playback state with a countdown of remaining time. Playback
 * methods change `state` and drive a `Timer` chain. Each tick lowers `remLength` and posts an
 * adapter refresh through the attached `Handler`. The navigation methods move the chosen video or
 * alternate stream pointer through its list. While casting, and when the config flag is on, they
 * step over domain-blocked videos. `writeToParcel` and `readFromParcel` must keep one field order,
 * and `clone` depends on that round trip; the transient adapter, handler, timer, image task and
 * bitmap are never carried across.
 */
package com.pellalia;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.widget.BaseAdapter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

class Track implements Parcelable, Comparator<Track> {
    /**
     * Each constant's value equals its declaration position (0 to 9). The full constructor and
     * `readFromParcel` turn stored ints back into constants with `values()[n]`, so reordering or
     * inserting constants changes which pin an already stored number means.
     */
    enum PINSTATE {
        NOPIN(0), FILE(1), YOUTUBE(2), SOUNDCLOUD(3), GOOGLEMUSIC(4), RDIO(5), SPOTIFY(6), DIGITAL7(7), SUBSONIC(8), FANBURST(9);
        private int value;

        PINSTATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes kept in `state`; `isPlaying`, `isPaused`, `pause`, `resume` and `setIsPlaying` test
     * and set these three values.
     */
    static final int STOPPED = 0;
    static final int PLAYING = 1;
    static final int PAUSED = 2;
    /**
     * Transient fields are not parceled, so a clone or unparceled copy starts with them null and
     * cannot refresh any UI until `setAdapter` and `setHandler` are called on it.
     */
    private transient BaseAdapter _adapter;
    private transient Handler _handler;
    /**
     * The live countdown timer; each `UpdateRemTime` remembers the timer it was made for and stops
     * if this field no longer points to it.
     */
    private transient Timer _counter;
    /**
     * Pending image lookup; while non-null `getImages` starts no second lookup, and `setImages`
     * clears it so a later miss can fetch again.
     */
    private transient GetReleaseImages _getter;
    private PINSTATE _pinstate;
    private MonoVideo chosenVideo;
    private MonoVideo favoriteVideo;
    private ArrayList<SoundCloudTrack> soundCloudTracks;
    private SoundCloudTrack chosenSoundCloudTrack;
    private ArrayList<MonoVideo> videos;
    private transient Bitmap _notifyBitmap;
    private String artist;
    private String artistAlias;
    private String title;
    private String albumTitle;
    private String album;
    private String subsonicArtID;
    private String albumMbid;
    /**
     * Track length in milliseconds, as `getDuration` divides by 60000 for minutes.
     */
    private int length;
    /**
     * Milliseconds still to play, shown by `getDisplayText` and `getRemTimeString`; the timer
     * lowers it by 1000 per tick.
     */
    private int remLength;
    private int streamLength;
    /**
     * Both constructors start this at -1 rather than 0.
     */
    private int subsonicLength;
    private int filesize;
    private int position;
    private String mbid;
    private Boolean notificationCreated;
    private String artistMbid;
    private int state;
    private String source;
    private String sourceType;
    private Boolean inMediaStore;
    private Boolean inSubsonic;
    private Boolean rdioMatched;
    private String rdioMatchType;
    private Boolean rdioFailed;
    private Boolean noSource;
    private String idMediaStore;
    private String idRdio;
    private String id7Digital;
    private String idSoundCloud;
    private String idSubsonic;
    private String idFanburst;
    private String idGoogle;
    private String idSpotify;
    private Boolean isBeingDragged;
    private Boolean artIsLocal;
    private String smallImageURL;
    private String mediumImageURL;
    private String largeImageURL;
    private String xlImageURL;
    private String defaultURL;
    private String playCount;
    private String listeners;
    private String path;
    private String contentType;
    private String filetype;

    /**
     * Rebuilds a track through the private `Parcel` constructor; `clone` also goes through it.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Track createFromParcel(final Parcel parcel) {
            return new Track(parcel);
        }

        @Override
        public Track[] newArray(final int size) {
            return new Track[size];
        }
    };

    /**
     * Strings start empty rather than null, and both lists start empty, so the list-walking
     * methods can call `size()` without a null check. `artistMbid`, the image URLs and the source
     * ids stay null.
     */
    public Track() {
        super();
        artist = "";
        artistAlias = null;
        title = "";
        albumTitle = "";
        albumMbid = "";
        length = 0;
        filesize = 0;
        remLength = 0;
        streamLength = 0;
        subsonicLength = -1;
        position = 0;
        mbid = "";
        notificationCreated = false;
        state = STOPPED;
        source = "MediaStore";
        sourceType = "";
        inMediaStore = false;
        inSubsonic = false;
        _adapter = null;
        _handler = null;
        _counter = null;
        _pinstate = PINSTATE.NOPIN;
        rdioMatched = false;
        rdioFailed = false;
        noSource = false;
        isBeingDragged = false;
        artIsLocal = false;
        videos = new ArrayList<>();
        chosenVideo = null;
        favoriteVideo = null;
        soundCloudTracks = new ArrayList<>();
        chosenSoundCloudTrack = null;
        filetype = "";
        _notifyBitmap = null;
    }

    /**
     * `remLength` and `streamLength` both start at `len`. The video and alternate-stream ids
     * become objects only when non-empty. `pin` must lie in 0 to 9, or `values()[pin]` throws
     * `ArrayIndexOutOfBoundsException`.
     */
    Track(final String artist, final String artistmbid, final String track_title, final String album_title, final String album_mbid, final int len, final int pos, final String track_mbid, final String xlimageUrl, final String largeimageUrl, final String mediumimageUrl, final String smallimageUrl, final String monoVideoID, final String soundCloudID, final int pin) {
        super();
        this.artist = artist;
        title = track_title;
        albumTitle = album_title;
        albumMbid = album_mbid;
        length = len;
        filesize = 0;
        remLength = length;
        streamLength = length;
        subsonicLength = -1;
        position = pos;
        mbid = track_mbid;
        notificationCreated = false;
        state = STOPPED;
        source = "MediaStore";
        sourceType = "";
        inMediaStore = false;
        inSubsonic = false;
        rdioMatched = false;
        rdioFailed = false;
        noSource = false;
        isBeingDragged = false;
        artIsLocal = false;
        artistMbid = artistmbid;
        smallImageURL = smallimageUrl;
        mediumImageURL = mediumimageUrl;
        largeImageURL = largeimageUrl;
        xlImageURL = xlimageUrl;
        artistAlias = null;
        _adapter = null;
        _handler = null;
        _counter = null;
        _pinstate = PINSTATE.NOPIN;
        videos = new ArrayList<>();
        chosenVideo = null;
        favoriteVideo = null;
        soundCloudTracks = new ArrayList<>();
        chosenSoundCloudTrack = null;
        if (monoVideoID != null && monoVideoID.length() > 0) {
            // Built after `mbid` is assigned above, so the video gets the track id. It is not
            // added to `videos`, so `getVideoPos` reports 0 for it until a list holding the same
            // id is set.
            chosenVideo = new MonoVideo(this.artist, title, monoVideoID, mbid);
        }
        if (soundCloudID != null && soundCloudID.length() > 0) {
            chosenSoundCloudTrack = new SoundCloudTrack(this, soundCloudID);
        }
        _pinstate = PINSTATE.values()[pin];
        _notifyBitmap = null;
    }

    public void setNotifyBitmap(Bitmap bitmap) {
        _notifyBitmap = bitmap;
    }

    public Bitmap getNotifyBitmap() {
        return _notifyBitmap;
    }

    public PINSTATE getPinState() {
        return _pinstate;
    }

    /**
     * Any pin other than `FILE` also drops the media-store id and clears `inMediaStore` through
     * `setIdMediaStore(null)`.
     */
    public void setPinState(final PINSTATE state) {
        _pinstate = state;
        if (state != PINSTATE.FILE) {
            setIdMediaStore(null);
        }
    }

    /**
     * Matches by `getID()` equality, not identity, and returns the first matching index, e.g. ids
     * [a,b,c] with a video whose id is b gives 1. A null argument and a missing id both give 0, so
     * the prior and next methods then treat an unknown choice as the first entry.
     */
    int getVideoPos(final MonoVideo mv) {
        int videoPos = 0;
        if (mv != null) {
            for (MonoVideo video : videos) {
                if (video.getID().equals(mv.getID())) {
                    return videoPos;
                }
                videoPos++;
            }
        }
        // not found (or no video given) yields the first position
        return 0;
    }

    /**
     * Unlike `getVideoPos`, a null or unmatched stream gives -1. Both stream navigators then land
     * on index 0: prior because -1 is not > 0, next because -1 is below the last index.
     */
    int getSoundCloudTrackPos(SoundCloudTrack sct) {
        int pos = 0;
        if (sct != null) {
            for (SoundCloudTrack soundCloudTrack : soundCloudTracks) {
                if (soundCloudTrack.getID().equals(sct.getID())) {
                    return pos;
                }
                pos++;
            }
        }
        return -1;
    }

    /**
     * Deep copy by writing every parceled field into a pooled `Parcel`, rewinding to 0 so reading
     * starts at the first field, and reading it back. The parcel is recycled, so it must not be
     * touched after. Transient fields are not copied.
     */
    @Override
    public Track clone() {
        Parcel parcel = Parcel.obtain();
        this.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Track cloned = (Track) CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return cloned;
    }

    /**
     * Returns null unless a medium URL is known; small and large may still be null in the result,
     * and the xl URL is not included.
     */
    public ReleaseImages getReleaseImages() {
        ReleaseImages imgs = null;

        if (mediumImageURL != null) {
            imgs = new ReleaseImages();
            imgs.small = smallImageURL;
            imgs.medium = mediumImageURL;
            imgs.large = largeImageURL;
        }

        return imgs;
    }

    /**
     * A null argument keeps the current URLs but still refreshes the adapter and clears `_getter`,
     * which lets `getImages` start another lookup on the next miss.
     */
    public void setImages(ReleaseImages aImgs) {
        if (aImgs != null) {
            smallImageURL = aImgs.small;
            mediumImageURL = aImgs.medium;
            largeImageURL = aImgs.large;
        }

        if (_adapter != null) {
            _adapter.notifyDataSetChanged();
        }

        _getter = null;
    }

    public void setAdapter(BaseAdapter a) {
        _adapter = a;
    }

    public void setHandler(Handler h) {
        _handler = h;
    }

    /**
     * Unlike `cancelCounter`, this also zeroes the remaining time.
     */
    synchronized void stopCounter() {
        if (_counter != null) {
            _counter.cancel();
            _counter = null;
        }

        remLength = 0;
        return;
    }

    /**
     * The argument is remaining milliseconds and only sets `remLength`; it shadows the `position`
     * field, which stays unchanged. Any older timer is cancelled first so only one tick chain
     * runs. The first tick comes one second later.
     */
    synchronized void startCounter(int position) {
        remLength = position;

        if (_counter != null) {
            _counter.cancel();
            _counter = null;
        }

        _counter = new Timer();
        _counter.schedule(new UpdateRemTime(), 1000);
    }

    /**
     * One tick of the countdown. Each tick schedules a fresh instance on the same timer, because a
     * `TimerTask` cannot be scheduled twice.
     */
    private class UpdateRemTime extends TimerTask {
        private final Timer timer;

        /**
         * Captures `_counter` at construction, so an instance must be made after the new `Timer`
         * is stored, as `startCounter` and `resume` do.
         */
        public UpdateRemTime() {
            super();
            timer = _counter;
        }

        public void run() {
            synchronized (Track.this) {
                // A tick from a cancelled or replaced timer exits here, so a late tick cannot
                // change the count a newer timer owns.
                if (_counter == null || _counter != timer) {
                    return;
                }

                // Clamped at 0 so a count started below 1000 never goes negative.
                remLength -= 1000;

                if (remLength < 0) {
                    remLength = 0;
                }

                // The chain ends once 1000 ms or less remain. Starting at 3500: 2500 reschedules,
                // 1500 reschedules, 500 stops, leaving 500 shown.
                if (remLength > 1000) {
                    if (_counter != null) {
                        _counter.schedule(new UpdateRemTime(), 1000);
                    }
                }
            }

            // Called outside the lock; it only posts the refresh to the handler's thread, so the
            // adapter is never touched from the timer thread.
            _updateUI();
        }
    }

    /**
     * Acts only from `PAUSED`, so a second call does nothing. It keeps `remLength`, so the count
     * goes on from where `pause` stopped it. It can make a new timer without cancelling one
     * because `pause` already cleared `_counter`.
     */
    synchronized void resume() {
        if (state == PAUSED) {
            state = PLAYING;
            _counter = new Timer();
            _counter.schedule(new UpdateRemTime(), 1000);
            _updateUI();
        }
    }

    /**
     * Stops the ticks but keeps `remLength`, unlike `stopCounter`.
     */
    void cancelCounter() {
        _cancelCounter();
    }

    private synchronized void _cancelCounter() {
        if (_counter != null) {
            _counter.cancel();
            _counter = null;
        }

        return;
    }

    public int getState() {
        return state;
    }

    /**
     * Does not refresh the UI; the paused count stays frozen at its last value.
     */
    void pause() {
        state = PAUSED;
        _cancelCounter();
    }

    public void setState(final int playerState) {
        state = playerState;
    }

    /**
     * `true` only sets the state; ticking starts separately through `startCounter` or `resume`.
     * `false` restores the full length and stops the timer, and both paths refresh the UI.
     */
    public synchronized void setIsPlaying(Boolean val) {
        if (val) {
            state = PLAYING;
        } else {
            state = STOPPED;
            remLength = length;
            _cancelCounter();
        }

        _updateUI();
    }

    public void setSubsonicArtID(final String val) {
        subsonicArtID = val;
    }

    public String getSubsonicArtID() {
        return subsonicArtID;
    }

    public void setAlbum(final String val) {
        album = val;
    }

    public String getAlbum() {
        return album;
    }

    public void setArtIsLocal(final Boolean val) {
        artIsLocal = val;
    }

    public boolean artIsLocal() {
        return artIsLocal;
    }

    public void setIsBeingDragged(final Boolean val) {
        isBeingDragged = val;
    }

    public boolean isBeingDragged() {
        return isBeingDragged;
    }

    Boolean isPlaying() {
        if (state == PLAYING) {
            return true;
        }
        return false;
    }

    Boolean isPaused() {
        if (state == PAUSED) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless both the handler and the adapter are set, which is the case on a clone
     * or unparceled copy.
     */
    private void _updateUI() {
        if (_handler != null && _adapter != null) {
            _handler.post(new Runnable() {
                              @Override
                              public void run() {
                                  _adapter.notifyDataSetChanged();
                              }
                          }
            );
        }
    }

    public void updateUI() {
        _updateUI();
    }

    public Spanned getDisplayText() {
        return Html.fromHtml(String.format("%s<br></br><small><i>%s</i></small>", title, getDuration(remLength)));
    }

    /**
     * For the `"SoundCloud"` source, each call starts a background fetch until the chosen stream's
     * `descFetched` turns true. A `RejectedExecutionException` from a full pool is printed and the
     * text is built anyway.
     */
    public Spanned getPlaylistDisplayText() {
        Spanned msg;

        if (source.equals("SoundCloud") && chosenSoundCloudTrack != null && chosenSoundCloudTrack.descFetched == false) {
            // get more info on soundcloud track
            try {
                new SoundCloudTrackInfoFetcher(chosenSoundCloudTrack).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException ex) {
                ex.printStackTrace();
            }
        }

        // The file type shows as a third line only for the three local or server source names, and
        // only when it is non-empty.
        if ((source.equals("Subsonic") || source.equals("SubsonicLocal") || source.equals("MediaStore")) && filetype != null && !filetype.isEmpty()) {
            msg = Html.fromHtml(String.format("<b>%s</b><br></br><small>%s<br></br><i>(%s)</i></small>", artist, title, filetype));
        } else {
            msg = Html.fromHtml(String.format("<b>%s</b><br></br><small>%s</small>", artist, title));
        }

        return msg;
    }

    public Spanned getTrackSearchDisplayText() {
        return Html.fromHtml(String.format("<b>%s</b><br></br>%s<br></br><i><small>%s</small></i>", artist, title, albumTitle));
    }

    public Spanned getDurationText() {
        return Html.fromHtml(getDuration(length));
    }

    /**
     * Turns milliseconds into mm:ss; null gives null. Example: 125400 gives 2 minutes and 5.4 s,
     * shown as "02:05". 179600 gives 2 minutes and 59.6 s; that rounds up here to "03:00" rather
     * than formatting as "02:60".
     */
    private static String getDuration(final Integer aDur) {
        String s = null;

        if (aDur != null) {
            // get whole minutes
            int mins = aDur / 60000;
            // Fractional seconds are kept so `DecimalFormat` can round them; its default half-even
            // mode sends 59.5 to 60, which is why the test below starts at 59.5.
            double secs = ((double) aDur / 1000) - (mins * 60);

            if (secs >= 59.5) {
                mins = mins + 1;
                secs = 0;
            }

            DecimalFormat df = new DecimalFormat("00");
            s = String.format("%s:%s", df.format(mins), df.format(secs));
        }

        return s;
    }

    /**
     * Sets all three lengths, so the remaining time and the stream length restart at the new full
     * length.
     */
    public void setLength(final int len) {
        length = len;
        remLength = len;
        streamLength = len;
    }

    /**
     * Resets the remaining time to the stream length while `length` and `getDurationText` keep the
     * original.
     */
    public void setStreamLength(final int len) {
        streamLength = len;
        remLength = streamLength;
    }

    public int getStreamLength() {
        return streamLength;
    }

    public int getSubsonicLength() {
        return subsonicLength;
    }

    public void setSubsonicLength(final int len) {
        subsonicLength = len;
    }

    public int getFileSize() {
        return filesize;
    }

    public void setFileSize(final int len) {
        filesize = len;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String ctype) {
        contentType = ctype;
    }

    public String getFileType() {
        return filetype;
    }

    public void setFileType(String ftype) {
        filetype = ftype;
    }

    public Boolean getNotificationCreated() {
        return notificationCreated;
    }

    public void setNotificationCreated(final Boolean value) {
        notificationCreated = value;
    }

    public void setRemTime(final int value) {
        remLength = value;
    }

    public int getRemTime() {
        return remLength;
    }

    /**
     * Resets to `length`, not `streamLength`, even when a stream length was set separately.
     */
    void resetRemTime() {
        remLength = length;
    }

    /**
     * A zero display is blanked; e.g. 400 ms formats as "00:00" and shows as empty text. `s`
     * cannot be null here because `remLength` is a primitive int.
     */
    public Spanned getRemTimeString() {
        String s = getDuration(remLength);

        if (s.equals("00:00")) {
            s = "";
        }

        return Html.fromHtml(s);
    }

    /**
     * With no choice, the first video is picked. While casting with the skip flag on, a blocked
     * choice is replaced by the first unblocked video from the start of the list, or null if all
     * are blocked.
     */
    public MonoVideo getChosenVideo() {

        if (chosenVideo == null && videos.size() > 0) {
            chosenVideo = videos.get(0);
        }

        if (chosenVideo != null && MonoApp.isCasting()) {
            // set to skip vevo if necessary
            if (chosenVideo.isDomainBlocked() && MonoMusicConfigActivity.skipVevo()) {
                chosenVideo = null;
                for (MonoVideo vid : videos) {
                    if (!vid.isDomainBlocked()) {
                        chosenVideo = vid;
                        break;
                    }
                }
            }
        }

        // Overwrites the chosen video's image, title and artist with this track's values, falling
        // back to the default URL for the image. `getPriorVideo` and `getNextVideo` do not do
        // this.
        if (chosenVideo != null) {
            chosenVideo.setMediumImageURL(getLargeImageURL());
            chosenVideo.setTitle(title);
            chosenVideo.setArtist(artist);
        }

        return chosenVideo;
    }

    /**
     * Steps back one video and stops at index 0 without wrapping; an unknown choice also lands on
     * 0. An empty list clears the choice and returns null.
     */
    public MonoVideo getPriorVideo() {
        if (videos.size() > 0) {
            int mvPos = getVideoPos(chosenVideo);

            if (mvPos > 0) {
                chosenVideo = videos.get(mvPos - 1);
            } else {
                chosenVideo = videos.get(0);
            }

            if (chosenVideo != null && MonoApp.isCasting()) {
                // set to skip vevo if necessary
                if (chosenVideo.isDomainBlocked() && MonoMusicConfigActivity.skipVevo()) {
                    // The position is looked up again because `chosenVideo` changed above.
                    mvPos = getVideoPos(chosenVideo);
                    chosenVideo = null;

                    // Scans toward the start from just before the blocked video. For ids [a,b,c,d]
                    // with b blocked, only a is tried here, and if a is blocked too the scan below
                    // tries d, then c.
                    for (int i = mvPos - 1; i >= 0; i--) {
                        MonoVideo vid = videos.get(i);

                        if (!vid.isDomainBlocked()) {
                            chosenVideo = vid;
                            break;
                        }
                    }

                    if (chosenVideo == null) {
                        // search in opposite direction
                        for (int i = videos.size() - 1; i > mvPos; i--) {
                            MonoVideo vid = videos.get(i);

                            if (!vid.isDomainBlocked()) {
                                chosenVideo = vid;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            chosenVideo = null;
        }

        return chosenVideo;
    }

    /**
     * Peeks at the following video without changing the choice and without skipping blocked ones.
     * It returns null for an empty list, no choice, or a choice on the last entry; an unknown
     * choice counts as index 0, so it yields index 1.
     */
    public MonoVideo getNextVideo2() {
        int listSize = videos.size() - 1;
        MonoVideo ret = null;

        if (listSize >= 0 && chosenVideo != null) {
            int mvPos = getVideoPos(chosenVideo);

            if (mvPos < listSize) {
                ret = videos.get(mvPos + 1);
            }
        }

        return ret;
    }

    /**
     * Advances one video and stays on the last entry at the end; with no choice it starts at index
     * 0. An empty list clears the choice.
     */
    public MonoVideo getNextVideo() {
        int listSize = videos.size() - 1;

        if (listSize >= 0) {
            if (chosenVideo != null) {
                int mvPos = getVideoPos(chosenVideo);

                if (mvPos < listSize) {
                    chosenVideo = videos.get(mvPos + 1);
                } else {
                    chosenVideo = videos.get(listSize);
                }
            } else {
                chosenVideo = videos.get(0);
            }

            if (chosenVideo != null && MonoApp.isCasting()) {
                // set to skip vevo if necessary
                if (chosenVideo.isDomainBlocked() && MonoMusicConfigActivity.skipVevo()) {
                    int mvPos = getVideoPos(chosenVideo);
                    chosenVideo = null;

                    // Scans forward past a blocked choice. For [a,b,c] with c blocked, this finds
                    // nothing and the wrap-around scan below tries a, then b.
                    for (int i = mvPos + 1; i < videos.size(); i++) {
                        MonoVideo vid = videos.get(i);

                        if (!vid.isDomainBlocked()) {
                            chosenVideo = vid;
                            break;
                        }
                    }

                    if (chosenVideo == null) {
                        for (int i = 0; i < mvPos; i++) {
                            MonoVideo vid = videos.get(i);

                            if (!vid.isDomainBlocked()) {
                                chosenVideo = vid;
                                break;
                            }
                        }
                    }
                }
            }

        } else {
            chosenVideo = null;
        }

        return chosenVideo;
    }

    /**
     * Picks the first stream lazily on first access; it stays null while the list is empty.
     */
    public SoundCloudTrack getChosenSoundCloudTrack() {
        if (chosenSoundCloudTrack == null && soundCloudTracks.size() > 0) {
            chosenSoundCloudTrack = soundCloudTracks.get(0);
        }

        return chosenSoundCloudTrack;
    }

    public int getVideoListSize() {
        return videos.size();
    }

    public int getSoundCloudTrackListSize() {
        return soundCloudTracks.size();
    }

    public void setChosenVideo(final MonoVideo mv) {
        chosenVideo = mv;
    }

    public void setChosenSoundCloudTrack(final SoundCloudTrack sc) {
        chosenSoundCloudTrack = sc;
    }

    /**
     * Steps back one and stops at 0. An empty list returns null but leaves `chosenSoundCloudTrack`
     * unchanged, unlike `getPriorVideo`, which clears its choice.
     */
    public SoundCloudTrack getPriorSoundCloudTrack() {
        if (soundCloudTracks.size() > 0) {
            int pos = getSoundCloudTrackPos(chosenSoundCloudTrack);

            if (pos > 0) {
                chosenSoundCloudTrack = soundCloudTracks.get(pos - 1);
            } else {
                chosenSoundCloudTrack = soundCloudTracks.get(0);
            }
        } else {
            return null;
        }

        return chosenSoundCloudTrack;
    }

    /**
     * Advances one and stays on the last entry at the end; no choice or an unknown choice lands on
     * index 0.
     */
    public SoundCloudTrack getNextSoundCloudTrack() {
        int listSize = soundCloudTracks.size() - 1;

        if (listSize >= 0) {
            if (chosenSoundCloudTrack != null) {
                int pos = getSoundCloudTrackPos(chosenSoundCloudTrack);

                if (pos < listSize) {
                    chosenSoundCloudTrack = soundCloudTracks.get(pos + 1);
                } else {
                    chosenSoundCloudTrack = soundCloudTracks.get(listSize);
                }
            } else {
                chosenSoundCloudTrack = soundCloudTracks.get(0);
            }
        } else {
            return null;
        }

        return chosenSoundCloudTrack;
    }

    public MonoVideo getFavoriteVideo() {
        return favoriteVideo;
    }

    public void setFavoriteVideo(final MonoVideo fv) {
        favoriteVideo = fv;
    }

    /**
     * Fields get values only from the parcel; boxed flags not reached because of a read failure
     * stay null, and transient fields stay null.
     */
    private Track(final Parcel in) {
        super();
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match `readFromParcel` field for field, because the parcel holds
     * no names. An exception ends writing at that field; the catch only prints it.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        try {
            dest.writeString(artist);
            dest.writeString(artistMbid);
            dest.writeString(title);
            dest.writeString(albumTitle);
            dest.writeString(albumMbid);
            dest.writeInt(length);
            dest.writeInt(filesize);
            dest.writeInt(remLength);
            dest.writeInt(streamLength);
            dest.writeInt(subsonicLength);
            dest.writeInt(position);
            dest.writeString(mbid);
            dest.writeInt(state);
            dest.writeString(source);
            dest.writeString(sourceType);
            // Each boxed flag is unboxed into its own one-element array; the reader must pass an
            // array of the same length 1 for each.
            dest.writeBooleanArray(new boolean[] {inMediaStore});
            dest.writeBooleanArray(new boolean[] {inSubsonic});
            dest.writeBooleanArray(new boolean[] {rdioMatched});
            dest.writeBooleanArray(new boolean[] {rdioFailed});
            dest.writeBooleanArray(new boolean[] {noSource});
            dest.writeBooleanArray(new boolean[] {isBeingDragged});
            dest.writeBooleanArray(new boolean[] {artIsLocal});
            dest.writeString(rdioMatchType);
            dest.writeString(idMediaStore);
            dest.writeString(idRdio);
            dest.writeString(id7Digital);
            dest.writeString(idSpotify);
            dest.writeString(idGoogle);
            dest.writeString(idSoundCloud);
            dest.writeString(idSubsonic);
            dest.writeString(idFanburst);
            dest.writeTypedList(videos);
            // `writeParcelable` records the class along with the object, so null is allowed and
            // the reader passes a class loader.
            dest.writeParcelable(chosenVideo, 0);
            dest.writeParcelable(favoriteVideo, 0);
            dest.writeTypedList(soundCloudTracks);
            dest.writeParcelable(chosenSoundCloudTrack, 0);
            dest.writeString(smallImageURL);
            dest.writeString(mediumImageURL);
            dest.writeString(largeImageURL);
            dest.writeString(xlImageURL);
            dest.writeString(subsonicArtID);
            dest.writeString(album);
            dest.writeString(playCount);
            dest.writeString(listeners);
            dest.writeString(path);
            dest.writeString(contentType);
            dest.writeString(filetype);
            dest.writeBooleanArray(new boolean[] {notificationCreated});
            // Stored as its value, which `readFromParcel` uses as an index into `values()`.
            dest.writeInt(_pinstate.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads in the exact order `writeToParcel` wrote. An exception is printed, and every field
     * after it keeps its Java default.
     */
    private void readFromParcel(final Parcel in) {
        try {
            artist = in.readString();
            artistMbid = in.readString();
            title = in.readString();
            albumTitle = in.readString();
            albumMbid = in.readString();
            length = in.readInt();
            filesize = in.readInt();
            remLength = in.readInt();
            streamLength = in.readInt();
            subsonicLength = in.readInt();
            position = in.readInt();
            mbid = in.readString();
            state = in.readInt();
            source = in.readString();
            sourceType = in.readString();
            // A fresh one-element array for each flag, filled by `readBooleanArray`.
            boolean[] b = new boolean[1];
            in.readBooleanArray(b);
            inMediaStore = b[0];
            b = new boolean[1];
            in.readBooleanArray(b);
            inSubsonic = b[0];
            b = new boolean[1];
            in.readBooleanArray(b);
            rdioMatched = b[0];
            b = new boolean[1];
            in.readBooleanArray(b);
            rdioFailed = b[0];
            b = new boolean[1];
            in.readBooleanArray(b);
            noSource = b[0];
            b = new boolean[1];
            in.readBooleanArray(b);
            isBeingDragged = b[0];
            b = new boolean[1];
            in.readBooleanArray(b);
            artIsLocal = b[0];
            rdioMatchType = in.readString();
            idMediaStore = in.readString();
            idRdio = in.readString();
            id7Digital = in.readString();
            idSpotify = in.readString();
            idGoogle = in.readString();
            idSoundCloud = in.readString();
            idSubsonic = in.readString();
            idFanburst = in.readString();
            // The lists are replaced before `readTypedList` fills them, so unparceled lists never
            // alias lists of the source track.
            videos = new ArrayList<>();
            in.readTypedList(videos, MonoVideo.CREATOR);
            chosenVideo = in.readParcelable(MonoVideo.class.getClassLoader());
            favoriteVideo = in.readParcelable(MonoVideo.class.getClassLoader());
            soundCloudTracks = new ArrayList<>();
            in.readTypedList(soundCloudTracks, SoundCloudTrack.CREATOR);
            chosenSoundCloudTrack = in.readParcelable(SoundCloudTrack.class.getClassLoader());
            smallImageURL = in.readString();
            mediumImageURL = in.readString();
            largeImageURL = in.readString();
            xlImageURL = in.readString();
            subsonicArtID = in.readString();
            album = in.readString();
            playCount = in.readString();
            listeners = in.readString();
            path = in.readString();
            contentType = in.readString();
            filetype = in.readString();
            b = new boolean[1];
            in.readBooleanArray(b);
            notificationCreated = b[0];
            _pinstate = PINSTATE.values()[in.readInt()];
        } catch (Exception e) {
            e.printStackTrace();
        }

        return;
    }

    /**
     * Builds a JSON subset for storage or transfer. Numbers are stored as strings, and the source
     * is encoded by `getSourceString`. With the org.json `put`, a null value leaves its key
     * absent, so unset ids or URLs are simply missing.
     */
    JSONObject toJSON() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("artist", artist);
            obj.put("artistid", artistMbid);
            obj.put("title", title);
            obj.put("mbid", mbid);
            obj.put("source", getSourceString());
            // The keys are shifted one size: `"imageURL"` carries the large URL and
            // `"largeImageURL"` carries the xl URL.
            obj.put("imageURL", largeImageURL);
            obj.put("largeImageURL", xlImageURL);
            obj.put("length", String.valueOf(length));
            obj.put("filesize", String.valueOf(filesize));
            obj.put("contentType", contentType);
            obj.put("sourcepin", String.valueOf(_pinstate.getValue()));

            if (chosenVideo != null) {
                obj.put("vidID", chosenVideo.getID());
            }

            if (chosenSoundCloudTrack != null) {
                obj.put("soundCloudID", String.valueOf(chosenSoundCloudTrack.getID()));
            }

            obj.put("fanburstID", idFanburst);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    @Override
    public int compare(final Track lhs, final Track rhs) {
        return 1;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(final String artist) {
        this.artist = artist;
    }

    /**
     * Falls back to the real artist while no alias is set.
     */
    public String getArtistAlias() {
        if (artistAlias == null) {
            return artist;
        } else {
            return artistAlias;
        }
    }

    public void setArtistAlias(String alias) {
        artistAlias = alias;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public String getAlbumMbid() {
        return albumMbid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String val) {
        path = val;
    }

    public String getSource() {
        return source;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(final String st) {
        sourceType = st;
    }

    /**
     * Encodes the source as a one-letter prefix plus that source's id; both server source names
     * share `"u:"`. An unmatched source name returns null. A null id is concatenated as the text
     * "null", e.g. "m:null".
     */
    public String getSourceString() {
        String str = null;

        if (source.equals("MediaStore")) {
            str = "m:" + idMediaStore;
        } else if (source.equals("Rdio")) {
            str = "r:" + idRdio;
        } else if (source.equals("Spotify")) {
            str = "s:" + idSpotify;
        } else if (source.equals("GoogleMusic")) {
            str = "g:" + idGoogle;
        } else if (source.equals("SoundCloud")) {
            str = "c:" + idSoundCloud;
        } else if (source.equals("Subsonic") || source.equals("SubsonicLocal")) {
            str = "u:" + idSubsonic;
        } else if (source.equals("Fanburst")) {
            str = "b:" + idFanburst;
        }

        return str;
    }

    /**
     * Tolerates a null source, unlike `getSourceString`.
     */
    public Boolean isSubsonic() {
        if (source != null && (source.equals("Subsonic") || source.equals("SubsonicLocal"))) {
            return true;
        } else {
            return false;
        }
    }

    public String getIdSubsonic() {
        return idSubsonic;
    }

    /**
     * The text "null" means no id and clears `inSubsonic`; `id` itself must be non-null because
     * `equals` is called on it.
     */
    public void setIdSubsonic(final String id) {
        if (id.equals("null")) {
            idSubsonic = null;
            inSubsonic = false;
        } else {
            idSubsonic = id;
            inSubsonic = true;
        }
    }

    public String getIdFanburst() {
        return idFanburst;
    }

    /**
     * Same "null" text rule as `setIdSubsonic`, but there is no flag to keep in step; `id` must be
     * non-null.
     */
    public void setIdFanburst(final String id) {
        if (id.equals("null")) {
            idFanburst = null;
        } else {
            idFanburst = id;
        }
    }

    public String getIdMediaStore() {
        return idMediaStore;
    }

    public String getIdRdio() {
        return idRdio;
    }

    public String getId7Digital() {
        return id7Digital;
    }

    public void setId7Digital(final String val) {
        id7Digital = val;
    }

    public String getIdSpotify() {
        return idSpotify;
    }

    public void setIdSpotify(final String id) {
        idSpotify = id;
    }

    /**
     * Returns the live list, so changes made by the caller affect navigation directly.
     */
    public ArrayList<MonoVideo> getVideos() {
        return videos;
    }

    /**
     * Keeps the current choice; if it is not in the new list, `getVideoPos` treats it as index 0.
     */
    public void setVideos(final ArrayList<MonoVideo> list) {
        videos = list;
    }

    public ArrayList<SoundCloudTrack> getSoundCloudTracks() {
        return soundCloudTracks;
    }

    public void setSoundCloudTracks(final ArrayList<SoundCloudTrack> list) {
        soundCloudTracks = list;
    }

    /**
     * Appends in place when a list exists; otherwise the given list object itself becomes the
     * field.
     */
    public void addSoundCloudTracks(final ArrayList<SoundCloudTrack> list) {
        if (soundCloudTracks != null) {
            soundCloudTracks.addAll(list);
        } else {
            soundCloudTracks = list;
        }
    }

    public String getMbid() {
        return mbid;
    }

    public String getArtistMbid() {
        return artistMbid;
    }

    public void setArtistMbid(final String artistMbid) {
        this.artistMbid = artistMbid;
    }

    public void setPosition(final int pos) {
        position = pos;
    }

    public int getPosition() {
        return position;
    }

    /**
     * One-based and locale-grouped, e.g. position 1234 shows as "1,235" with English grouping.
     */
    public String getPositionText() {
        return NumberFormat.getIntegerInstance().format(position + 1);
    }

    public int getLength() {
        return length;
    }

    public void setXlImageURL(final String imageURL) {
        xlImageURL = imageURL;
    }

    /**
     * Falls back from xl to large to medium to the default URL; the small URL is never used.
     */
    public String getXlImageURL() {
        String retString = xlImageURL;

        if (retString == null) {
            retString = largeImageURL;
        }
        if (retString == null) {
            retString = mediumImageURL;
        }
        if (retString == null) {
            retString = defaultURL;
        }

        return retString;
    }

    public void setLargeImageURL(final String imageURL) {
        largeImageURL = imageURL;
    }

    public String getLargeImageURL() {
        String retString;
        if (largeImageURL == null) {
            retString = defaultURL;
        } else {
            retString = largeImageURL;
        }
        return retString;
    }

    /**
     * Leaves the xl and default URLs and any pending `_getter` as they are.
     */
    public void clearImages() {
        largeImageURL = null;
        mediumImageURL = null;
        smallImageURL = null;
    }

    public void setMediumImageURL(final String imageURL) {
        mediumImageURL = imageURL;
    }

    /**
     * A missing medium URL starts a background lookup (only if the small URL is also missing) and
     * returns the default URL for now.
     */
    public String getMediumImageURL() {
        if (mediumImageURL == null) {
            getImages();
            return defaultURL;
        }

        return mediumImageURL;
    }

    public void setSmallImageURL(final String imageURL) {
        smallImageURL = imageURL;
    }

    /**
     * Starts at most one lookup at a time because `_getter` is set here and cleared only in
     * `setImages`. `executeOnExecutor` returns the task itself, hence the cast.
     */
    private void getImages() {
        if (smallImageURL == null) {
            if (_getter == null) {
                try {
                    _getter = (GetReleaseImages) new GetReleaseImages(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (RejectedExecutionException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public String getSmallImageURL() {
        if (smallImageURL == null) {
            return defaultURL;
        }

        return smallImageURL;
    }

    public void setDefaultURL(final String defURL) {
        defaultURL = defURL;
    }

    /**
     * Stores a grouped display form, e.g. "1234567" becomes "1,234,567" with English grouping.
     * Null or empty input keeps the old value; non-numeric or out-of-int-range text throws
     * `NumberFormatException` to the caller.
     */
    public void setPlayCount(String pc) {
        if (pc != null && !pc.isEmpty()) {
            double d = Integer.parseInt(pc);
            NumberFormat formatter = new DecimalFormat("###,###,###");
            playCount = formatter.format(d);
        }
    }

    /**
     * Strips commas, then abbreviates: 15300 gives "15.3K", 1234567 gives "1.2M", and values under
     * 1000 stay as digits. Text that still will not parse gives "".
     */
    private String _convertToDisplay(String in) {
        String out = "";

        if (in != null && !in.isEmpty()) {
            try {
                String stripped = in.replaceAll(",", "");
                int pc = Integer.parseInt(stripped);

                if (pc >= 1000) {
                    if (pc < 1000000) {
                        double play_double = pc / 1000.0;
                        stripped = String.format("%.1f", play_double) + "K";
                    } else {
                        double play_double = pc / 1000000.0;
                        stripped = String.format("%.1f", play_double) + "M";
                    }
                }
                out = stripped;
            } catch (NumberFormatException nfe) {
                nfe.getMessage();
            }
        }

        return out;
    }

    /**
     * Listeners are appended only when a play count exists, e.g. "P 1.2M | L 45.0K".
     */
    public String getPlayCount() {
        String retStr = "";

        if (playCount != null && !playCount.isEmpty()) {
            retStr = "P " + _convertToDisplay(playCount);

            if (listeners != null && !listeners.isEmpty()) {
                retStr = String.format("%s | L %s", retStr, _convertToDisplay(listeners));
            }
        }

        return retStr;
    }

    public void setListeners(String pc) {
        if (pc != null && !pc.isEmpty()) {
            double d = Integer.parseInt(pc);
            NumberFormat formatter = new DecimalFormat("###,###,###");
            listeners = formatter.format(d);
        }
    }

    public String getListeners() {
        return listeners;
    }

    public Boolean getRdioMatched() {
        return rdioMatched;
    }

    void setRdioFailed() {
    }

    /**
     * Marks a match without setting `idRdio`; `setIdRdio` sets the id and the flag together.
     */
    public void setRdioMatched(String matchType) {
        rdioMatched = true;
        rdioMatchType = matchType;
    }

    public String getRdioMatchType() {
        return rdioMatchType;
    }

    Boolean inMediaStore() {
        return inMediaStore;
    }

    Boolean inSubsonic() {
        return inSubsonic;
    }

    /**
     * Null and the text "null" both clear the id and `inMediaStore`; `setPinState` relies on the
     * null case.
     */
    public void setIdMediaStore(final String id) {
        if (id == null || id.equals("null")) {
            idMediaStore = null;
            inMediaStore = false;
        } else {
            idMediaStore = id;
            inMediaStore = true;
        }
    }

    /**
     * Clearing the id resets the match flag but keeps the previous match type.
     */
    void setIdRdio(final String id, String matchType) {
        if (id == null || id.equals("null")) {
            idRdio = null;
            rdioMatched = false;
        } else {
            idRdio = id;
            rdioMatched = true;
            rdioMatchType = matchType;
        }
    }

    public Boolean getRdioFailed() {
        return rdioFailed;
    }

    public Boolean getNoSource() {
        return noSource;
    }

    public void setNoSource(final Boolean val) {
        noSource = val;
    }
}
