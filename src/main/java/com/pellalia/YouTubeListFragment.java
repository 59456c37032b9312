/*
 * Shows the candidate videos of one Track in a ListView and lets the user pick, play, favorite,
 * vote on or share a video. onAttach takes the Track from the host activity, builds the adapter
 * over the track's video list and starts a YouTubeDataFetcherV3 for each video not yet fetched;
 * each fetcher refreshes the adapter when it ends. onCreateView then binds that adapter to the
 * list, so it relies on onAttach having run first. Taps on a row's image or blank area record the
 * chosen video on the track and report it to the host, while the context menu routes to playing,
 * server calls or sharing.
 */
package com.pellalia;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.ServerFailure;
import com.pellalia.client.MyRequestFactory;
import com.pellalia.shared.DbEnum;

import java.util.ArrayList;

public class YouTubeListFragment extends Fragment
{
    private ListView _theList;
    private Activity _activity;
    private ArrayAdapter<MonoVideo> _adapter;
    /**
     * Set by each context-menu selection and read by the favorite-success toast, which runs later
     * on the UI thread; a newer selection made before the reply arrives changes which video that
     * toast names.
     */
    private MonoVideo _selectedVid;
    private Track _track;

    private YouTubeListFragmentListener _listener;

    // container Activity must implement this interface
    interface YouTubeListFragmentListener
    {
        /**
         * Called on each tap of a row's image or blank area, after the track's chosen video and
         * the video's track position have been set.
         */
        public void onVideoSelected(MonoVideo selectedVideo);

        /**
         * Read once in onAttach; the returned Track's video list becomes the adapter's backing
         * list.
         */
        public Track getTrack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.youtubelistfragment, container, false);
        _theList = (ListView) rootView.findViewById(R.id.youtubelist);

        _theList.setItemsCanFocus(false);

        // _adapter was created in onAttach, which Android calls before onCreateView.
        _theList.setAdapter(_adapter);

