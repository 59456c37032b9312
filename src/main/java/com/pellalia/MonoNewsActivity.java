/*
 * Shows a grid of news cards about one artist and opens a tapped card's article in the browser.
 * The items come from the static MonoApp.cacheNews, which onCreate takes and then clears, so it
 * must be filled before the activity starts, and any later instance gets an empty list. The artist
 * name from the intent is tidied, shown in the title, and kept across instance-state saves. Menu
 * actions pass the artist to app-wide menus, copy text to the clipboard or start sharing.
 */
package com.pellalia;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;

public class MonoNewsActivity extends MonoSlidingMenuActivity {

    private String _artist;
    /**
     * Never null after onCreate, so the adapter can read its size directly.
     */
    private ArrayList<NewsItem> _list;
    private RecyclerView.Adapter<NewsListAdapter.ViewHolder> adapter;
    private RecyclerView _theList;
    private TextView _title;

    private StaggeredGridLayoutManager _layoutManager;

    // Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MonoApp.initActivity(this);

        Intent mediaIntent = getIntent();
        _artist = mediaIntent.getStringExtra("artist");

        _artist = MonoApp.artistTidyName(_artist);

        _list = MonoApp.cacheNews;

        if (_list == null)
            _list = new ArrayList<NewsItem>();

        // Cleared right after reading, so the cached items go to this one instance only.
        MonoApp.cacheNews = null;

        // Must run before the findViewById calls below, since it sets the content view.
        _initializeUI();

        _title = (TextView) findViewById(R.id.title);

        _theList = (RecyclerView) findViewById(R.id.thelist);

        // The column count comes from MonoApp.calcSpanCount, and the same manager is given to the
        // scroll listener.
        _layoutManager = new StaggeredGridLayoutManager(MonoApp.calcSpanCount(this), StaggeredGridLayoutManager.VERTICAL);

        _theList.setLayoutManager(_layoutManager);

        _theList.addOnScrollListener(new EndlessRecyclerViewScrollListener(_layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

            }
        });

        adapter = new NewsListAdapter(this);

        _theList.setAdapter(adapter);

        _setTitle();

        _setMusikkiLinks();
    }

    private void _goToMusikkiWebSite() {
        Intent browserIntent = new
                Intent(Intent.ACTION_VIEW, Uri.parse("http://www.musikki.com"));

        startActivity(browserIntent);
    }

    /**
     * Both the credit text and its logo open the same fixed web page.
     */
    private void _setMusikkiLinks() {
        TextView text = (TextView) findViewById(R.id.musikkitext);

        text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _goToMusikkiWebSite();
            }
        });

        ImageView musikki = (ImageView) findViewById(R.id.musikki);

        musikki.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                _goToMusikkiWebSite();
            }
        });
    }

    public String getArtist() {
        return _artist;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void _initializeUI() {

        MonoContext.configActionBar(this, "News");

        setContentView(R.layout.news);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The saved artist is already tidied, so restoring it needs no second pass through
        // artistTidyName.
        outState.putString("artist", _artist);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Replaces the value onCreate read from the intent, then redraws the title to match.
        _artist = savedInstanceState.getString("artist");

        _setTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        MonoApp.reinitialize(this);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        // Redraws every card on each resume; the list itself is not reloaded.
        adapter.notifyDataSetChanged();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu

        getMenuInflater().inflate(R.menu.biomenu, menu);

        MonoApp.setupChromecastMenu(this, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                Intent parentActivityIntent = new Intent(this, MonoHomeActivity.class);
                // Returns to the home screen with an empty artist extra.
                parentActivityIntent.putExtra("artist", "");
                startActivity(parentActivityIntent);
                break;

            case R.id.item_artistaction:

                MonoApp.showArtistActionMenu(this, findViewById(R.id.item_artistaction), _artist, null);

                break;

            case R.id.item_copy:

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the text from _prepForClipboard under the label "ArtistNews", then
                // confirms with a toast naming the artist.
                ClipData clip = ClipData.newPlainText("ArtistNews", _prepForClipboard());
                clipboard.setPrimaryClip(clip);

                MonoContext.toastThis(this, _artist + " News" + " pasted to clipboard", Toast.LENGTH_SHORT);

                break;

            case R.id.item_share:

                doShare();

                break;

            case R.id.item_playlistdb:

                MonoApp.showPlaylistActionMenu(MonoNewsActivity.this, findViewById(R.id.item_playlistdb));

                break;

        }

        // Every item, handled or not, is reported as consumed.
        return true;
    }

    void doShare() {
        _doShare();
    }

    private void _setTitle() {
        // Builds HTML with the artist in bold before an italic " News", so an artist named A shows
        // as a bold "A:" followed by "News" in italics.
        String title = "<b>" + _artist + ": </b><i>" + " News";
        _title.setText(Html.fromHtml(title));
    }

    private void _doShare() {
    }

    private String _prepForClipboard() {

        return (null);
    }

    /**
     * Binds _list items to cards; each holder opens its item's URL when tapped.
     */
    private class NewsListAdapter extends RecyclerView.Adapter<NewsListAdapter.ViewHolder> {

        private Context _context;
        private AdapterView.OnItemClickListener _clickListener;

        public NewsListAdapter(Context context) {
            _context = context;
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener) {
            _clickListener = clickListener;
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public LinearLayout placeHolder;
            public LinearLayout placeNameHolder;
            public TextView placeName;
            public ImageView placeImage;

            public ViewHolder(View view) {
                super(view);

                placeHolder = (LinearLayout) view.findViewById(R.id.mainHolder);

                placeName = (TextView) view.findViewById(R.id.placeName);

                placeNameHolder = (LinearLayout) view.findViewById(R.id.placeNameHolder);

                placeImage = (ImageView) view.findViewById(R.id.placeImage);

                placeHolder.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {

                // getAdapterPosition gives the holder's current index in _list at the moment of
                // the tap.
                int position = getAdapterPosition();

                NewsItem item = _list.get(position);

                if (item != null) {

                    try {
                        if (item.url != null) {

                            if (!item.url.startsWith("http://") && !item.url.startsWith("https://"))
                                item.url = "http://" + item.url;

                            Uri uri = Uri.parse(item.url);

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);

                            startActivity(browserIntent);

                        } else {
                            MonoContext.toastThis(MonoNewsActivity.this, "No URL for News Article", Toast.LENGTH_SHORT);
                        }
                    } catch (ActivityNotFoundException ex) {
                        MonoContext.toastThis(MonoNewsActivity.this, "Problem viewing " + item.url, Toast.LENGTH_SHORT);
                    }
                }
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            NewsItem item = _list.get(position);

            // Falls back to the source's image when the article has no image or an empty one.
            if (item.image != null && !item.image.isEmpty()) {
                MonoApp.displayImage(item.image, holder.placeImage);
            } else
                MonoApp.displayImage(item.sourceimage, holder.placeImage);

            // The card text is HTML: the bold source and a dash, the italic date, then the title
            // in small type on the next line.
            String desc = "<b>" + item.source + " - " + "</b><i>" + (item.date) + "</i><br><small>";
            desc += item.title + "</small>";

            holder.placeName.setText(Html.fromHtml(desc));
        }

        @Override
        public int getItemCount() {
            return (_list.size());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated against the parent without attaching, so the parent's layout params apply
            // and RecyclerView adds the view itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.newscardview, parent, false);

            final ViewHolder vHolder = new ViewHolder(v);

            return vHolder;
        }
    }

}
