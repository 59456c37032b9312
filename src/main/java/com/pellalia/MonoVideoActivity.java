/*
 * Shows the videos attached to one track, handed in as a parcelable extra, as a list whose rows
 * pair a thumbnail with an HTML description. Videos whose data is not yet fetched each get a
 * background fetcher that is given the list adapter. Tapping a row's text opens the player
 * activity with a one-track playlist, and tapping its thumbnail shows the large image. A long
 * press opens a context menu to play, favorite, vote on or share the video. Server calls run on
 * new threads and post their results back through runOnUiThread. The busy spinner starts in
 * onCreate or on a row tap, and stops in onResume, before playback and on a failed request.
 */
package com.pellalia;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.ServerFailure;
import com.pellalia.client.MyRequestFactory;
import com.pellalia.shared.DbEnum;

import java.util.ArrayList;

public class MonoVideoActivity extends AppCompatActivity {

    private TextView _theInfo;
    private ListView _theList;
    /**
     * Comes from the launching intent, and its video list is the same ArrayList the adapter shows,
     * so fetchers that fill in video data update the rows that are displayed.
     */
    private Track _track;
    private ArrayAdapter<MonoVideo> _adapter;
    /**
     * Both colors are read once in onCreate; every row bind sets FREE_COLOR, and a tapped row
     * switches to BUSY_COLOR until the list is redrawn.
     */
    private int BUSY_COLOR;
    private int FREE_COLOR;
    /**
     * Set on every context menu choice and read later by the favorite success toast, so it names
     * the video chosen most recently.
     */
    private MonoVideo _selectedVid;
    /**
     * These ids are used both to build the context menu and to dispatch in onContextItemSelected,
     * so each must stay distinct.
     */
    private static final int CONTEXT_PLAYVID = 0;
    private static final int CONTEXT_MAKEFAV = 1;
    private static final int CONTEXT_PLUSONE = 2;
    private static final int CONTEXT_MINUSONE = 3;
    private static final int CONTEXT_SHARE = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        MonoApp.initActivity(this);
        setContentView(R.layout.video);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        MonoContext.configActionBar(this, "YouTube Videos");

        BUSY_COLOR = getResources().getColor(R.color.textviewbusy);
        FREE_COLOR = getResources().getColor(R.color.textviewfree);

        BusySpin.start(this);

        // Precondition: the intent must carry extras holding a Track under "initActivity"; without
        // extras getExtras() returns null and this line throws.
        _track = getIntent().getExtras().getParcelable("initActivity");

        _adapter = new VideoArrayAdapter(this, _track.getVideos());

