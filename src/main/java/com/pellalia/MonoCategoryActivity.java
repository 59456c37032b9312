/*
 * Shows the categories of one chart source, named by the intent's "type" extra, in a grid, lets
 * the user narrow them with a text filter, and starts a fetcher for the tapped category. onCreate
 * builds _allCategories once. Each filter edit then runs _doFilter on AsyncTask's serial executor,
 * which builds a new list and swaps it into _filteredCategories on the UI thread before notifying
 * the adapter. The adapter and its click handler both read _filteredCategories, so a tapped
 * position maps to the name shown on that card. The filter text is saved in the instance state and
 * reapplied when the activity is recreated.
 */
package com.pellalia;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

public class MonoCategoryActivity extends AppCompatActivity {
    
    /**
     * Holds the intent's "type" extra, for example "Last.fm: Genres"; it picks the category
     * source, the card image, the title text and the fetcher started in _gotoCategory.
     */
    private String _type = null;
    private GridLayoutManager _layoutManager = null;

    /**
     * _allCategories is filled only in onCreate and read afterwards; _filteredCategories is only
     * ever replaced by a new list on the UI thread, so the adapter never sees a list still being
     * built.
     */
    private ArrayList<String> _allCategories = null;
    private ArrayList<String> _filteredCategories = null;
    private EditText _filter = null;
    private CategoryListAdapter _adapter;

    /**
     * Gives every grid item the same padding on all four sides; onCreate passes 0, so the cards
     * sit edge to edge.
     */
    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int _spacing;