        // Long-pressing a row opens a context menu whose item IDs are handled by
        // onContextItemSelected.
        registerForContextMenu(_theList);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try
        {
            _listener = (YouTubeListFragmentListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement YouTubeListFragment.YouTubeListFragmentListener");
        }

        _activity = activity;
        _track = _listener.getTrack();
        // The adapter wraps the track's own list, so changes to that list or its videos show after
        // notifyDataSetChanged.
        _adapter = new VideoArrayAdapter(_activity, _track.getVideos());
        // Only fetches data for videos not fetched yet
        for (MonoVideo v : _track.getVideos())
        {
            if (!v.getDataFetched())
            {
                // Each fetch runs on the shared thread pool so videos load in parallel, and each
                // one calls notifyDataSetChanged on this adapter when it ends.
                new YouTubeDataFetcherV3(v, _adapter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Redraws all rows from the current video data.
     */
    void notifyDataSetChanged()
    {
        _adapter.notifyDataSetChanged();
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    private static class VideoHolder
    {

        private WebView _textView;
        private ImageView _imageView;
        private ImageView _blank;
        private RelativeLayout _row;

        public VideoHolder(RelativeLayout row, WebView textView, ImageView imageView, ImageView blank)
        {
            this._textView = textView;
            this._imageView = imageView;
            this._blank = blank;
            this._row = row;
        }

        public WebView getTextView()
        {
            return _textView;
        }

        public ImageView getImageView()
        {
            return _imageView;
        }

        public ImageView getBlank()
        {
            return _blank;
        }

        public RelativeLayout getRow()
        {
            return _row;
        }
    }

    private class VideoArrayAdapter extends ArrayAdapter<MonoVideo>
    {
        private LayoutInflater inflater;

        public VideoArrayAdapter(Context context, ArrayList<MonoVideo> videos)
        {
            // The layout id given here is not used for drawing, since getView inflates videorow
            // itself.
            super(context, R.layout.imagefragment, videos);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // position indexes the track's video list in the same order as _track.getVideos().
            MonoVideo data = getItem(position);
            WebView tv = null;
            ImageView iv = null;
            ImageView blank = null;
            // New rows set up the WebView once (12pt font, black background, padding) and store a
            // VideoHolder; recycled rows take the same views back from the tag.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.videorow, null);

                tv = (WebView) convertView.findViewById(R.id.videoWebView);
                tv.getSettings().setDefaultFontSize(12);
                tv.setBackgroundColor(Color.parseColor("#000000"));
                tv.setPadding(6, 0, 1, 3);

                iv = (ImageView) convertView.findViewById(R.id.videoimage);
                blank = (ImageView) convertView.findViewById(R.id.blank);
                RelativeLayout row = (RelativeLayout) convertView.findViewById(R.id.row);
                convertView.setTag(new VideoHolder(row, tv, iv, blank));
            }
            else
            {
                VideoHolder holder = (VideoHolder) convertView.getTag();
                tv = holder.getTextView();
                iv = holder.getImageView();
                blank = holder.getBlank();
                RelativeLayout row = holder.getRow();
            }

            if ((tv != null) && (iv != null))
            {
                // The video goes in the view's tag, and the click handler reads it back from the
                // clicked view, so a recycled row opens the video it now shows, not the one it was
                // first built for.
                iv.setTag(data);
                iv.setOnClickListener(null);
                iv.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        MonoVideo v1 = (MonoVideo) v.getTag();
                        if (_listener != null)
                        {
                            _track.setChosenVideo(v1);
                            v1.setTrackPos(_track.getPosition());
                            _listener.onVideoSelected(v1);
                        }
                    }
                });

                // The blank area is a second tap target with the same effect as the image.
                blank.setTag(data);
                blank.setOnClickListener(null);
                blank.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        MonoVideo v2 = (MonoVideo) v.getTag();
                        if (_listener != null)
                        {
                            _track.setChosenVideo(v2);
                            v2.setTrackPos(_track.getPosition());
                            _listener.onVideoSelected(v2);
                        }
                    }
                });

                // The image is scaled to the ImageView's current width; a row that has not been
                // laid out yet reports 0 here.
                MonoApp.displayImageFixedWidth(data.getMediumImageURL(), iv, iv.getWidth());

                // The description goes through prepHtmlTextForWebView and is loaded as UTF-8 HTML,
                // so each row renders its text in its own WebView.
                String s = MonoApp.getApp().prepHtmlTextForWebView(data.getDesc(), true);
                tv.loadData(s, "text/html", "utf-8");
            }

