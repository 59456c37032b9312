/*
 * Shows a borderless dialog that plays the chosen video of a track in a WebView, with two control
 * bars: one for portrait and one for landscape. doShow hands the track to TrackPlayer, replaces
 * any dialog under the "youtubedialog" tag and shows this one. If the chosen video has no stream
 * URL yet, it extracts one in the background. onViewCreated then wires the controls in
 * _setupControls and schedules a layout pass on the UI thread. The previous, next and stop
 * controls, and the remote calls, store a code in _actionAfterDismiss and then dismiss; onDismiss
 * passes that code to TrackPlayer, clears MonoApp.YOUTUBEPOPUPSHOWING and restores sensor
 * orientation. The up and down controls step through the track's video list via _loadVideo.
 */
package com.pellalia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

import java.text.NumberFormat;

public class YouTubePlayerFragPopupV2 extends DialogFragment   implements YouTubeDataFetcherListener
{
    /**
     * Host activity, set by doShow, onAttach or setActivity. Every runOnUiThread call in this
     * class goes through it.
     */
    private MonoListActivity _a                 = null;
    private View             _topView           = null;
    private Track            _t;
    private ImageView        _t_play_p;
    private ImageView        _t_down_p;
    private ImageView        _t_up_p;
    private TextView         _title_p;
    private TextView         _position_p;
    private View             _portrait_controls;

    private ImageView        _t_play_l;
    private ImageView        _t_down_l;
    private ImageView        _t_up_l;
    private TextView         _position_l;
    private View             _landscape_controls;
    /**
     * Holds one of NOWT, NEXT, PREV or STOP. It is written before each dismissal and read by
     * onDismiss to decide what TrackPlayer is told.
     */
    private int              _actionAfterDismiss;
    /**
     * Only _loadVideo assigns this, so it stays null until the up or down control has loaded a
     * video.
     */
    private MonoVideo        _playingVideo;
    private View             _videoFrame;
    private WebView          _videoView;
    /**
     * Set to true by either fullscreen button; _setControlVisibility then hides both control bars.
     */
    private Boolean          _fullScreen;

    public int getPos()
    {
        // Always reports position 0, whatever is playing.
        return 0;
    }

    /**
     * Codes for _actionAfterDismiss. NOWT makes onDismiss return before doing anything.
     */
    private static final int NOWT = 0;
    private static final int NEXT = 2;
    private static final int PREV = 3;
    private static final int STOP = 4;

    /**
     * Construction alone sets the global showing flag. Only onDismiss clears it, and only for a
     * dialog not marked NOWT.
     */
    public  YouTubePlayerFragPopupV2() { _init(); }

    private void _init()
    {
        MonoApp.YOUTUBEPOPUPSHOWING   = true;
        // STOP is the default, so a dismissal that no control has marked ends in
        // TrackPlayer.notifyStop.
        _actionAfterDismiss          = STOP;
        _playingVideo                = null;

        _title_p                     = null;
        _position_p                  = null;
        _position_l                  = null;

        _fullScreen                  = false;
    }

