/*
 * Shows a searchable, paged grid of venues and lets the user act on each one. When the query has
 * more than one character, each edit or press of Done resets to page 0 and starts a VenueFetcher
 * on the thread pool. Scrolling toward the end asks for the next page. The _fetchingVenues flag
 * guards that scroll path so only one paged fetch runs at a time. Results come back through
 * setVenueList, which refreshes the adapter, and tapping a card opens a popup whose choices are
 * dispatched by the integer ids declared below.
 */
package com.pellalia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MonoVenueActivity extends MonoSlidingMenuActivity {

    /**
     * Backing list for the adapter. It is replaced by page 0 results, extended by later pages, and
     * emptied when the query is shorter than two characters.
     */
    private ArrayList<Venue> _venues = new ArrayList<Venue>();
    private StaggeredGridLayoutManager _layoutManager;
    private RecyclerView.Adapter<EventListAdapter.ViewHolder> adapter;
    private RecyclerView _theList;
    private EditText _query;
    private int _page;
    /**
     * True while a scroll-triggered fetch is in flight and cleared in setVenueList or
     * resetFetchingVenues; searches started from the query box do not set it.
     */
    private boolean _fetchingVenues;
    private Boolean _selected;

    /**
     * Item ids for the per-venue popup, matched in _processMenuClick; they must stay distinct from
     * one another.
     */
    private final static int CONCERTS = 2;
    private final static int MAPIT = 3;
    private final static int WEBSITE = 4;
    private final static int SHAREIT = 5;
    private final static int SKPAGE = 6;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MonoApp.initActivity(this);
        setContentView(R.layout.venues);
        overridePendingTransition(R.anim.fadein,R.anim.fadeout);
        MonoContext.configActionBar(this,"Venues");
        if(savedInstanceState != null){
            _venues = (ArrayList<Venue>) (ArrayList) MonoApp.cacheEvents;
            _page = savedInstanceState.getInt("venuepage");
        }
        // _page is set to 0 here even after the restore above, so the activity always begins
        // paging from the first page.
        _page = 0;
        _fetchingVenues = false;
        _selected = false;
        _theList = (RecyclerView)findViewById(R.id.thelist);
        // Two columns in portrait; landscape switches to three here at creation and in
        // onConfigurationChanged afterwards.
        _layoutManager = new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            _layoutManager.setSpanCount(3);
        }
        _theList.addItemDecoration(new VerticalSpaceItemDecoration(0));
        _theList.setLayoutManager(_layoutManager);
        _theList.addOnScrollListener(new EndlessRecyclerViewScrollListener(_layoutManager){
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Skips a load-more for an empty list beyond the first page, for example page 1
                // with 0 items, so scrolling an empty grid sends no query.
                if (totalItemsCount == 0 && page > 0){
                    return;
                }
                // _page is advanced before the fetch, so after page 0 has loaded the first
                // load-more asks for page 1. _query is read only when this callback fires, after
                // it has been assigned below.
                if(!_fetchingVenues) {
                    _page++;
                    _fetchingVenues = true;
                    new VenueFetcher(MonoVenueActivity.this,_query.getText().toString(),_page).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        adapter = new EventListAdapter();
        _theList.setAdapter(adapter);
        registerForContextMenu(_theList);
        _query = (EditText)findViewById(R.id.query);
        _query.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        _query.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        _query.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit restarts at page 0 so the results replace the list rather than append
                // to it. Zero or one character sends no search and empties the grid instead.
                _page = 0;
                if(_query.getText().toString().length() > 1) {
                    _buildVenueList();
                } else {
                    _venues.clear();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        _query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Same rule as the text watcher, but only for the Done action and after hiding the
                // keyboard. Returning true for every action consumes the editor's default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    _hideKeyboard();
                    _page = 0;
                    if(_query.getText().toString().length() > 1) {
                        _buildVenueList();
                    } else {
                        _venues.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;

            }
        });
        _createSlidingMenu(R.layout.slidingmenulocevents);
    }

    /**
     * Starts a fetch for the current text and page without setting _fetchingVenues; the results
     * still arrive through setVenueList.
     */
    private void _buildVenueList(){
        new VenueFetcher(this,_query.getText().toString(),_page).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.eventslocmenu, menu);
        MonoApp.setupChromecastMenu(this,menu);
        return true;
    }


    /**
     * Returning true for every id reports even unmatched items as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, MonoHomeActivity.class);
                intent.putExtra("artist", "");
                startActivity(intent);
                break;
            case R.id.item_overflow:
                _showOverflowMenu(this,findViewById(R.id.item_overflow));
                break;
            case R.id.item_playlistdb:
                MonoApp.showPlaylistActionMenu(this,findViewById(R.id.item_playlistdb));
                break;
            case R.id.item_share:
                _doShare();
                break;
        }
        return true;
    }

    /**
     * The popup is anchored to the overflow action's view and forwards each click to
     * _processOverflowMenuClick.
     */
    private void _showOverflowMenu(Activity activity,View view){
        PopupMenu popup = new PopupMenu(activity,view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.eventlocoverflowmenu, popup.getMenu());
        MonoApp.setForceShowIcon(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                _processOverflowMenuClick(item);
                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            public void onDismiss(PopupMenu menu) {
            }
        });
        popup.show();
    }

    private void _processOverflowMenuClick(MenuItem item){
        switch(item.getItemId()){
            case R.id.item_home:
                Intent intent = new Intent(this, MonoHomeActivity.class);
                intent.putExtra("artist", "");
                startActivity(intent);
                break;
            case R.id.item_musicconfig:
                startActivity(new Intent(this, MonoMusicConfigActivity.class));
                break;
            case R.id.item_info:
                startActivity(new Intent(this, MonoInfoActivity.class));
                break;
            case R.id.item_account:
                BusySpin.start(this);
                startActivity(new Intent(this, MonoIntroActivity.class));
                break;
            case R.id.item_playingnow:
                MonoApp.showPlayingPlaylist(this);
                break;
        }
    }

    public void doShare() {
        _doShare();
    }

    private void _doShare() {
        String text = _toText();
        MonoApp.share(this,"Venues posted from Mono",text,null);
    }

    /**
     * Builds a header naming the query and the alias, then a link line, then one block per loaded
     * venue, each followed by a blank line. With no venues, only the header and the link remain.
     */
    private String _toText() {
        String text = _query.getText() + " venues posted by " + MonoApp.getAlias() + " from Mono\n\n";
        text += "http://share-home.example\n\n";
        for (Venue v : _venues) {
            text += v.getShareText() + "\n\n";
        }
        return text;
    }
    public void onResume() {
        super.onResume();
        MonoApp.reinitialize(this);
        overridePendingTransition(R.anim.fadein,R.anim.fadeout);
        adapter.notifyDataSetChanged();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posts to the UI thread so a background fetch can call it; the spinner is stopped before the
     * toast appears.
     */
    private void noneFoundMessage() {
        runOnUiThread(new Runnable() {
            public void run() {
                BusySpin.stop();
                MonoContext.toastThis(MonoVenueActivity.this, "No Location Found", Toast.LENGTH_SHORT);
            }
        });
    }
    @Override
    public void onConfigurationChanged(Configuration configuration){
        super.onConfigurationChanged(configuration);
        if((configuration != null)&&(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)){
            this._layoutManager.setSpanCount(3);
        } else {
            this._layoutManager.setSpanCount(2);
        }
    }
    private void _setFooterFetching(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Package-private, so other classes in the package can clear the fetch guard.
     */
    void resetFetchingVenues(){
        _fetchingVenues = false;
    }
    /**
     * Returns true if fine location is already granted. Otherwise it requests fine and coarse
     * location and returns false at once, and the answer arrives later through the permission
     * callback.
     */
    private boolean _isPermitted(){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION},MonoApp.MONO_PERMISSION_LOCATION);
            return false;
        }
    }
    /**
     * Receives a fetched page. Page 0 replaces the list and any other page appends, so 20 venues
     * followed by page 1 with 20 more gives 40. Each venue is handed the adapter, and the fetch
     * guard is cleared both before and after the update.
     */
    void setVenueList(ArrayList<Venue> venues,int page){
        _fetchingVenues = false;
        if(page == 0) {
            _venues.clear();
        }
        for (Venue v : venues) {
            _venues.add(v);
            v.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
        resetFetchingVenues();
    }
    /**
     * A new Timer runs DelayedHide once, one second later.
     */
    private void _delayedHideMenu() {
        Timer t = new Timer();
        t.schedule(new DelayedHide(this),1000);
    }
    private void _hideKeyboard(){
        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(_query.getWindowToken(), 0);
    }
    /**
     * Encodes the venue's map text as UTF-8 form data and opens it as the query of a maps URL with
     * ACTION_VIEW. Exceptions from encoding or launching are caught here and do not reach the
     * activity.
     */
    private void _mapIt(Venue venue) {
        try {
            String enct = URLEncoder.encode(venue.getMapText(),"utf-8");
            String dd = "http://maps.google.com/maps?f=q&q=" + enct+ "&ie=UTF8&om=1&iwloc=addr";
            Uri u = Uri.parse(dd);
            Intent i = new Intent(Intent.ACTION_VIEW,u);
            startActivity(i);
        } catch (Exception e) {
            String msg = e.getMessage();
        }
    }
    private void _browseIt(String url){
        // Null, empty, or the literal text "null" all count as no website, and a toast is shown
        // instead.
        if((url == null)||(url.isEmpty())||(url.equals("null"))) {
            MonoContext.toastThis("No website found");
            return;
        }
        Uri u = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW,u);
        startActivity(i);

    }
    /**
     * A TimerTask runs on the timer's own thread, so its work is posted back to the activity's UI
     * thread.
     */
    private class DelayedHide extends TimerTask {
        MonoVenueActivity activity;
        public DelayedHide(MonoVenueActivity activity){
            this.activity = activity;
        }
        @Override
        public void run(){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
    /**
     * Reads _venues directly, so any code that changes that list must notify the adapter
     * afterwards.
     */
    public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            public TextView venue;
            public TextView details;
            public ImageView image;
            public LinearLayout holder;
            public VenueCardView card;
            /**
             * Venue for the bound position, set in onBindViewHolder and passed to the popup on
             * click.
             */
            private Venue _venue;
            public void setVenue(Venue venue){_venue = venue;}
            public ViewHolder(VenueCardView c) {
                super(c);
                card = c;
                holder = (LinearLayout)c.findViewById(R.id.holder);
                venue = (TextView)c.findViewById(R.id.venue);
                details = (TextView)c.findViewById(R.id.details);
                image = (ImageView)c.findViewById(R.id.image);
                // Only the inner holder layout takes clicks, not the whole card.
                holder.setOnClickListener(this);
            }
            @Override
            public void onClick(View v){
                _buildPopupMenu(v, _venue);
            }
        }
        @Override
        public void onBindViewHolder(ViewHolder holder,final int position){
            Venue venue = _venues.get(position);
            if(venue != null) {
                holder.venue.setText(venue.getNameText());
                holder.details.setText(venue.getDisplayText());
                holder.setVenue(venue);
            }
        }
        @Override
        public int getItemCount(){
            return _venues.size();
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            // The root of the inflated card layout must be a VenueCardView, or this cast fails.
            VenueCardView v = (VenueCardView)LayoutInflater.from(parent.getContext()).inflate(R.layout.venuecardview,parent,false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }
    }
    /**
     * Anchors the popup at the tapped view and routes clicks to _processMenuClick for this venue;
     * the caller adds the items and shows it.
     */
    private PopupMenu _createPopupMenu(final View vv, final Venue venue){
        PopupMenu popup = new PopupMenu(this,vv);
        MonoApp.setForceShowIcon(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                _processMenuClick(vv, venue, item);
                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            public void onDismiss(PopupMenu menu) {
            }
        });
        return popup;
    }
    /**
     * Concerts and Map It always take orders 0 and 1. Website and venue-page entries appear only
     * when their URLs are non-empty and take the next orders, and Share comes last. With only a
     * website: Concerts 0, Map 1, Website 2, Share 3.
     */
    private void _buildPopupMenu(final View vv, final Venue venue) {
        PopupMenu popup = _createPopupMenu(vv, venue);
        Menu mm = popup.getMenu();

        // the optional entries follow the two fixed ones
        int pos = 2;
        mm.add(0,CONCERTS,0,"Concerts Here").setIcon(R.drawable.sc_songkick48);
        mm.add(0,MAPIT,1,"Map It").setIcon(R.drawable.maps48);
        if((venue.venueURL != null)&&(!venue.venueURL.isEmpty())) {
            mm.add(0,WEBSITE,pos++,"Venue Website").setIcon(R.drawable.chrome48);
        }
        if((venue.skURL != null)&&(!venue.skURL.isEmpty())) {
            mm.add(0,SKPAGE,pos++,"Songkick Venue Page").setIcon(R.drawable.skmono3);
        }
        mm.add(0,SHAREIT,pos,"Share Venue").setIcon(R.drawable.share48);


        popup.show();
    }
    private void _processMenuClick(View vv,Venue venue, MenuItem item) {
        switch (item.getItemId()) {
            case CONCERTS:
                BusySpin.start(this);
                // After starting the spinner, fetches events at this venue by name and id string,
                // starting from page 0.
                new VenueEventsFetcher(this,null,venue.name,venue.id.toString(),0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case MAPIT:
                _mapIt(venue);
                break;
            case WEBSITE:
                _browseIt(venue.venueURL);
                break;
            case SHAREIT:
                this._shareVenue(venue);
                break;
            case SKPAGE:
                _browseIt(venue.skURL);
                break;
        }
    }
    private void _shareVenue(Venue venue){
        MonoApp.share(this,"Venue posted from Mono",venue.getShareText(),null);
    }
    /**
     * Gives each item a fixed bottom offset; it is built with 0 here, so no extra space is added.
     */
    private class VerticalSpaceItemDecoration extends  RecyclerView.ItemDecoration{
        private final int _vSpace;
        public VerticalSpaceItemDecoration(int vSpace){
            _vSpace = vSpace;
        }
        @Override
        public void getItemOffsets(Rect outRect,View view,RecyclerView parent,RecyclerView.State state){
            outRect.bottom = _vSpace;
        }
    }

}
