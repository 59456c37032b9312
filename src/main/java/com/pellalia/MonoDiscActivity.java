/*
 * Shows a grid of releases taken from MonoApp.cacheReleases at creation: one artist's discography,
 * or a multi-artist list such as a Billboard album chart. Intent extras supply the artist, MBID,
 * title and the multi and mediastore flags. When the title starts with the Billboard chart prefix,
 * the date label becomes a picker that starts a BillboardAlbumsFetcher for the chosen day. On a
 * card tap, DiscAdapter either loads the album from the media store, fetches release info or
 * tracks, or opens MonoTrackActivity. The options menu can share a plain-text list of the releases
 * or open the artist or home overflow menus.
 */
package com.pellalia;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MonoDiscActivity extends MonoSlidingMenuActivity implements MBIDFetcher.MBIDListener
{
    private String _artist;
    private String _mbid;
    /**
     * The list shown and shared. Only onCreate assigns it, and this class never adds to or removes
     * from it.
     */
    private ArrayList<MonoPlaylist> _releases;
    private StaggeredGridLayoutManager _layoutManager;
    /**
     * _multi and _mediastore are parsed from string extras in onCreate. _multi switches to the
     * intent title and the home overflow menu; _mediastore makes taps load albums from the device
     * media store.
     */
    private Boolean _multi;
    private TextView _title;
    private Boolean _mediastore;
    /**
     * Kept as a field so onResume can rebind every card when the screen returns.
     */
    private androidx.recyclerview.widget.RecyclerView.Adapter<DiscAdapter.ViewHolder> adapter;
    private RecyclerView _theList;

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        MonoApp.initActivity(this);
        setContentView(R.layout.similarartist);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        MonoContext.configActionBar(this, "Discography");
        _artist = "";
        Intent i = getIntent();
        // Releases are handed over through the static MonoApp.cacheReleases field and cleared once
        // taken, so a later screen cannot reuse them. If it is unset, as after the process was
        // recreated, an empty list is used instead.
        _releases = MonoApp.cacheReleases != null ? MonoApp.cacheReleases : new ArrayList<MonoPlaylist>();
        MonoApp.cacheReleases = null;
        _artist = i.getStringExtra("artist");
        _mbid = i.getStringExtra("mbid");
        String title = i.getStringExtra("title");
        TextView tv = (TextView)findViewById(R.id.billboarddate);
        // Locale.US keeps ASCII digits whatever the device locale. The same format writes the
        // label and parses it back in the click handler.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Only a title starting with this prefix enables the date picker. With any other title, or
        // none, the label is hidden with INVISIBLE, so it still takes up its space.
        Boolean billboard = title != null && title.startsWith("Billboard Chart:");
        if (billboard)
        {
            // calendar is shared by the click handler and the date listener. today is fixed when
            // the screen is created and caps the picker.
            final Calendar calendar = Calendar.getInstance();
            final Date today = calendar.getTime();
            String billboardDate = i.getStringExtra("billboardDate");
            // Without a date extra, the label starts at today's date.
            if (billboardDate == null || billboardDate.isEmpty())
            {
                billboardDate = format.format(today);
            }
            // screenType goes back unchanged to BillboardAlbumsFetcher, so the new fetch asks for
            // the same kind of chart.
            final String screenType = i.getStringExtra("screenType");
            tv.setText(billboardDate);
            tv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener()
                    {
                        public void onDateSet(DatePicker dp, int year, int month, int day)
                        {
                            // DatePicker months start at 0, just like Calendar.MONTH, so no
                            // adjustment is needed. For example, picking 5 March gives month 2 and
                            // formats as the 03-05 part of the date.
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, day);
                            Date newDate = calendar.getTime();
                            String billboardDate = format.format(newDate);
                            // This only starts the fetch; the label on this screen is not updated
                            // with the picked date.
                            new BillboardAlbumsFetcher(MonoDiscActivity.this, screenType, billboardDate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    };

                    try
                    {
                       // Parsing the label, not reusing calendar, makes the dialog open on the
                       // date shown. If parsing fails, the exception is logged and no dialog
                       // opens.
                       Date date = format.parse(tv.getText().toString());
                       calendar.setTime(date);
                       DatePickerDialog dialog = new DatePickerDialog(MonoDiscActivity.this, datePickerListener,
                               calendar.get(Calendar.YEAR),
                               calendar.get(Calendar.MONTH),
                               calendar.get(Calendar.DAY_OF_MONTH));
                       // Days after the one on which this screen was created cannot be picked.
                       dialog.getDatePicker().setMaxDate(today.getTime());
                       dialog.show();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        else
        {
            tv.setVisibility(View.INVISIBLE);
        }
        String sMulti = i.getStringExtra("multi");
        // A missing or empty extra gives false, and so does any text other than exactly "true".
        // For example, "True" stays false because equals is case-sensitive.
        _multi =  (sMulti == null || sMulti.isEmpty()) ? false : sMulti.equals("true");
        String sMedia = i.getStringExtra("mediastore");
        _mediastore = (sMedia == null || sMedia.isEmpty()) ? false : sMedia.equals("true");
        _title = (TextView) findViewById(R.id.artist);
        if (_multi)
        {
            _setTitle(title);
        }
        else
        {
            _setTitle();
        }
        _theList = (RecyclerView) findViewById(R.id.thelist);
        // The column count comes from MonoApp.calcSpanCount and is recomputed in
        // onConfigurationChanged. The second argument, 1, is StaggeredGridLayoutManager.VERTICAL.
        _layoutManager = new StaggeredGridLayoutManager(MonoApp.calcSpanCount(this), 1);
        _theList.setLayoutManager(_layoutManager);
        // onLoadMore is empty, so reaching the end of the list starts no further loading.
        _theList.addOnScrollListener(new EndlessRecyclerViewScrollListener(_layoutManager)
        {
            @Override
            public void onLoadMore(int page, int totalItemsCount)
            {
            }
        });
        adapter = new DiscAdapter(this);
        _theList.setAdapter(adapter);
        registerForContextMenu(_theList);
        _createSlidingMenu(R.layout.slidingmenudisc);
        // Stops any busy spinner still running once the grid is set up.
        BusySpin.stop();
    }

    private void _setTitle()
    {
        String title = "<b>" + _artist + ": </b><i>Discography</i>";
        _title.setText(Html.fromHtml(title));
    }

    /**
     * The part before the first ": " is bold and the next part italic. For example, "Billboard
     * Chart: Top Albums" shows bold "Billboard Chart: " followed by italic "Top Albums". A title
     * without ": " is shown all in bold.
     */
    private void _setTitle(String title)
    {
        String[] split = title.split(": ");
        if (split.length > 1)
        {
            title = "<b>" + split[0] + ": </b><i>" + split[1] + "</i>";
            _title.setText(Html.fromHtml(title));
        }
        else
        {
            title = "<b>" + title + "</b>";
            _title.setText(Html.fromHtml(title));
        }
    }

    public String getArtist()
    {
        return _artist;
    }

    public String getArtistMBID()
    {
        return _mbid;
    }

    /**
     * Only results with the Spotify request code reach the superclass and MonoApp.onSpotifyResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == MonoApp.spotify_requestcode)
        {
            super.onActivityResult(requestCode, resultCode, data);
            MonoApp.onSpotifyResult(resultCode, data);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.discmenu, menu);
        MonoApp.setupChromecastMenu(this, menu);
        return true;
    }

    /**
     * Returns true for every item, handled or not, and never calls the superclass. Unlike
     * MonoContext.actionChoice, the home case here starts MonoHomeActivity without
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.item_playingnow:
                MonoApp.showPlayingPlaylist(this);
                break;
            case R.id.item_artistaction:
                if (_multi)
                {
                    MonoApp.showHomeOverflowMenu(this, findViewById(R.id.item_artistaction), false);
                }
                else
                {
                    MonoApp.showArtistActionMenu(this, findViewById(R.id.item_artistaction),  _artist, _mbid);
                }

                break;
            case R.id.item_share:
                doShare();
                break;
            case R.id.item_playlistdb:
                MonoApp.showPlaylistActionMenu(this, findViewById(R.id.item_playlistdb)); // view is anchor for popup menu
                break;
            case android.R.id.home:
                Intent intent = new Intent(this, MonoHomeActivity.class);
                intent.putExtra("artist", "");
                startActivity(intent);
                break;
        }
        return true;
    }

    void doShare()
    {
        _doShare();
    }

    private void _doShare()
    {
        MonoApp.share(this, "Discography posted from Mono", _toText(), null);
    }

    /**
     * After a header with the artist and the user's alias, adds one line per release with its
     * title, year and type. For example, release X from 1999 of type Album adds "X, 1999, Album".
     */
    private String _toText()
    {
        String text = _artist + " discography posted by " + MonoApp.getAlias() + " from Mono" + "\n\n";
        text += "http://music-share.example" + "\n\n";
        for (MonoPlaylist mplay:_releases)
        {
            Release r = mplay.getRelease();
            text += r.getTitle() + ", " +  r.getYear()+ ", " + r.getType() + "\n";
        }
        return text;
    }

    /**
     * The base class's fetching-state hooks need no action on this screen.
     */
    @Override
    void resetFetching()
    {
    }

    @Override
    void setFetching()
    {
    }

    /**
     * Rebinds all cards when the screen returns, so each shows its release's current text and
     * image.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        MonoApp.reinitialize(this);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        _layoutManager.setSpanCount(MonoApp.calcSpanCount(this));
    }

    /**
     * No list arrangement applies to this grid.
     */
    @Override
    void arrangeList(int arrangement, int secondary)
    {

    }

    /**
     * Callback from MBIDFetcher. Later artist-menu actions use the new MBID; the title is not
     * redrawn.
     */
    @Override
    public void MBIDFetched(String mbid)
    {
        _mbid = mbid;
    }

    /**
     * Binds cards straight from the outer _releases list, so an adapter position is an index into
     * that list.
     */
    private class DiscAdapter extends RecyclerView.Adapter<DiscAdapter.ViewHolder>
    {
        private Context _context;
        private AdapterView.OnItemClickListener _clickListener;

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public LinearLayout placeHolder;
            public TextView placeName;
            public LinearLayout placeNameHolder;
            public ImageView placeImage;

            public ViewHolder(View view)
            {
                super(view);
                placeHolder = (LinearLayout) view.findViewById(R.id.mainHolder);
                placeName = (TextView) view.findViewById(R.id.placeName);
                placeNameHolder = (LinearLayout) view.findViewById(R.id.placeNameHolder);
                placeImage = (ImageView) view.findViewById(R.id.placeImage);
                // Taps are caught on the card's main holder, not on the whole item view.
                placeHolder.setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                int position = getPosition();
                MonoPlaylist mplay = _releases.get(position);
                Release r = mplay.getRelease();
                // The spinner starts before a branch is chosen, so it runs in all four branches,
                // including the one that opens MonoTrackActivity directly.
                BusySpin.start(MonoDiscActivity.this);
                // The order matters. Media-store albums skip network fetching entirely, release
                // info is fetched before tracks, and only a release that has both goes straight to
                // the track screen.
                if (_mediastore)
                {
                    MediaStoreUtils.loadAlbumFromMediaStore(MonoDiscActivity.this, r.getArtist(), r.getTitle(), r.getIdRelease());
                }
                else if (!r.isReleaseInfoFetched())
                {
                    new ReleaseFetcher(MonoDiscActivity.this, mplay, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else if (!r.getTracksFetched())
                {
                    new TrackFetcher(MonoDiscActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mplay);
                }
                else
                {
                    showTrackActivity(mplay);
                }
            }
        }

        public void showTrackActivity(MonoPlaylist mplay)
        {
            Intent intent = new Intent(MonoDiscActivity.this, MonoTrackActivity.class);
            // putExtra takes the playlist only if MonoPlaylist is Serializable or Parcelable.
            intent.putExtra("playlist", mplay);
            MonoDiscActivity.this.startActivity(intent);
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
        {
            _clickListener = listener;
        }

        public DiscAdapter(Context context)
        {
            _context = context;
        }

        @Override
        public void onBindViewHolder(ViewHolder placeView, int position)
        {
            // Each bind hands this adapter to the release it shows. The release builds the card
            // text, and that text depends on _multi.
            Release r = _releases.get(position).getRelease();
            r.setAdapter(this);
            MonoApp.displayImage(r.getImageURL(), placeView.placeImage);
            CharSequence seq = r.getDisplayTextCardView(_multi);
            placeView.placeName.setText(seq);
        }

        @Override
        public int getItemCount()
        {
            return _releases.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // attachToRoot is false because RecyclerView adds the item view to the parent itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.disccardview, parent, false);
            return new ViewHolder(view);
        }

    }
}