    void updateUI()
    {
        // Does nothing until both the activity and the track are known. The track is checked again
        // inside the Runnable because it may change before the UI thread runs it.
        if(_a != null && _t != null)
            _a.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (_t != null && _t.isPlaying())
                        _playButtonToPause();
                    else
                        _playButtonToPlay();
                }
            });
    }

    /**
     * With a null activity or track, this only stores them and shows nothing.
     */
    public void doShow(MonoListActivity a, Track t)
    {
        _a = a;
        _t = t;

        if (_a != null && _t != null)
        {
            // This must come before setSource("YouTube") below. After that call the source test
            // would always fail, so the pin state would never be set.
            if (!_t.getSource().equals("YouTube") && _t.getVideoListSize() > 0)
                _t.setPinState(Track.PINSTATE.YOUTUBE);

            // Stops the current playback, makes this track the current one and marks it playing,
            // then routes TrackPlayer events to the activity.
            TrackPlayer.stop(false);
            TrackPlayer.setTrack(_t);
            _t.setSource("YouTube");
            _t.setIsPlaying(true);
            _a.setPlayingTrack(_t);
            TrackPlayer.setListener(_a);

            // Remove any dialog already shown under the same tag before this one is added. Its
            // dismissal is marked NOWT so it leaves the new track and the showing flag alone.
            Fragment old = _a.getSupportFragmentManager().findFragmentByTag("youtubedialog");
            if (old instanceof YouTubePlayerFragPopupV2 && old != this)
                ((YouTubePlayerFragPopupV2) old)._actionAfterDismiss = NOWT;
            // Removes whatever fragment holds the tag. This can be the older dialog marked NOWT
            // above, so its onDismiss leaves the new track alone.
            _removeDialogFromActivity();

            FragmentManager fm = _a.getSupportFragmentManager();

            if (fm != null)
            {
                try
                {
                    // FragmentManager throws IllegalStateException when a transaction is committed
                    // after state is saved. The trace is printed and extraction below still goes
                    // ahead.
                    show(fm, "youtubedialog");
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }

                final MonoVideo video = _t.getChosenVideo();
                String vURL = video.getVURL();
                // Extraction runs only when the chosen video has no URL yet. If a URL is already
                // set, _setupControls loads it once the WebView exists.
                if (vURL == null || vURL.isEmpty())
                {
                    // The watch URL is built from the video ID and passed to YouTubeExtractor,
                    // which calls onExtractionComplete with the formats it found.
                    String url = "http://youtube.com/watch?v=" + _t.getChosenVideo().getID();
                    new YouTubeExtractor(MonoApp.getApp())
                    {
                        @Override
                        public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta vMeta)
                        {
                            // A null map or a missing format 22 leaves the video without a URL,
                            // and nothing plays.
                            if (ytFiles != null)
                            {
                                // Format 22 is the MP4 stream
                                YtFile ytFile = ytFiles.get(22);
                                if (ytFile == null)
                                    return;
                                String url = ytFile.getUrl();
                                video.setVURL(url);
                                // If the WebView already exists, the stream plays now; otherwise
                                // the stored URL is picked up by _setupControls.
                                if (_videoView != null)
                                    _playVideo(_videoView, video);
                            }
                        }
                    }.extract(url, true, true);
                }
            }
        }
    }

    /**
     * Wraps the stream URL in a minimal HTML5 page whose video element has controls and autoplay,
     * and loads it with no base URL. It is static so the extractor callback can call it with any
     * WebView.
     */
    static void _playVideo(WebView view, MonoVideo video)
    {
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>";
        html += "<body style><video controls autoplay name=\"media\"><source src=\"" + video.getVURL();
        html += "\" type=\"video/mp4\"></video></body></html>";

        view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    void setPopupSize()
    {
        _setPlayerSize();
    }

    /**
     * Resets the play control image; pos does not affect the result.
     */
    public void restoreState(int pos)
    {
        _playButtonToPlay();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _topView = null;

        try
        {
            // If inflation fails, null is returned and _topView stays null. _setupControls checks
            // for this and returns early.
            _topView = inflater.inflate(R.layout.youtubeplayerpopup3, container, false);
        }
        catch (InflateException e)
        {
            return null;
        }

        setStyle(DialogFragment.STYLE_NO_FRAME, 0);

        return _topView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Gives the dialog window a transparent, undimmed background with no title. Touching
        // outside does not cancel it, so only the controls, or a cancel such as Back, close it.
        Dialog dialog = this.getDialog();
        if (dialog != null)
        {
            Window dlgWin = dialog.getWindow();

            if (dlgWin != null)
            {
                dlgWin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dlgWin.requestFeature(Window.FEATURE_NO_TITLE);
                dlgWin.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            dialog.setCanceledOnTouchOutside(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        _setupControls();

        // Lay out after a short delay
        java.util.Timer t = new java.util.Timer();
        // java.util.Timer runs its task on a background thread, so DelayedLayout has to post
        // _doLayout back to the UI thread. The 10 ms delay lets the view finish attaching first.
        t.schedule(new DelayedLayout(_a, YouTubePlayerFragPopupV2.this), 10);
    }

    /**
     * Timer task that runs _doLayout on the activity's UI thread. It skips the work if the
     * activity or the dialog reference is null.
     */
    private class DelayedLayout extends java.util.TimerTask
    {
        private YouTubePlayerFragPopupV2 _y;
        private Activity                 _a;

        DelayedLayout(final MonoListActivity a, final YouTubePlayerFragPopupV2 y)
        {
            _a = a;
            _y = y;
        }

        @Override
        public void run()
        {
            if(_a != null && _y != null)
            {
                _a.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _y._doLayout();
                    }
                });
            }
        }
    }

    /**
     * Each action has a portrait (_p) and a landscape (_l) control wired to the same handler, so
     * both bars behave alike whichever one is visible.
     */
    private void _setupControls()
    {
        if (_topView == null)
            return;

        _portrait_controls   = _topView.findViewById(R.id.portrait_controls);
        _t_play_p            = (ImageView)_topView.findViewById(R.id.t_play_p);
        _t_down_p            = (ImageView) _topView.findViewById(R.id.t_down_p);
        _t_up_p              = (ImageView) _topView.findViewById(R.id.t_up_p);
        _title_p             = (TextView) _topView.findViewById(R.id.title_p);
        _position_p          = (TextView) _topView.findViewById(R.id.position_p);
        ImageView prev_p     = (ImageView) _topView.findViewById(R.id.t_prev_p);
        ImageView next_p     = (ImageView) _topView.findViewById(R.id.t_next_p);
        ImageView stop_p     = (ImageView) _topView.findViewById(R.id.t_stop_p);
        ImageView fullscr_p  = (ImageView) _topView.findViewById(R.id.t_fullscr_p);

        _landscape_controls  = _topView.findViewById(R.id.landscape_controls);
        _t_play_l            = (ImageView)_topView.findViewById(R.id.t_play_l);
        _t_down_l            = (ImageView) _topView.findViewById(R.id.t_down_l);
        _t_up_l              = (ImageView) _topView.findViewById(R.id.t_up_l);
        _position_l          = (TextView) _topView.findViewById(R.id.position_l);
        ImageView prev_l     = (ImageView) _topView.findViewById(R.id.t_prev_l);
        ImageView next_l     = (ImageView) _topView.findViewById(R.id.t_next_l);
        ImageView stop_l     = (ImageView) _topView.findViewById(R.id.t_stop_l);
        ImageView fullscr_l  = (ImageView) _topView.findViewById(R.id.t_fullscr_l);

        _videoFrame          = _topView.findViewById(R.id.player_container);
        _videoView           = (WebView) _topView.findViewById(R.id.videoview);

        WebSettings settings = _videoView.getSettings();
        settings.setDefaultFontSize(16);
        settings.setDefaultTextEncodingName("utf-8");
        // JavaScript is enabled because the page may call the "Android" bridge added below.
        settings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);

        _videoView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
            }
        });
        // Exposes this fragment to page script as "Android". On API 17 and above, only methods
        // marked @JavascriptInterface, such as playPause, can be called from the page.
        _videoView.addJavascriptInterface(this, "Android");
        // On a first setup _playingVideo is still null, so the labels are built from the track
        // alone.
        _setInfo(_playingVideo);

        // A chosen video whose URL is already known is played at once.
        MonoVideo chosen = (_t != null) ? _t.getChosenVideo() : null;
        if (chosen != null && chosen.getVURL() != null && !chosen.getVURL().isEmpty())
            _playVideo(_videoView, chosen);

        _t_play_p.setOnClickListener(null);
        _t_play_p.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _togglePlayButton();
            }
        });
        _t_play_l.setOnClickListener(null);
        _t_play_l.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _togglePlayButton();
            }
        });
        prev_p.setOnClickListener(null);
        prev_p.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _actionAfterDismiss = PREV;
                _dismiss();
            }
        });
        prev_l.setOnClickListener(null);
        prev_l.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _actionAfterDismiss = PREV;
                _dismiss();
            }
        });
        next_p.setOnClickListener(null);
        next_p.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _actionAfterDismiss = NEXT;
                _dismiss();
            }
        });
        next_l.setOnClickListener(null);
        next_l.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _actionAfterDismiss = NEXT;
                _dismiss();
            }
        });
        stop_p.setOnClickListener(null);
        stop_p.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _actionAfterDismiss = STOP;
                _dismiss();
            }
        });
        stop_l.setOnClickListener(null);
        stop_l.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _actionAfterDismiss = STOP;
                _dismiss();
            }
        });

        _t_up_p.setOnClickListener(null);
        _t_up_p.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _up();
            }
        });
        _t_up_l.setOnClickListener(null);
        _t_up_l.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _up();
            }
        });

        _t_down_p.setOnClickListener(null);
        _t_down_p.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _down();
            }
        });
        _t_down_l.setOnClickListener(null);
        _t_down_l.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _down();
            }
        });

        // The fullscreen controls are null-checked, so a layout may leave them out.
        if (fullscr_p != null)
        {
            fullscr_p.setOnClickListener(null);
            fullscr_p.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    _fullScreen  = true;
                    _doLayout();
                }
            });
        }
        if (fullscr_l != null)
        {
            fullscr_l.setOnClickListener(null);
            fullscr_l.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    _fullScreen = true;
                    _doLayout();
                }
            });
        }
    }

    /**
     * dismiss() can throw IllegalStateException when state is already saved; the exception is
     * swallowed. Callers must set _actionAfterDismiss first, because onDismiss reads it.
     */
    private void _dismiss()
    {
        try
        {
            dismiss();
        }
        catch (IllegalStateException e)
        {
            e.getMessage();
        }
    }

    /**
     * Lets other classes close the dialog with the same result as the stop control.
     */
    void stopDismiss()
    {
        _actionAfterDismiss = STOP;
        _dismiss();
    }

    private void _togglePlayButton()
    {
        if(_videoView != null)
            _playButtonToPlay();
        else
            _playButtonToPause();

        // Flips the service playlist's playing flag and copies it to the activity. If there is no
        // service or no playlist, only the TrackPlayer notification below runs.
        MonoClientService s = MonoApp.monoService();

        if(s != null)
        {
            MonoPlaylist p = s.getPlaylist();

            if(p != null)
            {
                p.setIsPlaying(!p.isPlaying());
                _a.setIsPlaying(p.isPlaying());
            }
        }
        TrackPlayer.notifyPlayPause(true);
    }

    /**
     * Flashes the highlighted pause image, then schedules UpdateButtonImage to put in the play
     * image after 200 ms. Each call creates its own Timer.
     */
    private void _playButtonToPlay()
    {
        if(_t_play_p != null)
        {
            _t_play_p.setImageResource(R.drawable.t_pause_h1);
            java.util.Timer t = new java.util.Timer();
            t.schedule(new UpdateButtonImage(_a, _t_play_p, R.drawable.t_play), 200);
        }
        if(_t_play_l != null)
        {
            _t_play_l.setImageResource(R.drawable.t_pause_h1_q);
            java.util.Timer t = new java.util.Timer();
            t.schedule(new UpdateButtonImage(_a, _t_play_l, R.drawable.t_play_q), 200);
        }
    }

    /**
     * Mirror of _playButtonToPlay: flashes the highlighted play image, then schedules the pause
     * image after 200 ms.
     */
    private void _playButtonToPause()
    {
        if(_t_play_p != null)
        {
            _t_play_p.setImageResource(R.drawable.t_play_h1);
            java.util.Timer t = new java.util.Timer();
            t.schedule(new UpdateButtonImage(_a, _t_play_p, R.drawable.t_pause), 200);
        }
        if(_t_play_l != null)
        {
            _t_play_l.setImageResource(R.drawable.t_play_h1_q);
            java.util.Timer t = new java.util.Timer();
            t.schedule(new UpdateButtonImage(_a, _t_play_l, R.drawable.t_pause_q), 200);
        }
    }

    @Override
    public void onDismiss(DialogInterface d)
    {
        // NOWT marks a dialog replaced by a newer one, which now owns the tag, track and flag.
        if (_actionAfterDismiss == NOWT)
            return;

        // The tagged fragment is removed before TrackPlayer is told what to do next.
        _removeDialogFromActivity();

        switch(_actionAfterDismiss)
        {
            case NOWT:
                break;
            case NEXT:
                TrackPlayer.notifyNext();
                break;

            case PREV:
                TrackPlayer.notifyPrev();
                break;

            case STOP:
                TrackPlayer.notifyStop();
                break;
        }

        // Runs for NEXT, PREV and STOP alike: clears the global showing flag, marks the track not
        // playing and returns orientation to the sensor.
        MonoApp.YOUTUBEPOPUPSHOWING = false;
        if(_t != null)
            _t.setIsPlaying(false);

        if(_a != null)
            _a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Highlights both up controls for 500 ms, then loads the track's prior video. A null result
     * from getPriorVideo is ignored by _loadVideo.
     */
    private void _up()
    {
        if(_t_up_p != null)
        {
            _t_up_p.setImageResource(R.drawable.t_up4_h);
            java.util.Timer t = new java.util.Timer();
            t.schedule(new UpdateButtonImage(_a, _t_up_p, R.drawable.t_up4), 500);
        }
        if(_t_up_l != null)
        {
            _t_up_l.setImageResource(R.drawable.t_up4_h_q);
            java.util.Timer t = new java.util.Timer();
            t.schedule(new UpdateButtonImage(_a, _t_up_l, R.drawable.t_up4_q), 500);
        }

        MonoVideo v = _t.getPriorVideo();
        _loadVideo(v);
    }

    /**
     * Same pattern as _up, but for the down controls and the track's next video.
     */
    private void _down()
    {
        if(_t_up_p != null)
        {
            _t_down_p.setImageResource(R.drawable.t_down4_h);
            java.util.Timer t = new java.util.Timer();
            t.schedule(new UpdateButtonImage(_a, _t_down_p, R.drawable.t_down4), 500);
        }
        if(_t_up_l != null)
        {
            _t_down_l.setImageResource(R.drawable.t_down4_h_q);
            java.util.Timer t = new java.util.Timer();
            t.schedule(new UpdateButtonImage(_a, _t_down_l, R.drawable.t_down4_q), 500);
        }

        MonoVideo v = _t.getNextVideo();
        _loadVideo(v);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // A cancel, such as Back, is handled as a stop.
        _actionAfterDismiss = STOP;
        _dismiss();
    }

    @Override
    public void onAttach(Context ctx)
    {
        super.onAttach(ctx);

        Activity a = getActivity();
        if(a == null)
            return;

        // The activity must implement YouTubePlayerFragListener, or a ClassCastException is
        // thrown. The fragment then registers itself with the activity so the activity can reach
        // it.
        if (!(a instanceof YouTubePlayerFragListener)) {
            throw new ClassCastException(a.toString()
                    + " must implement YouTubePlayerFragListener");
        }

        _a = (MonoListActivity)a;
        _a.setYouTubePopupV2(this);
    }

    /**
     * With a null video, nothing happens. Otherwise the video becomes _playingVideo.
     */
    private void _loadVideo(MonoVideo v)
    {
        if(v != null)
        {
            _playingVideo   = v;
            MonoClientService s = MonoApp.monoService();

            // While casting with a service present, the video is sent to the cast target with its
            // index in the list. Otherwise its URL is loaded straight into the WebView, without
            // the _playVideo HTML wrapper, and any exception is printed.
            if(MonoApp.isCasting() && s != null)
                s.castYouTube(v, _t.getVideoPos(v));
            else
            {
                try
                {
                    if (_videoView != null)
                    {
                        _videoView.setBackgroundColor(Color.BLACK);
                        String vURL = v.getVURL();
                        _videoView.loadUrl(vURL);
                        _videoView.requestFocus();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Video data not yet fetched is requested on the thread pool. This fragment is the
            // listener, so YouTubeDataFetchComplete reloads the video when the fetch finishes.
            if(!v.getDataFetched())
                new YouTubeDataFetcherV3(v, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            _setInfo(v);
        }
    }

    /**
     * Fills the title and position labels on the UI thread. Labels missing from the layout are
     * skipped.
     */
    private void _setInfo(final MonoVideo v)
    {
        _a.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String title = _t.getArtist() + ": " + _t.getTitle();
                if (_title_p != null)
                    _title_p.setText(title);

                NumberFormat nf = NumberFormat.getInstance();
                nf.setMinimumIntegerDigits(2);

                // NumberFormat pads to two digits, and one is added to each position. Example:
                // track position 0, video position 2 in a list of 5 gives "T:01 V:03/05" here, and
                // "03/05" on the landscape label.
                String pos = "T:" + nf.format(_t.getPosition() + 1) + " V:" +
                        nf.format(_t.getVideoPos(v) + 1) +
                        "/" + nf.format(_t.getVideoListSize());

                if (_position_p != null)
                    _position_p.setText(pos);

                pos = nf.format(_t.getVideoPos(v) + 1) +
                        "/" + nf.format(_t.getVideoListSize());

                if (_position_l != null)
                    _position_l.setText(pos);
            }
        });
    }

    /**
     * Same activity registration as onAttach, without the interface check.
     */
    public void setActivity(Activity a)
    {
        _a = (MonoListActivity)a;
        _a.setYouTubePopupV2(this);
    }

    @Override
    public void YouTubeDataFetchComplete(MonoVideo video)
    {
        // Callback from YouTubeDataFetcherV3: reloads the video's URL, which may have been set by
        // the fetch, into the WebView.
        String URL = video.getVURL();
        _videoView.loadUrl(URL);
    }

    @JavascriptInterface
    public void playPause() { }

    /**
     * Remote next and previous work like the on-screen controls: they store the code, and
     * onDismiss passes it to TrackPlayer.
     */
    void remoteNext()
    {
        _actionAfterDismiss = NEXT;
        _dismiss();
    }

    void remotePrev()
    {
        _actionAfterDismiss = PREV;
        _dismiss();
    }

    /**
     * The branch depends on whether the WebView exists. With a view, the playlist is marked not
     * playing and the play image is shown; without one, it is marked playing and the pause image
     * is shown.
     */
    void remotePausePlay()
    {
        _a.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MonoClientService s = MonoApp.monoService();
                MonoPlaylist p = null;

                if (s != null)
                    p = s.getPlaylist();

                if (_videoView != null)
                {
                    if (p != null)
                        p.setIsPlaying(false);
                    _playButtonToPlay();
                } else
                {
                    if (p != null)
                        p.setIsPlaying(true);
                    _playButtonToPause();
                }
            }
        });
    }

    /**
     * Timer task that, outside portrait orientation, narrows the video frame to the screen width
     * minus a 60 dp margin. Example: at density 2.0 the margin is 120 px, so a 1920 px wide screen
     * gives a 1800 px frame.
     */
    private class DelayedAdjustSize extends java.util.TimerTask
    {
        private DisplayMetrics           _m;
        private YouTubePlayerFragPopupV2 _y;

        DelayedAdjustSize(DisplayMetrics m, YouTubePlayerFragPopupV2 y)
        {
            _m = m;
            _y = y;
        }

        @Override
        public void run()
        {
            // Nothing is done once the dialog is gone.
            if (_y.getDialog() == null)
                return;

            int orientation = getResources().getConfiguration().orientation;

            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                return;

            _a.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(_videoFrame != null)
                    {
                        int videoMarginPx  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, _m);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _videoFrame.getLayoutParams();
                        params.width  = _m.widthPixels - videoMarginPx;
                        _videoFrame.setLayoutParams(params);
                    }
                }
            });
        }
    }

    /**
     * Sets which control bar is visible, then sizes the player. A false return from _setPlayerSize
     * is only printed.
     */
    private void _doLayout()
    {
        _setControlVisibility();

        if(!_setPlayerSize())
        {
            System.out.println("_setPlayerSize() failed");
        }
    }

    private void _setControlVisibility()
    {
        // Does nothing without a dialog. Otherwise fullscreen hides both bars, landscape shows
        // only the landscape bar, and any other orientation shows only the portrait bar. Both bar
        // views must already be set by _setupControls.
        if(getDialog() != null)
        {
            if (_fullScreen)
            {
                _portrait_controls.setVisibility(View.GONE);
                _landscape_controls.setVisibility(View.GONE);
            } else if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE)
            {
                _portrait_controls.setVisibility(View.GONE);
                _landscape_controls.setVisibility(View.VISIBLE);
            } else
            {
                _portrait_controls.setVisibility(View.VISIBLE);
                _landscape_controls.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removes whichever fragment holds the "youtubedialog" tag, which may be this one. commit()
     * only schedules the removal, so the fragment may still be found until the transaction runs.
     */
    private void _removeDialogFromActivity()
    {
        if(_a != null)
        {
            FragmentManager fm = _a.getSupportFragmentManager();

            if(fm != null)
            {
                Fragment  f  = fm.findFragmentByTag("youtubedialog");

                if(f != null)
                {
                    FragmentTransaction ft = fm.beginTransaction();

                    if (ft != null)
                    {
                        ft.remove(f);
                        ft.commit();
                    }
                }
            }
        }
    }

    /**
     * Reports success to _doLayout without resizing anything.
     */
    private boolean _setPlayerSize()
    {
        return true;
    }
}
