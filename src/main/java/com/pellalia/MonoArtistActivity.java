/*
 * Shows a grid of top artists handed over through MonoApp.cacheTopArtists; each card shows an
 * image and a name, and tapping it opens a popup of artist actions. onCreate takes and clears that
 * static list, then starts an ArtistImageFetcher for each artist that has no large image URL. Each
 * fetchComplete callback redraws the whole grid so fetched images appear. The span count comes
 * from MonoApp.calcSpanCount and is recomputed on configuration changes. The options menu offers
 * sharing the list as numbered text, going home, and overflow and playlist menus.
 */
package com.pellalia;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class MonoArtistActivity extends MonoSlidingMenuActivity implements ArtistImageFetcherListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MonoApp.initActivity(this);
        setContentView(R.layout.topartist);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        MonoContext.configActionBar(this, "Top Artists");
        Intent intent = getIntent();
        // The cache is read once and then cleared, so the list now belongs to this activity; if
        // nothing was cached, _artistList becomes null and the adapter reports zero items.
        _artistList = MonoApp.cacheTopArtists;
        MonoApp.cacheTopArtists = null;
        // Used only in the share text; the visible title below is fixed.
        _titleStr = intent.getStringExtra("title");
        _title = (TextView)findViewById(R.id.title);
        _title.setText(MonoApp.fromHtml("<b> Last.fm: </b><i>Top Artists</i>"));
        _theList = (RecyclerView) findViewById(R.id.thelist);
        // onConfigurationChanged updates this span count when the screen changes.
        _layoutManager = new StaggeredGridLayoutManager(MonoApp.calcSpanCount(this), StaggeredGridLayoutManager.VERTICAL);
        _theList.setLayoutManager(_layoutManager);

        _theList.addOnScrollListener(new EndlessRecyclerViewScrollListener(_layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
            }
        });

        adapter = new MonoArtistActivity.SimListAdapter(this);
        _theList.setAdapter(adapter);
        registerForContextMenu(_theList);
        _createSlidingMenu(R.layout.slidingmenutopartists);

        // Only artists with a null or empty large image URL get a fetcher; each fetcher runs on
        // the shared thread pool and reports back through fetchComplete.
        if (null != _artistList) for (Artist artist : _artistList) {
            String imageUrl = artist.getLargeImageURL();
            if (null == imageUrl || imageUrl.isEmpty()) {
                // fetch the missing image
                try {
                    ArtistImageFetcher fetcher = new ArtistImageFetcher(artist, this);
                    fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch (RejectedExecutionException ex) {
                    // If the pool refuses the task, that artist keeps no image and the loop
                    // carries on with the rest.
                    ex.getMessage();
                }
            }
        }

        // Stops the busy spinner once the screen is built; image fetches may still be running.
        BusySpin.stop();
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.topartistsmenu, menu);
        MonoApp.setupChromecastMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.item_share:
                doShare();
                break;
            case android.R.id.home:
                // Returns to the home activity with an empty artist extra.
                Intent intent = new Intent(this, MonoHomeActivity.class);
                intent.putExtra("artist", "");
                startActivity(intent);
                break;
            case R.id.item_overflow:
                MonoApp.showHomeOverflowMenu(this, findViewById(R.id.item_overflow), true);
                break;
            case R.id.item_playlistdb:
                MonoApp.showPlaylistActionMenu(MonoArtistActivity.this, findViewById(R.id.item_playlistdb));
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Package-level entry to sharing, delegating to the private _doShare.
     */
    void doShare() {_doShare();};
    private void _doShare() {
        // The subject is the title extra plus a suffix; the body comes from _toText.
        MonoApp.share(this, _titleStr + " posted from Mono", _toText(), null);
    }

    private String _toText() {
        String strCR = "\n";
        // With title "Top Artists", alias X and artists A and B, the text is "Top Artists posted
        // by X from Mono", a blank line, the home link, a blank line, then "1. A" and "2. B", each
        // on its own line.
        String strContent = _titleStr + " posted by " + MonoApp.getAlias() + " from Mono" + strCR + strCR;
        strContent += "http://app-home.example" + strCR + strCR;
        int i = 1;
        if (null != _artistList) for (Artist artist : _artistList) {
            strContent += i++ + ". " + artist.getArtist() + strCR;
        }
        return strContent;
    }

    @Override
    public void onResume() {
        super.onResume();
        MonoApp.reinitialize(this);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // Redraws the grid on return so images fetched while the activity was away are shown.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        _layoutManager.setSpanCount(MonoApp.calcSpanCount(this));
    }

    private StaggeredGridLayoutManager _layoutManager;
    private RecyclerView.Adapter<SimListAdapter.ViewHolder> adapter;
    private RecyclerView _theList;
    private TextView _title;
    private String _titleStr;
    /**
     * onCreate replaces this with the cached list, which may be null.
     */
    private ArrayList<Artist> _artistList = new ArrayList<Artist>();

    @Override
    public void fetchComplete(String url) {
        // Called once per finished image fetch; the url argument is not used, so the whole grid
        // rebinds.
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds the enclosing activity's _artistList into cards and reads that field on every call, so
     * any change to the list needs a notifyDataSetChanged.
     */
    private class SimListAdapter extends RecyclerView.Adapter<SimListAdapter.ViewHolder> {
        private Context _context;
        private AdapterView.OnItemClickListener _clickListener;

        public SimListAdapter(Context ctx) {
            _context = ctx;
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener clickedItem) {
            _clickListener = clickedItem;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // An artist whose image has not been fetched yet passes null here; the rebind after
            // fetchComplete shows the image.
            final Artist artist = _artistList.get(position);
            String url = artist.getLargeImageURL();
            MonoApp.displayImage(url, holder.placeImage);
            holder.placeName.setText(artist.getArtist());
        }

        @Override
        public int getItemCount() {
            // Zero when onCreate found no cached list.
            return _artistList != null ? _artistList.size(): 0;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.similarcardview, parent, false);
            return new ViewHolder(itemView);
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public LinearLayout placeNameHolder;
            public LinearLayout placeHolder;
            public TextView placeName;
            public ImageView placeImage;
            public ViewHolder(View itemView) {
                super(itemView);
                placeHolder = (LinearLayout) itemView.findViewById(R.id.mainHolder);
                placeName = (TextView) itemView.findViewById(R.id.placeName);
                placeNameHolder = (LinearLayout) itemView.findViewById(R.id.placeNameHolder);
                placeImage = (ImageView) itemView.findViewById(R.id.placeImage);
                // Taps are caught on the card's main holder, not on the whole item view.
                placeHolder.setOnClickListener(this);
            }
            @Override
            public void onClick(View view) {
                // The position is read at click time, so the artist is looked up in the current
                // list.
                int iPos = getPosition();
                final Artist artist = _artistList.get(iPos);

                PopupMenu popup = new PopupMenu(MonoArtistActivity.this, view);
                popup.getMenuInflater().inflate(R.menu.similarpopupmenu, popup.getMenu());
                MonoApp.setForceShowIcon(popup);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Hands the chosen item, the artist's name and the artist's id to the
                        // shared action handler.
                        MonoApp.processArtistActionMenuClick(MonoArtistActivity.this, item, artist.getArtist(), artist.getId());
                        return true;
                    }
                });
                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override public void onDismiss(PopupMenu menu) { }
                });
                popup.show();
            }
        }
    }
}