        SpaceItemDecoration(int spacing) {
            _spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = _spacing;
            outRect.top = _spacing;
            outRect.left = _spacing;
            outRect.right = _spacing;
        }
    }

    /**
     * Binds the names in _filteredCategories to cat2cardview cards and sends taps on a card to
     * _gotoCategory.
     */
    private class CategoryListAdapter extends RecyclerView.Adapter<CategoryListAdapter.ViewHolder> {

        CategoryListAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cat2cardview, parent, false);

            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder,
                                     final int position) {

            // Leaves the card as it is when there is no list or type yet.
            if (_filteredCategories == null || _type == null)
                return;

            // get the model for this position..
            String cat = _filteredCategories.get(position);
            // Decade names keep their case, while all other names are upper-cased for display
            // only, so "rock" shows as "ROCK"; the click handler still passes the original string.
            String title = _type.equals("Last.fm: Decade") ? cat : cat.toUpperCase();
            holder.placeName.setText(title);
            // Uses contains rather than equals, so any type naming one of these four sources gets
            // its image; a type naming none of them keeps the image the card already had.
            if (_type.contains("Last.fm")) {
                holder.placeImage.setImageResource(R.drawable.lastfmragdark6);
            } else if (_type.contains("SoundCloud")) {
                holder.placeImage.setImageResource(R.drawable.soundcloudclothdark6);
            } else if (_type.contains("Billboard")) {
                holder.placeImage.setImageResource(R.drawable.billboarddark);
            } else if (_type.contains("Spotify")) {
                holder.placeImage.setImageResource(R.drawable.krissi3);
            }
        }

        @Override
        public int getItemCount() {
            // Returns zero until the first _doFilter result is applied, so the grid starts empty.
            if (_filteredCategories != null) {
                return _filteredCategories.size();
            }
            return 0;
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public LinearLayout placeHolder;
            public TextView placeName;
            public ImageView placeImage;

            public ViewHolder(View v) {
                super(v);
                placeHolder = v.findViewById(R.id.mainHolder);
                placeName = v.findViewById(R.id.placeName);
                placeImage = v.findViewById(R.id.placeImage);
                placeHolder.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {

                if (_filteredCategories != null) {
                    // getLayoutPosition indexes the list the adapter last laid out, which is the
                    // current _filteredCategories, so the name passed on matches the card the user
                    // tapped.
                    int pos = getLayoutPosition();
                    String cat = _filteredCategories.get(pos);
                    _gotoCategory(cat);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MonoApp.initActivity(this);
        setContentView(R.layout.categorylist2);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        MonoContext.configActionBar(this, "Categories");
        _type = getIntent().getStringExtra("type");
        if (_type != null) {
            // Spotify genres come from the app's seed list; every other type takes the keys of its
            // category map and drops a "back .." entry, matched case-insensitively.
            if (_type.equals("Spotify: Genre")) {
                _allCategories = new ArrayList<>(MonoApp.getSpotifyGenresSeeds());
            } else {
                _allCategories = new ArrayList<>();
                Map<String, String> m = MonoApp.getCategoryMap(_type);
                if (m != null) {
                    for (String key : m.keySet()) {
                        if (!key.equalsIgnoreCase("back ..")) {
                            _allCategories.add(key);
                        }
                    }
                }
                // Only Nationality is sorted, with case-sensitive compareTo, so upper-case
                // initials sort before lower-case ones; other types keep the map's key order.
                if (_type.equals("Last.fm: Nationality")) {
                    Collections.sort(_allCategories, new Comparator<String>() {
                        public int compare(String s1, String s2) {
                            return s1.compareTo(s2);
                        }
                    });
                }
            }
        }

        TextView titleView = findViewById(R.id.title);
        titleView.setText(_getTitle());

        _filter = findViewById(R.id.filter);

        String oldFilter = null;
        if (savedInstanceState != null) {
            oldFilter = savedInstanceState.getString("filter");
        }
        // A filter saved before recreation takes priority over whatever the field holds at this
        // point, so a saved "ro" is reapplied by the first _doFilter below.
        String filter = (oldFilter == null) ? _filter.getText().toString() : oldFilter;

        RecyclerView list = findViewById(R.id.thelist);

        this._filter.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // The text is read when the edit happens, and filtering runs on a single
                // background thread in the order of the edits.
                // _doFilter posts the adapter refresh back to the UI thread.
                final String txt = _filter.getText().toString();
                Runnable t = new Runnable() {
                    public void run() {
                        _doFilter(txt);
                    }
                };
                // Because tasks on this executor run one after another and each one posts its
                // result in turn, the list shown last always belongs to the most recent edit.
                AsyncTask.SERIAL_EXECUTOR.execute(t);
            }
        });
        this._filter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Done, or an Enter key-down, on an empty filter returns false so the event is not
                // consumed; every other action, including Done with text present, returns true and
                // is swallowed here.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (_filter.getText().toString().isEmpty()) {
                        return false;
                    }
                }
                return true;
            }
        });

        // The column count comes from MonoApp.calcSpanCount and is recomputed in
        // onConfigurationChanged.
        _layoutManager = new GridLayoutManager(this, MonoApp.calcSpanCount(this));
        list.setLayoutManager(_layoutManager);
        list.addItemDecoration(new SpaceItemDecoration(0));

        _adapter = new CategoryListAdapter();

        list.setAdapter(_adapter);
        // This first filter runs on the UI thread, where runOnUiThread executes at once, so the
        // grid is filled before onCreate returns.
        _doFilter(filter);

        BusySpin.stop();
        // The Timer fires after 100 ms on its own thread, and DelayedHideKeyboard moves back to
        // the UI thread to hide the keyboard for the filter field.
        new Timer().schedule(new DelayedHideKeyboard(), 100);
    }

    private void _doFilter(String filter) {
        final ArrayList<String> result;
        // A null or empty filter shows every category, as a copy of _allCategories.
        if (filter == null || filter.isEmpty()) {
            result = new ArrayList<>(_allCategories);
        } else {
            // Matching is a case-insensitive substring test, so "ROC" keeps both "Rock" and
            // "Classic Rock".
            filter = filter.toLowerCase();
            result = new ArrayList<>();
            for (String cat : _allCategories) {
                if (cat.toLowerCase().contains(filter)) {
                    result.add(cat);
                }
            }
        }

        // the adapter is updated on the UI thread
        runOnUiThread(new Runnable() {
            public void run() {
                // The assignment and notifyDataSetChanged must run on the UI thread, because
                // _doFilter is also called from the filter thread.
                _filteredCategories = result;
                _adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stores the current text under "filter", the key that onCreate reads back.
        EditText filter = findViewById(R.id.filter);
        savedInstanceState.putString("filter", filter.getText().toString());
    }

    private class DelayedHideKeyboard extends TimerTask {
        public void run() {

            runOnUiThread(new Runnable() {
                public void run() {
                    MonoApp.hideSoftKeyboard(_filter);
                }
            });
        }
    }

    private Spanned _getTitle() {

        // "Last.fm: Genres" splits into "Last.fm" and " Genres" and renders as bold "Last.fm:"
        // followed by italic " Genres", keeping the leading space; text after a second colon is
        // dropped, and a type without a colon is passed to Html.fromHtml unchanged.
        String[] parsed = _type.split(":");
        if (parsed.length > 1) {
            return Html.fromHtml("<b>" + parsed[0] + ":</b><i>" + parsed[1] + "</i>");
        }
        return Html.fromHtml(_type);
    }

    /**
     * Starts the fetcher that matches _type on the thread pool. The spinner is started first and
     * is stopped here only when the executor rejects the task; otherwise this method leaves it
     * running.
     */
    private void  _gotoCategory(String cat) {

        if (_type == null)
            return;

        BusySpin.start(this);
        // The five Last.fm types differ only in which MonoApp chart collection is passed along
        // with the category name.
        if (_type.equals("Last.fm: Nationality")) {

            try {
                new LastFMTopTracksFetcher(this, cat, MonoApp.countryCharts, null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException ex) {
                BusySpin.stop();
            }

        } else if (_type.equals("Last.fm: Genres")) {

            try {
                new LastFMTopTracksFetcher(this, cat, MonoApp.genreCharts, null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException ex) {
                BusySpin.stop();
            }
        } else if (_type.equals("Last.fm: Mood")) {

            try {
                new LastFMTopTracksFetcher(this, cat, MonoApp.moodCharts, null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException ex) {
                BusySpin.stop();
            }

        } else if (_type.equals("Last.fm: Decade")) {

            try {
                new LastFMTopTracksFetcher(this, cat, MonoApp.decadeCharts, null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException ex) {
                BusySpin.stop();
            }

        } else if (_type.equals("Last.fm: Year")) {

            try {
                new LastFMTopTracksFetcher(this, cat, MonoApp.yearCharts, null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException ex) {
                BusySpin.stop();
            }

        } else if (_type.equals("SoundCloud: Genres")) {

            try {
                // Looks up the value stored for the category name in scGenreCharts and passes it
                // along with the name itself.
                new SoundCloudExploreListFetcher(this, SoundCloudExploreListFetcher.SCSearchType.SCEXPLORE, null, "top", MonoApp.scGenreCharts.get(cat), cat, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException ex) {
                BusySpin.stop();
            }

        } else if (_type.equals("Billboard: Album Charts")) {

            try {
                // Billboard album charts pass only the category name to their fetcher.
                new BillboardAlbumsFetcher(this, cat, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException ex) {
                BusySpin.stop();
            }

        } else if (_type.equals("Spotify: Genre")) {

            try {
                new SpotifyGenrePlaylistFetcher(this, cat).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException ex) {
                BusySpin.stop();
            }
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.homemenu, menu);
        // Returning true makes the inflated menu visible.
        MonoApp.setupChromecastMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.item_share:
                _doShare();
                break;
            case R.id.item_playlistdb:
                _showPlaylistActionMenu();
                break;
            case R.id.item_overflow:
                _showOverflowMenu();
                break;
            // The home button opens MonoHomeActivity with an empty "artist" extra instead of
            // finishing this activity.
            case android.R.id.home:
                Intent intent = new Intent(this, MonoHomeActivity.class);
                intent.putExtra("artist", "");
                startActivity(intent);
                break;
        }

        // Returns true for every item, including ids not handled above.
        return true;
    }

    void doShare() {

        _doShare();
    }

    private void _doShare() {
    }

    private void _showPlaylistActionMenu() {
        View menuItemView = findViewById(R.id.item_playlistdb); // SAME ID AS MENU ID
        MonoApp.showPlaylistActionMenu(this, menuItemView);
    }

    private void _showOverflowMenu() {
        View menuItemView = findViewById(R.id.item_playlistdb); // SAME ID AS MENU ID
        MonoApp.showHomeOverflowMenu(this, menuItemView, false);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Re-runs the app-wide reinitialization and the fade transition on every resume, not only
        // on first creation.
        MonoApp.reinitialize(this);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    public void onDestroy() {

        super.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent response) {
        super.onActivityResult(requestCode, resultCode, response);

        // request code of the Spotify authentication
        if (requestCode == MonoApp.spotify_requestcode) {
            MonoApp.onSpotifyResult(resultCode, response);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes the column count when the configuration changes while this instance is kept,
        // so the grid adapts to a new width without rebuilding the list.
        _layoutManager.setSpanCount(MonoApp.calcSpanCount(this));
    }

}