        /**
         *  Fetch the YouTube data for any video that has not been fetched yet
         */
        for (MonoVideo v : _track.getVideos()) {
            if (!v.getDataFetched()) {
                // Runs on the thread pool executor so that several video fetches proceed in
                // parallel instead of queuing on the serial default executor.
                new YouTubeDataFetcherV3(v, _adapter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        _theList = (ListView) findViewById(R.id.videolist);
        _theList.setItemsCanFocus(false);
        _theList.setAdapter(_adapter);
        // Registering the list makes a long press on a row build a context menu whose
        // AdapterContextMenuInfo carries that row's position.
        MonoVideoActivity.this.registerForContextMenu(_theList);

        _theInfo = (TextView) findViewById(R.id.trackinfo);
        _theInfo.setPadding(4, 2, 2, 2);
        Spanned info = Html.fromHtml("<b>" + _track.getArtist() + "</b>" + " - " + "<i>" + _track.getTitle() + "</i>");
        _theInfo.setText(info);

        // Items are added in group 0 with order 0, so they appear in the order they are added
        // here.
        _theList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle("Video Menu");
                menu.add(0, CONTEXT_PLAYVID, 0, "Play Video");
                menu.add(0, CONTEXT_MAKEFAV, 0, "Make Favorite");
                menu.add(0, CONTEXT_PLUSONE, 0, "Thumbs Up (+1)");
                menu.add(0, CONTEXT_MINUSONE, 0, "Thumbs Down (-1)");
                menu.add(0, CONTEXT_SHARE, 0, "Share..");
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.discmenu, menu);

        MonoApp.setupChromecastMenu(this, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item goes to the shared handler with this track's artist name and id, and
        // the method reports it handled in every case.
        MonoContext.actionChoice(item.getItemId(), this, _track.getArtist(), _track.getArtistMbid());
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Items from menus not built by an adapter view have no row position, so they are declined
        // with false.
        if (!AdapterView.AdapterContextMenuInfo.class.isInstance(item.getMenuInfo())) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The row position from the menu info indexes straight into the adapter to find the
        // pressed video.
        MonoVideo v = _adapter.getItem(info.position);
        _selectedVid = v;

        switch (item.getItemId()) {
            case CONTEXT_PLAYVID:
                this.showYouTubeVideo(v);
                break;
            case CONTEXT_MAKEFAV:
                _makeFavorite(v);
                break;
            case CONTEXT_PLUSONE:
                _plusOne(v);
                break;
            case CONTEXT_MINUSONE:
                _minusOne(v);
                break;
            case CONTEXT_SHARE:
                _share(v);
                break;
            default:
                break;
        }

        // Returns true even for ids the switch does not know.
        return true;
    }

    /**
     * Sends the favorite request on a new thread with the account name and the video's mbid and
     * id; both callbacks switch back to the UI thread before touching the spinner or showing a
     * toast.
     */
    private void _makeFavorite(final MonoVideo v) {

        Thread thrd = new Thread() {
            public void run() {
                MyRequestFactory req = Util.getRequestFactory(MonoVideoActivity.this, MyRequestFactory.class);
                req.MonoRequest().setFavorite(MonoApp.accountName(), v.getMbid(), v.getID()).fire(new Receiver<Boolean>() {

                    @Override
                    public void onFailure(ServerFailure error) {
                        MonoVideoActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                BusySpin.stop();
                                MonoContext.toastThis(MonoVideoActivity.this, "Check Data Connection", Toast.LENGTH_SHORT);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Boolean response) {
                        MonoVideoActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // The artist and track are bold, the track italic, with the
                                // favorite video id in small text on a third line.
                                Spanned info = Html.fromHtml("<b>" + _selectedVid.getArtist() + "<br></br>" + "<i>" +
                                        _selectedVid.getTrack() + "</b>" + "<br></br><small>Set Favorite to " + _selectedVid.getID() + "</small></i>");
                                MonoContext.toastThis(MonoVideoActivity.this, info, Toast.LENGTH_SHORT);
                            }
                        });
                    }
                });
            }
        };
        thrd.start();
    }

    /**
     * Save a "thumbs up" vote for the video
     */
    private void _plusOne(final MonoVideo v) {

        Thread thrd = new Thread() {
            public void run() {

                MyRequestFactory req = Util.getRequestFactory(MonoVideoActivity.this, MyRequestFactory.class);
                req.MonoRequest().doVote(MonoApp.accountName(), v.getMbid(), DbEnum.MBIDType.TRACK, v.getID(), 1, DbEnum.VoteType.GENERAL).fire(new Receiver<Boolean>() {
                    @Override
                    public void onFailure(ServerFailure error) {
                        MonoVideoActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                BusySpin.stop();
                                MonoContext.toastThis(MonoVideoActivity.this, "Check Data Connection", Toast.LENGTH_SHORT);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Boolean response) {

                    }
                });
            }
        };
        thrd.start();
    }

    /**
     * Save a "thumbs down" vote for the video
     */

    private void _minusOne(final MonoVideo v) {

        Thread thrd = new Thread() {
            public void run() {

                MyRequestFactory req = Util.getRequestFactory(MonoVideoActivity.this, MyRequestFactory.class);
                req.MonoRequest().doVote(MonoApp.accountName(), v.getMbid(), DbEnum.MBIDType.TRACK, v.getID(), -1, DbEnum.VoteType.GENERAL).fire(new Receiver<Boolean>() {

                    @Override
                    public void onFailure(ServerFailure error) {
                        MonoVideoActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                BusySpin.stop();
                                MonoContext.toastThis(MonoVideoActivity.this, "Check Data Connection", Toast.LENGTH_SHORT);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Boolean response) {
                    }

                });
            }
        };
        thrd.start();
    }

    /**
     * Builds a watch address from the video id, wraps it in a short message, and passes the large
     * image URL with it to the shared share helper.
     */
    private void _share(MonoVideo v) {

        String yturi = "http://www.youtube.com/watch?v=" + v.getID() + "&feature=youtube_gdata_player";
        String message = "I found this video \n\n" + yturi + " \n\non YouTube using Mono \n\n";
        MonoApp.share(this, "Video Posted from Mono", message + "http://mono-cloud.example", v.getLargeImageURL());
    }

    /**
     * Coming back from the player or a popup stops the spinner, and redrawing the list resets any
     * row left in BUSY_COLOR, because getView sets FREE_COLOR on every bind.
     */
    @Override
    public void onResume() {
        super.onResume();
        MonoApp.reinitialize(this);
        BusySpin.stop();
        _adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Marks v as the track's chosen video, then wraps the track alone in a new playlist named from
     * its artist and title, which goes to the player as the "playlist" extra.
     */
    private void showYouTubeVideo(MonoVideo v) {

        BusySpin.stop();

        _track.setChosenVideo(v);
        MonoPlaylist tempList = new MonoPlaylist("Mono Playlist: " + _track.getArtist() + ", " + _track.getTitle());
        tempList.getTracks().add(_track);

        Intent intent = new Intent(MonoVideoActivity.this, MonoYouTubeActivity.class);
        intent.putExtra("playlist", tempList);
        startActivity(intent);
    }

    /**
     * Recycles row views with a holder kept in each view's tag, so the child views are looked up
     * only when a row is first inflated.
     */
    private class VideoArrayAdapter extends ArrayAdapter<MonoVideo> {

        private LayoutInflater inflater;

        public VideoArrayAdapter(Context context, ArrayList<MonoVideo> videos) {
            super(context, R.layout.imagefragment, videos);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {

            MonoVideo v = getItem(pos);
            WebView textView;
            ImageView imageView;
            RelativeLayout row;
            VideoHolder holder = null;

            if (view == null) {
                view = inflater.inflate(R.layout.imagefragment, parent, false);
                textView = (WebView) view.findViewById(R.id.videoWebView);
                textView.setPadding(6, 0, 1, 3);
                imageView = (ImageView) view.findViewById(R.id.videoimage);
                row = (RelativeLayout) view.findViewById(R.id.row);

                /**
                 * cache view fields into the holder
                 */
                holder = new VideoHolder(row, textView, imageView);
                view.setTag(holder);
            } else {
                // A recycled view always came from this adapter, so its tag holds the VideoHolder
                // set when it was inflated.
                holder = (VideoHolder) view.getTag();
                textView = holder.getTextView();
                imageView = holder.getImageView();
                row = holder.getRow();
            }

            // If the layout lacks either child view, the row is returned without binding.
            if (textView != null && imageView != null) {
                // Resets the background because a recycled row may still carry the busy color from
                // an earlier tap.
                row.setBackgroundColor(FREE_COLOR);
                // The listeners read the video from the view tag rather than from v, so a recycled
                // row always acts on the item it currently shows.
                imageView.setTag(v);
                imageView.setOnClickListener(null);
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String imgURI = ((MonoVideo) view.getTag()).getLargeImageURL();
                        if ((imgURI != null) && !imgURI.isEmpty()) {
                            MonoContext.showImagePopup(MonoVideoActivity.this, imgURI);
                        }
                    }
                });

                textView.setTag(v);
                textView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        BusySpin.start(MonoVideoActivity.this);
                        // Colors the web view's direct parent, which assumes the web view sits
                        // directly inside the row layout.
                        View l = (View) view.getParent();
                        l.setBackgroundColor(BUSY_COLOR);
                        MonoVideo vid = (MonoVideo) view.getTag();
                        MonoVideoActivity.this.showYouTubeVideo(vid);
                    }
                });

                // The row shows the medium image while the popup uses the large one.
                MonoApp.displayImage(v.getMediumImageURL(), imageView);
                String desc = MonoApp.getApp().prepHtmlTextForWebView(v.getDesc(), true);

                textView.loadData(desc, "text/html", "utf-8");
            }
            return view;
        }
    }

    /**
     * Holds the row and its two child views so that getView can rebind a recycled row without
     * searching for them again.
     */
    private static class VideoHolder {

        private WebView _textView;
        private ImageView _imageView;
        private RelativeLayout _row;

        public VideoHolder(RelativeLayout row, WebView view, ImageView img) {
            _textView = view;
            _imageView = img;
            _row = row;
        }

        public WebView getTextView() {
            return _textView;
        }

        public ImageView getImageView() {
            return _imageView;
        }

        public RelativeLayout getRow() {
            return _row;
        }
    }
}
