/*
 * Shows Spotify categories as cards in a staggered grid, loads more pages as the user scrolls, and
 * starts a playlist fetch when a card is tapped. onCreate takes any categories cached in MonoApp.
 * If there are none, it shows a spinner and schedules a fetch of page 0 after 1.5 seconds. Each
 * SpotifyCategoryFetcher is given this activity as its listener, and spotifyCategoriesFetched
 * appends the results to _categories and refreshes the adapter. The adapter reads the outer
 * _categories field directly, so it sees the list even when the callback creates it later.
 */
package com.pellalia;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

public class MonoSpotifyCategoryActivity
        extends AppCompatActivity
        implements SpotifyCategoryFetcherListener {

    private StaggeredGridLayoutManager _layoutManager;
    /**
     * Stays null after onCreate when nothing was cached, until the first fetch result arrives; the
     * adapter and click handler check for this.
     */
    private ArrayList<SpotifyCategory> _categories = new ArrayList<>();
    private RecyclerView.Adapter<CategoryListAdapter.ViewHolder> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MonoApp.initActivity(this);
        setContentView(R.layout.categorylist);

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        MonoContext.configActionBar(this, "Spotify Categories");

        // The cache is consumed: clearing it means a later visit to this screen fetches again
        // instead of reusing the same list.
        _categories = MonoApp.cacheSpotifyCategories;
        MonoApp.cacheSpotifyCategories = null;

        // The first fetch is delayed by 1500 ms on a Timer thread; DelayedSpotifyFetcher moves it
        // back onto the UI thread.
        if (_categories == null) {
            BusySpin.start(this);
            (new Timer()).schedule(new DelayedSpotifyFetcher(this), 1500);
        }

        ((TextView)findViewById(R.id.title)).setText(_setTitle());

        final RecyclerView listView = (RecyclerView)findViewById(R.id.thelist);
        // The column count comes from MonoApp and is recomputed in onConfigurationChanged, so
        // rotation changes the number of columns without rebuilding the grid.
        _layoutManager = new StaggeredGridLayoutManager(MonoApp.calcSpanCount(this), StaggeredGridLayoutManager.VERTICAL);
        listView.setLayoutManager(_layoutManager);
        listView.addOnScrollListener(new EndlessRecyclerViewScrollListener(_layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                BusySpin.start(MonoSpotifyCategoryActivity.this);
                // The page number supplied by the scroll listener is passed to the fetcher, so
                // each request asks for the next page rather than page 0 again.
                SpotifyCategoryFetcher scf = new SpotifyCategoryFetcher(MonoSpotifyCategoryActivity.this, page, MonoSpotifyCategoryActivity.this);
                scf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        adapter = new CategoryListAdapter(this);
        listView.setAdapter(adapter);

        BusySpin.stop();
    }

    /**
     * Builds the header markup, bold "Spotify: " followed by italic "Categories", and turns it
     * into styled text with Html.fromHtml.
     */
    private Spanned _setTitle() {
        StringBuilder msg = new StringBuilder();
        msg.append("<b>");
        msg.append("Spotify: ");
        msg.append("</b>");
        msg.append("<i>");
        msg.append("Categories");
        msg.append("</i>");

        Spanned title;
        title = Html.fromHtml(msg.toString());
        return title;
    }

    @Override
    public void spotifyCategoriesFetched(List<SpotifyCategory> cats) {

        // When cached or earlier pages exist, results are added to the end; otherwise a new list
        // is made from the results. For example, 20 cached items plus a 20-item page gives 40
        // cards.
        if (_categories != null)
            _categories.addAll(cats);
        else
            _categories = new ArrayList<>(cats);
        // notifyDataSetChanged redraws every card, so the new items appear and the positions used
        // by onClick stay in step with the list.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        BusySpin.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.homemenu, menu);
        MonoApp.setupChromecastMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every branch, including unknown ids, returns true and marks the item as handled.
        switch (id) {
            case R.id.item_share:
                _doShare();
                break;

            case R.id.item_playlistdb:
                MonoApp.showPlaylistActionMenu(this, findViewById(R.id.item_playlistdb));
                break;

            case R.id.item_overflow:
                MonoApp.showHomeOverflowMenu(this, findViewById(R.id.item_playlistdb), false);
                break;

            // Up navigation starts the home activity directly, with an empty "artist" extra.
            case android.R.id.home:
                Intent upIntent = new Intent(this, MonoHomeActivity.class);
                upIntent.putExtra("artist", "");
                startActivity(upIntent);
                break;

            default:
                break;
        }

        return true;
    }

    void doShare() {
        _doShare();
    }

    private void _doShare() {
    }

    @Override
    public void onResume() {
        super.onResume();
        MonoApp.reinitialize(this);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results carrying MonoApp's Spotify request code are forwarded; the base class still
        // sees every result.
        if (requestCode == MonoApp.spotify_requestcode) {
            MonoApp.onSpotifyResult(resultCode, data);
        }
    }

    /**
     * An inner class, so it shares the activity's _categories field; getItemCount and
     * onBindViewHolder index that same list.
     */
    private class CategoryListAdapter extends RecyclerView.Adapter<CategoryListAdapter.ViewHolder> {
        private Context _context;

        public class ViewHolder
                extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            public LinearLayout placeHolder;
            public ImageView placeImage;
            public LinearLayout placeNameHolder;
            public TextView placeName;

            public ViewHolder(View v) {
                super(v);
                placeHolder = (LinearLayout)v.findViewById(R.id.mainHolder);
                placeName = (TextView) v.findViewById(R.id.placeName);
                placeNameHolder = (LinearLayout)v.findViewById(R.id.placeNameHolder);
                placeImage = (ImageView) v.findViewById(R.id.placeImage);
                placeHolder.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Taps that arrive before any categories are loaded are ignored, and no spinner is
                // started.
                if (_categories == null)
                    return;

                BusySpin.start(_context);

                int pos = getAdapterPosition();
                // The adapter position of this card selects its category in _categories.
                SpotifyCategory sc = _categories.get(pos);
                try {
                    String name = "Spotify: " + sc.name;
                    SpotifyPlaylistFetcher spf = new SpotifyPlaylistFetcher(MonoSpotifyCategoryActivity.this, "category", sc.id, name, 0, null);
                    spf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (RejectedExecutionException rex) {
                    BusySpin.stop();
                }
            }
        }

        public CategoryListAdapter(Context context) {
            _context = context;
        }

        @Override
        public int getItemCount() {
            // Returns zero while the list is null, so the grid stays empty until the first fetch
            // completes.
            return _categories != null ? _categories.size() : 0;
        }

        @Override
        public CategoryListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {
            // Passing false leaves the card unattached; RecyclerView adds it to the parent itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.categorycardview, parent, false);

            CategoryListAdapter.ViewHolder holder = new CategoryListAdapter.ViewHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(CategoryListAdapter.ViewHolder holder, int position) {
            if (_categories == null)
                return;

            SpotifyCategory sc = _categories.get(position);

            MonoApp.displayImage(sc.imageUrl, holder.placeImage);

            holder.placeName.setText(sc.name);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        _layoutManager.setSpanCount(MonoApp.calcSpanCount(this));
    }

    /**
     * TimerTask.run executes on the Timer's background thread, and AsyncTask must be started from
     * the main thread, so run posts the fetch through runOnUiThread.
     */
    private class DelayedSpotifyFetcher
            extends TimerTask {
        private MonoSpotifyCategoryActivity activity;

        DelayedSpotifyFetcher(MonoSpotifyCategoryActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SpotifyCategoryFetcher scf = new SpotifyCategoryFetcher(activity, 0, activity);
                    scf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }
}