            return convertView;
        }
    }

    /**
     * Plays a video by setting it as the track's chosen video, wrapping the track in a one-track
     * MonoPlaylist and passing that playlist as the "playlist" extra to MonoYouTubeActivity.
     */
    private void showYouTubeVideo(MonoVideo v)
    {
        BusySpin.stop();
        _track.setChosenVideo(v);

        MonoPlaylist mmp = new MonoPlaylist("Mono Playlist: " + _track.getArtist() + ", " + _track.getTitle());
        ArrayList<Track> singleTrackList = mmp.getTracks();
        singleTrackList.add(_track);

        Intent myIntent = new Intent(_activity, MonoYouTubeActivity.class);
        myIntent.putExtra("playlist", mmp);
        startActivity(myIntent);
    }

    /**
     * Context-menu item IDs; onContextItemSelected matches item.getItemId() against these, so menu
     * items must be created with the same values.
     */
    private static final int CONTEXT_PLAYVID = 0;
    private static final int CONTEXT_MAKEFAV = 1;
    private static final int CONTEXT_PLUSONE = 2;
    private static final int CONTEXT_MINUSONE = 3;
    private static final int CONTEXT_SHARE = 4;

    /**
     * Only items opened from an adapter view carry an AdapterContextMenuInfo; any other item
     * returns false so normal handling goes on. The pressed row's position picks the video, for
     * example the third row gives position 2 and _adapter.getItem(2). IDs outside 0 to 4 do
     * nothing but still return true.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = null;
        ;
        if (AdapterView.AdapterContextMenuInfo.class.isInstance(item.getMenuInfo()))
        {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        }
        else
        {
            return false;
        }

        MonoVideo v = _adapter.getItem(info.position);
        _selectedVid = v;

        switch (item.getItemId())
        {
            case CONTEXT_PLAYVID:
            {
                showYouTubeVideo(v);
                break;
            }
            case CONTEXT_MAKEFAV:
            {
                _makeFavorite(v);
                break;
            }
            case CONTEXT_PLUSONE:
            {
                _plusOne(v);
                break;
            }
            case CONTEXT_MINUSONE:
            {
                _minusOne(v);
                break;
            }
            case CONTEXT_SHARE:
            {
                _share(v);
                break;
            }
        }
        return true;
    }

    /**
     * Sends the favorite request on a new thread; both callbacks switch back to the UI thread
     * before touching the UI.
     */
    private void _makeFavorite(final MonoVideo v)
    {
        new Thread()
        {
            public void run()
            {
                Util.getRequestFactory(_activity, MyRequestFactory.class).MonoRequest()
                        .setFavorite(MonoApp.accountName(), v.getMbid(), v.getID()).fire(new Receiver<Boolean>()
                {
                    @Override
                    public void onSuccess(Boolean playsOK)
                    {
                        _activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                // The toast names _selectedVid rather than v; the two match unless
                                // another context item was chosen before the reply came back.
                                Spanned s = Html.fromHtml("<b>" + _selectedVid.getArtist() + "<br></br>" + "<i>" + _selectedVid.getTrack() + "</b>" + "<br></br><small>Set Favorite to " + _selectedVid.getID()
                                    + "</small></i>");
                                MonoContext.toastThis(_activity, s, Toast.LENGTH_SHORT);

                            }
                        });
                    }

                    @Override
                    public void onFailure(ServerFailure error)
                    {
                        _activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                BusySpin.stop();
                                MonoContext.toastThis(_activity, "Check Data Connection", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Casts a +1 general vote for the video as a TRACK entry keyed by its MBID and video ID;
     * success is silent and only failure shows a toast.
     */
    private void _plusOne(final MonoVideo v)
    {
        new Thread()
        {
            public void run()
            {
                Util.getRequestFactory(_activity, MyRequestFactory.class).MonoRequest()
                        .doVote(MonoApp.accountName(), v.getMbid(), DbEnum.MBIDType.TRACK, v.getID(), 1, DbEnum.VoteType.GENERAL).fire(new Receiver<Boolean>()
                {
                    @Override
                    public void onSuccess(Boolean playsOK)
                    {

                    }

                    @Override
                    public void onFailure(ServerFailure error)
                    {
                        _activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                BusySpin.stop();
                                MonoContext.toastThis(_activity, "Check Data Connection", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Same as _plusOne but with a vote value of -1.
     */
    private void _minusOne(final MonoVideo v)
    {
        new Thread()
        {
            public void run()
            {
                Util.getRequestFactory(_activity, MyRequestFactory.class).MonoRequest()
                        .doVote(MonoApp.accountName(), v.getMbid(), DbEnum.MBIDType.TRACK, v.getID(), -1, DbEnum.VoteType.GENERAL).fire(new Receiver<Boolean>()
                {
                    @Override
                    public void onSuccess(Boolean playsOK)
                    {

                    }

                    @Override
                    public void onFailure(ServerFailure error)
                    {
                        _activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                BusySpin.stop();
                                MonoContext.toastThis(_activity, "Check Data Connection", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Builds the share text around the video's YouTube watch address and hands it, with the large
     * image URL, to MonoApp.share.
     */
    private void _share(MonoVideo video)
    {
        String s = (new StringBuilder("http://www.youtube.com/watch?v=" + video.getID() + "&feature=youtube_gdata_player")).toString();
        s = (new StringBuilder("I found this video \n\n" + s + "\n\non YouTube using Mono \n\n")).toString();
        s = (new StringBuilder(s + "http://video-share.example")).toString();
        MonoApp.share(_activity, "Video Posted from Mono", s,video.getLargeImageURL());
    }

}
