package com.pellalia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.MonoShowcase.MonoShowcaseSequence;
import com.MonoShowcase.ShowcaseConfig;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

public class MonoHomeActivity extends MonoSlidingMenuActivity implements RelativeLayoutDetectSoftKeyboard.Listener {

    static public int OAUTH2_AUTHORIZATION = 65432;

    private ClearableEditText _text;
    private LinkedList<QueryItem> _items;
    private int _page;
    private TextView _footerText;
    private Boolean _fetching;
    private Boolean _selected;
    private TextView _spin;
    private ListView _list;
    private TextView _accountName;
    private int _busyOffset;
    private AutoCompleteFetcher _fetcher;
    private boolean _logoSized;
    private ImageView _logo;
    private ImageView _infobutton;
    private ImageView _reload;
    private RelativeLayout _infobar;
    private RelativeLayoutDetectSoftKeyboard _base;
    private Integer _density;
    private Integer _width;
    private String artistName;

    private RecyclerView _launcherListView;
    private ArrayList<HomeAction> _launcherList = new ArrayList<>();
    private RecyclerView.Adapter<LauncherListAdapter.ViewHolder> adapter;
    private GridLayoutManager _layoutManager;
    /**
     * This preference key holds a JSON array of launcher labels. Renaming the key, or any of the
     * label constants below, makes previously saved orderings stop matching, and they are then
     * silently ignored.
     */
    private static String LAUNCHERPREFSTATE = "LauncherPrefs";

    View _chromecastMenu;

    /**
     * These labels serve three purposes: tile text (the \n splits it onto two lines), switch keys
     * in _processHomeActionClick, and the values persisted for launcher order. All three uses must
     * stay in sync.
     */
    static final String BILLBOARD_TOPALBUMS = "Billboard\nTop Albums";
    static final String BILLBOARD_HEATSEEKER = "Billboard\nHeatseeker";
    static final String SOUNDCLOUD_USER = "SoundCloud\nUser";
    static final String BILLBOARD_ALBUM_CHARTS = "Billboard\nAlbum Charts";
    static final String HYPEM_TOPARTISTS = "HypeM\nTop Artists";
    static final String LASTFM_TOPTRACKS = "Last.fm\nTop Tracks";
    static final String LASTFM_TOPARTISTS = "Last.fm\nTop Artists";
    static final String MONO_PLAYLISTS = "Mono\nPlaylists";
    static final String FANBURST_TRACKS = "Fanburst\nTrending";
    static final String FANBURST_ARTISTS = "Fanburst\nArtists";
    static final String FANBURST_PLAYLISTS = "Fanburst\nPlaylists";
    static final String HYPEM_LASTWEEKTRACKS = "HypeM\nLast Week";
    static final String HYPEM_TOPTRACKS = "HypeM\nTop Tracks";
    static final String HYPEM_TOPREMIX = "HypeM\nTop Remix";
    static final String BILLBOARD_HOT100 = "Billboard\nHot 100";
    static final String SOUNDCLOUD_TRENDINGTRACKS = "SoundCloud\nTrending";
    static final String SPOTIFY_TOPTRACKS = "Spotify\nTop Tracks";
    static final String SPOTIFY_TOPPLAYLISTS = "Spotify\nTop Playlists";
    static final String LASTFM_NATIONALITY = "Last.fm\nNationality";
    static final String SOUNDCLOUD_TOPTRACKS = "SoundCloud\nTop Tracks";
    static final String LASTFM_YEARS = "Last.fm\nYears";
    static final String LASTFM_DECADES = "Last.fm\nDecades";
    static final String LASTFM_MOODS = "Last.fm\nMoods";
    static final String LASTFM_GENRES = "Last.fm\nGenres";
    static final String SONGKICK_EVENTS = "Songkick\nEvents";
    static final String DEVICE_PLAYlISTS = "Device\nPlaylists";
    static final String SUBSONIC_PLAYLISTS = "Subsonic\nPlaylists";
    static final String SPOTIFY_CATEGORIES = "Spotify\nCategories";
    static final String YOUTUBE_COOL_PLAYLISTS = "Cool\nPlaylists";
    static final String YOUTUBE_SPOTLIGHTON_PLAYLISTS = "Spotlight On\nPlaylists";
    static final String YOUTUBE_TOPTRACKS_PLAYLISTS = "Top Tracks\nPlaylists";
    static final String SOUNDCLOUD_GENRES = "SoundCloud\nGenres";
    static final String SPOTIFY_GENRES = "Spotify\nGenres";
    static final String SUBSONIC_RANDOM50 = "Subsonic\nRandom 50";
    static final String SUBSONIC_RECENT = "Subsonic\nRecent";
    static final String SUBSONIC_FREQUENT = "Subsonic\nFrequent";
    static final String BILLBOARD_200 = "Billboard\n200";


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        MonoApp.initActivity(this);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        MonoContext.configActionBar(this,"Home");

        _fetcher = null;
        _fetching = false;
        _selected = false;
        _page = 0;
        _logoSized = false;

        artistName = "";
        Bundle bd = getIntent().getExtras();
        Boolean doSpotifyLogin = false;
        if (bd != null) {
            artistName = bd.getString("artist");
            doSpotifyLogin = bd.getBoolean(MonoApp.SPOTIFY_DO_LOGIN_REQUEST,false);
        }

        Timer dimsTimer = new Timer();
        // View bounds are 0 until the first layout pass, so the spinner offset is measured one
        // second after creation, not here.
        dimsTimer.schedule(new DelayedDims(this), 1000);
        // Builds the main layout. It must run before the sliding menu is created and before any
        // findViewById below.
        setScreenContent();

        // create the sliding menu

        _createSlidingMenu(R.layout.slidingmenuhome);

        String accountName = MonoApp.accountName();
        String alias = MonoApp.getAlias();

        boolean showingIntro = false;

        // With no account or alias the intro screen is started for result 999, and registration
        // and the subscription check are skipped.
        if (accountName == null || accountName.isEmpty()
                || alias == null || alias.isEmpty()) {
            showingIntro = true;
            Intent i = new Intent(this, MonoIntroActivity.class);
            startActivityForResult(i, 999);
        } else {
            MonoApp.register(this);
        }

        // The Subsonic check is scheduled only when a server previously worked but is not
        // currently marked as reachable.
        if (!showingIntro && MonoSubsonic.subWasOkBefore() && !MonoSubsonic.isSubsonicServerOk()) {
            // check sub status on startup
            Timer timerclose = new Timer();
            timerclose.schedule(new DelayedCheckSubsonic(this), 2000);
        }

        if (doSpotifyLogin) {
            Timer spotifyLoginTimer = new Timer();
            spotifyLoginTimer.schedule(new DelayedSpotifyLoginOnStartup(this), 1000);
        }
        // The launcher list must be filled, and saved ordering applied, before the adapter is
        // attached below.
        _populateLauncherList();

        _launcherListView = (RecyclerView) findViewById(R.id.launcher);
        _layoutManager = new GridLayoutManager(this, 4);
        _launcherListView.setLayoutManager(_layoutManager);
        _launcherListView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Keeps the direction of the last scroll step so the settle handler knows whether to
            // check the first or the last visible item.
            private boolean scrollingUp;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only the sign of the last delta is kept. A horizontal-only scroll (dy == 0)
                // counts as scrolling down.
                scrollingUp = dy < 0;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                // Snaps the grid when a fling starts settling. If the edge item in the scroll
                // direction is only partly visible, the grid scrolls to it so that a whole row
                // ends up aligned.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    int firstPos = scrollingUp ? _layoutManager.findFirstVisibleItemPosition() : _layoutManager.findLastVisibleItemPosition();
                    int firstCompletelyVisiblePos = scrollingUp ? _layoutManager.findFirstCompletelyVisibleItemPosition() : _layoutManager.findLastCompletelyVisibleItemPosition();
                    if (firstPos != firstCompletelyVisiblePos) {
                        recyclerView.smoothScrollToPosition(firstPos);
                    }
                }
            }
        });

        adapter = new LauncherListAdapter();
        _launcherListView.setAdapter(adapter);

        _launcherListView.addOnItemTouchListener(new RecyclerTouchListener(this, _launcherListView, new LauncherClickListener() {
            @Override
            public void onClick(View view, int position) {

                HomeAction action = _launcherList.get(position);

                _processHomeActionClick(action);
            }

            @Override
            public void onLongClick(View view, int position) {

                // Long press moves the tile to the front and records its label. Scrolling to 0
                // shows it in the first slot.
                String name = _moveLauncherPosToTop(position);

                // preferences
                _saveLauncherPrefs(name);

                _launcherListView.scrollToPosition(0);

                adapter.notifyDataSetChanged();
            }
        }));

        if (!showingIntro) {
            MonoApp.recheckSubscription(this);
        }

        MonoApp.addAppShortcuts(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MonoApp.MONO_PERMISSION_STORAGE) {
            // An empty result array means the permission request was cancelled. It is treated like
            // a denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                MonoContext.toastThis(MonoApp.getApp(),"Permission Denied for Local Music Files.\nTurn off DEVICE FILES in Music Config", Toast.LENGTH_SHORT);
            }
        }
    }

    private void _configLauncher() {

        // Waits 300 ms after a configuration change so the new layout has settled before positions
        // are measured.
        Timer configTimer = new Timer();
        configTimer.schedule(new DelayedConfigLauncher(),300);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        _configLauncher();
    }

    private void _populateLauncherList() {

        _launcherList.add(new HomeAction(SPOTIFY_TOPPLAYLISTS,R.drawable.launcherspotify));
        _launcherList.add(new HomeAction(SOUNDCLOUD_TOPTRACKS,R.drawable.launchersoundcloud));
        _launcherList.add(new HomeAction(YOUTUBE_COOL_PLAYLISTS,R.drawable.launcheryoutube));
        _launcherList.add(new HomeAction(SONGKICK_EVENTS,R.drawable.launcherskmono));
        _launcherList.add(new HomeAction(LASTFM_TOPTRACKS,R.drawable.launcherlastfm));
        _launcherList.add(new HomeAction(SPOTIFY_CATEGORIES,R.drawable.launcherspotify));
        _launcherList.add(new HomeAction(DEVICE_PLAYlISTS,R.drawable.launcherfile));
        _launcherList.add(new HomeAction(HYPEM_TOPTRACKS,R.drawable.launcherhypem));
        _launcherList.add(new HomeAction(LASTFM_GENRES,R.drawable.launcherlastfm));
        _launcherList.add(new HomeAction(HYPEM_TOPARTISTS,R.drawable.launcherhypem));
        _launcherList.add(new HomeAction(LASTFM_NATIONALITY,R.drawable.launcherlastfm));
        _launcherList.add(new HomeAction(SOUNDCLOUD_GENRES,R.drawable.launchersoundcloud));
        _launcherList.add(new HomeAction(LASTFM_MOODS,R.drawable.launcherlastfm));
        _launcherList.add(new HomeAction(BILLBOARD_ALBUM_CHARTS,R.drawable.launcherbillboard));
        _launcherList.add(new HomeAction(LASTFM_DECADES,R.drawable.launcherlastfm));
        _launcherList.add(new HomeAction(YOUTUBE_TOPTRACKS_PLAYLISTS,R.drawable.launcheryoutube));
        _launcherList.add(new HomeAction(SOUNDCLOUD_USER,R.drawable.launchersoundcloud));
        _launcherList.add(new HomeAction(HYPEM_LASTWEEKTRACKS,R.drawable.launcherhypem));
        _launcherList.add(new HomeAction(BILLBOARD_HOT100,R.drawable.launcherbillboard));
        _launcherList.add(new HomeAction(SOUNDCLOUD_TRENDINGTRACKS,R.drawable.launchersoundcloud));
        _launcherList.add(new HomeAction(SPOTIFY_TOPTRACKS,R.drawable.launcherspotify));
        _launcherList.add(new HomeAction(LASTFM_TOPARTISTS,R.drawable.launcherlastfm));
        _launcherList.add(new HomeAction(SPOTIFY_GENRES,R.drawable.launcherspotify));
        _launcherList.add(new HomeAction(MONO_PLAYLISTS,R.drawable.launchermlogo));
        _launcherList.add(new HomeAction(SUBSONIC_PLAYLISTS,R.drawable.launchersubsonic));
        _launcherList.add(new HomeAction(YOUTUBE_SPOTLIGHTON_PLAYLISTS,R.drawable.launcheryoutube));
        _launcherList.add(new HomeAction(SUBSONIC_RANDOM50,R.drawable.launchersubsonic));
        _launcherList.add(new HomeAction(HYPEM_TOPREMIX,R.drawable.launcherhypem));
        _launcherList.add(new HomeAction(LASTFM_YEARS,R.drawable.launcherlastfm));
        _launcherList.add(new HomeAction(SUBSONIC_RECENT,R.drawable.launchersubsonic));
        _launcherList.add(new HomeAction(BILLBOARD_200,R.drawable.launcherbillboard));
        _launcherList.add(new HomeAction(SUBSONIC_FREQUENT,R.drawable.launchersubsonic));

        // preference driven

        SharedPreferences launcherPrefs = Util.getSharedPreferences(MonoApp.getApp());
        String json = launcherPrefs.getString(LAUNCHERPREFSTATE, null);

        if (json != null && !json.isEmpty()) {

            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<String>>() {}.getType();
            ArrayList<String> list = gson.fromJson(json, type);

            if (list != null && list.size() > 0) {
                ListIterator<String> iter = list.listIterator(list.size());

                // The stored list is most-recent-first. Replaying it from the end means the newest
                // name is moved last and lands at position 0. For example, stored [C, A] moves A,
                // then C, giving C, A, ... at the head.
                while(iter.hasPrevious()) { // do this in reverse order, move each launch item to head of list
                    _moveToTopOfLauncherList(iter.previous());
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.homemenu, menu);

        MenuItem item =  MonoApp.setupChromecastMenu(this, menu);

        if (item != null) {
            _chromecastMenu = item.getActionView();
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        int id = item.getItemId();
        if (id == android.R.id.home) {
            _homeUpPressed();
            _rotateActionIcon();
        } else if (id == R.id.item_overflow) {
            MonoApp.showHomeOverflowMenu(this,findViewById(R.id.item_overflow),false);
        } else if (id == R.id.item_playlistdb) {
            MonoApp.showPlaylistActionMenu(this,findViewById(R.id.item_playlistdb));
        }
        return true;
    }

    void showHelp() {

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(50); // 50ms between each showcase view

        MonoShowcaseSequence sequence = new MonoShowcaseSequence(this);
        sequence.setConfig(config);

        sequence.addSequenceItem(findViewById(R.id.grabber),
                getString(R.string.monohome_help_slide), "Next", true, false);

        sequence.addSequenceItem(_launcherListView,
                getString(R.string.monohome_help_shortcuts), "Next", true,true);

        sequence.addSequenceItem(_spin,
                getString(R.string.monohome_help_spin), "Next", true, false);

        sequence.addSequenceItem(_text,
                getString(R.string.monohome_help_search), "Next", true, true);

        sequence.addSequenceItem(_logo,
                getString(R.string.monohome_help_logo), "Next", true, false);

        sequence.addSequenceItem(findViewById(R.id.item_overflow),
                getString(R.string.monohome_help_overflow), "Next", true, false);

        sequence.addSequenceItem(findViewById(R.id.item_playlistdb),
                getString(R.string.monohome_help_playlist), "Next", true, false);

        sequence.addSequenceItem(_chromecastMenu,
                getString(R.string.monohome_help_cast), "Next", true, false);

        sequence.addSequenceItem(MonoApp.getHomeButtonView(this),
                getString(R.string.monohome_help_home), "OK", false, false);

        sequence.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        BusySpin.stop();
        MonoApp.reinitialize(this);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        _accountName.setText(MonoApp.getAlias());

        _buildList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The mode is restored on every start and saved on every stop, under the preference key
        // "homeSpinState2".
        _restoreSpinState();
    }

    @Override
    public void onStop() {
        super.onStop();
        _saveSpinState();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        MonoApp.killBilling();
    }

    void setFetching() {
        _fetching = true;
    }
    void resetFetching() {
        // Marks the paging fetch as finished and resets the footer text to END.
        _fetching = false;

        _footerText.setText(Util.fromHtml("<i><small>END</small></i>"));
    }

    private void _getBusyOffset() {

        ImageView logo = (ImageView) findViewById(R.id.mlogo);
        ImageView made = (ImageView) findViewById(R.id.made);

        // align the top of the busyspin with the "center" of the mono logo

        _busyOffset = (int) (logo.getTop() + ((logo.getBottom() - logo.getTop())*.5) - (made.getBottom()/2));
    }

    private void _shuffleLauncher() {

        // The first visible row spans findFirstVisibleItemPosition() up to, but not including,
        // that position plus the span count. With 4 columns and position 8 first on screen, tiles
        // 8 to 11 form that row.
        int firstVisibleOne = _layoutManager.findFirstVisibleItemPosition();
        int cnt = _layoutManager.getSpanCount();
        int lastVisibleOne = firstVisibleOne + cnt;

        int idx = 0;
        ArrayList<HomeAction> larray = new ArrayList<>();

        // Every tile outside that row is collected and shuffled. The row itself is then appended
        // at the end in its original order, so after scrolling to the top a different set of tiles
        // is on screen.
        for (HomeAction action : _launcherList) {
            if (idx < firstVisibleOne || idx >= lastVisibleOne)
                larray.add(action);
            idx++;
        }
        Collections.shuffle(larray);

        for (int i = firstVisibleOne; i < lastVisibleOne; i++) {
            larray.add(_launcherList.get(i));
        }

        _launcherList = larray;

        _launcherListView.scrollToPosition(0);
        adapter.notifyDataSetChanged();
    }

    private void setScreenContent() {
 
        setContentView(R.layout.mononew2);

        _base = (RelativeLayoutDetectSoftKeyboard) findViewById(R.id.base);
        _base.setListener(this);
        _base.setActivity(this);

        _infobar = (RelativeLayout) findViewById(R.id.infobar);
        _infobar.setVisibility(View.INVISIBLE);

        _logo = (ImageView) findViewById(R.id.mlogo);
        _logo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MonoApp.showPlayingPlaylist(MonoHomeActivity.this);
            }
        });

        _reload = (ImageView) findViewById(R.id.reload);
        _reload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The rotation animation is started before the shuffle. The shuffle then scrolls
                // the grid to the top.
                _reload.startAnimation(AnimationUtils.loadAnimation(MonoHomeActivity.this, R.anim.rotate_once_launcher_slowly));
                _shuffleLauncher();
            }
        });

        _infobutton = (ImageView) findViewById(R.id.info);
        _infobutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shows the highlighted icon and switches it back after 400 ms. The info bar stays
                // visible for 3 seconds.
                _infobutton.setImageResource(R.drawable.infom_h);
                Timer timerclose = new Timer();
                timerclose.schedule(new UpdateButtonImage(MonoHomeActivity.this, _infobutton, R.drawable.infom), 400);

                _infobar.setVisibility(View.VISIBLE);

                Timer timerbar = new Timer();
                timerbar.schedule(new DelayedHideInfoBar(_infobar), 3000);
                // one specific account revokes the YouTube permission from here
                String account = MonoApp.accountName();
                if (account != null && account.equals("owner@mail.example")) {
                    MonoApp.getApp().ytUtils.revokeAccessToken();
                    MonoContext.toastThis("Revoked YouTube Read-Only Permission");
                }
            }
        });

        ImageView att = (ImageView) findViewById(R.id.made);
        att.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent i = new Intent(MonoHomeActivity.this, MonoInfoActivity.class);
                startActivity(i);
            }
        });

        _text = (ClearableEditText) findViewById(R.id.artist);

        _text.setText(artistName);

        _accountName = (TextView) findViewById(R.id.accountName);
        _accountName.setText(MonoApp.accountName());

        _list = (ListView) findViewById(R.id.thelist);

        _list.setVisibility(View.INVISIBLE);

        // footer

        LayoutInflater inflater = LayoutInflater.from(_list.getContext());
        View footerView = inflater.inflate(R.layout.autocompletefooter, null);
        _footerText = (TextView) footerView.findViewById(R.id.tv);
        _footerText.setText(Util.fromHtml("<i><small>END</small></i>"));
        _list.addFooterView(footerView);

        ImageView grabber = (ImageView) findViewById(R.id.grabber);

        grabber.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _homeUpPressed();
            }
        });


        ImageView down = (ImageView) findViewById(R.id.down);
        down.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                SpinnerGridViewDialog spbd = new SpinnerGridViewDialog(MonoHomeActivity.this, MonoApp.getSpinItems() );
                spbd.show();
            }
        });

        // the TextView is actually, in this case, the SPINNER part of the search bar
        _spin = (TextView) findViewById(R.id.spinner1);

        _spin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                SpinnerGridViewDialog spbd = new SpinnerGridViewDialog(MonoHomeActivity.this, MonoApp.getSpinItems() );
                spbd.show();
            }
        });

        _list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                Timer timer;

                String spintxt = _spin.getText().toString();

                // if spintxt doesn't contain Device, require internet connection
                if ((!spintxt.contains("Device")) && !MonoApp.checkConnection(MonoHomeActivity.this)) {
                    return;
                }

                QueryItem q = (QueryItem) parent.getItemAtPosition(position);

                // Tapping the footer row yields a null item and is ignored.
                if (q == null)
                    return;

                timer = new Timer();
                // While _selected is true, the TextWatcher, click and focus listeners do not
                // rebuild the list. This keeps the setText calls below from starting a new
                // autocomplete query for the chosen item. The flag is cleared once the branch has
                // been dispatched.
                _selected = true;
                // Mode is chosen by exact spinner text. A label that matches no branch does
                // nothing beyond the checks above.
                if (spintxt.equals("MusicBrainz Releases")) {
                    // The show* actions run 200 ms later on a Timer thread. Each one then posts
                    // its UI work with runOnUiThread.
                    timer.schedule(new DelayedShowDiscography(q), 200);
                    _text.setText(q.artist);
                } else if (spintxt.equals("Last.fm Top Tracks")) {
                    timer.schedule(new DelayedTopTracks(q), 200);
                    _text.setText(q.artist);
                } else if (spintxt.equals("MusicBrainz Album")) {
                    // The album and track branches hide the list and start the spinner at once,
                    // instead of inside the delayed task.
                    _list.setVisibility(View.INVISIBLE);
                    BusySpin.start(MonoHomeActivity.this, _busyOffset);
                    if (_fetcher != null) {
                        _fetcher.hideMenu();
                    }
                    ListAdapter adapter = _list.getAdapter();
                    timer.schedule(new DelayedShowAlbum(q, adapter), 200);
                    _text.setText(q.album);
                } else if (spintxt.equals("MusicBrainz Track")) {
                    _list.setVisibility(View.INVISIBLE);
                    BusySpin.start(MonoHomeActivity.this, _busyOffset);
                    if (_fetcher != null) {
                        _fetcher.hideMenu();
                    }
                    ListAdapter adapter = _list.getAdapter();
                    timer.schedule(new DelayedShowTrack(q, adapter), 200);
                    _text.setText(q.track);
                } else if (spintxt.equals("Web Images")) {
                    timer.schedule(new DelayedShowImages(q), 200);
                    _text.setText(q.artist);
                } else if (spintxt.equals("Artist News")) {
                    timer.schedule(new DelayedShowNews(q), 200);
                    _text.setText(q.artist);
                } else if (spintxt.equals("Last.fm Similar")) {
                    timer.schedule(new DelayedShowSimilar(q), 200);
                    _text.setText(q.artist);
                } else if (spintxt.equals("Songkick Concerts")) {
                    timer.schedule(new DelayedShowEvents(q), 200);
                    _text.setText(q.artist);
                } else if (spintxt.equals("Bio")) {
                    timer.schedule(new DelayedShowBio(q), 200);
                    _text.setText(q.artist);
                } else if (spintxt.equals("SoundCloud")) {
                    BusySpin.start(MonoHomeActivity.this);
                    SoundCloudExploreListFetcher.SCSearchType searchtype = SoundCloudExploreListFetcher.SCSearchType.SCSEARCH;
                    String searchText = _text.getText().toString();
                    String displayText = _text.getText().toString();
                    SoundCloudExploreListFetcher scef = new SoundCloudExploreListFetcher(MonoHomeActivity.this, searchtype, null, "top", searchText, displayText, null);
                    scef.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (spintxt.equals("Subsonic Artists")) {
                    BusySpin.start(MonoHomeActivity.this);
                    SubsonicAlbumsFetcher sbf = new SubsonicAlbumsFetcher(MonoHomeActivity.this, q.artist, q.idArtist, 0, null);
                    sbf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (spintxt.equals("YouTube Playlists")) {
                    BusySpin.start(MonoHomeActivity.this);
                    String titler = "YouTube: " + q.display;
                    YouTubeTracksFetcher ytf = new YouTubeTracksFetcher(MonoHomeActivity.this, titler, q.idPlaylist);
                    ytf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (spintxt.equals("Device Albums")) {
                    BusySpin.start(MonoHomeActivity.this);
                    // MediaStore queries run on a plain thread so the UI thread is not blocked.
                    new Thread() {
                        public void run() {
                            MediaStoreUtils.loadAlbumFromMediaStore(MonoHomeActivity.this, q.artist, q.album, q.idAlbum);
                        }
                    }.start();
                } else if (spintxt.equals("Device Artists")) {
                    BusySpin.start(MonoHomeActivity.this);
                    new Thread() {
                        public void run() {
                            LinkedList<QueryItem> list = new LinkedList<>();
                            list.add(q);

                            MediaStoreUtils.loadArtistsAlbumsFromMediaStore(MonoHomeActivity.this, list);
                        }
                    }.start();
                } else if (spintxt.equals("Device Tracks")) {
                    BusySpin.start(MonoHomeActivity.this);
                    new Thread() {
                        public void run() {

                            LinkedList<QueryItem> list = new LinkedList<>();
                            list.add(q);

                            MediaStoreUtils.loadTracksFromMediaStore(MonoHomeActivity.this, list);
                        }
                    }.start();
                } else if (spintxt.equals("Subsonic Albums")) {
                    BusySpin.start(MonoHomeActivity.this);
                    try {
                        SubsonicTrackListFetcher subtrl = new SubsonicTrackListFetcher(MonoHomeActivity.this, SubsonicTrackListFetcher.Type.ALBUM, q.album, q.idAlbum);
                        subtrl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (RejectedExecutionException ree) {
                        BusySpin.stop();
                    }
                }
                _selected = false;
            }
        });

        _list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // get last visible item value

                int lastItem = firstVisibleItem + visibleItemCount;
                String spintxt = _spin.getText().toString();

                // Infinite scroll applies only to the "MusicBrainz Album" and "MusicBrainz Track" modes. It runs when the
                // last row, usually the footer, is reached and nothing is already fetching, and it
                // loads at most pages 1 to 4 after page 0. For example, first 10 plus visible 6
                // equal to a total of 16 triggers page 1.
                if (!_fetching && _page < 4 && lastItem > 0 && lastItem == totalItemCount
                        && _spin != null && (spintxt.equals("MusicBrainz Album") || spintxt.equals("MusicBrainz Track")) && _items.size() > 0 && _text != null) {
                    // The current first row and its pixel offset are passed along, presumably so
                    // the fetcher can restore the scroll position after appending results.
                    View v = _list.getChildAt(0);
                    int top = (v == null) ? 0 : v.getTop();

                    _footerText.setText(Util.fromHtml("<i><small>FETCHING..</small></i>"));

                    // The page is bumped before the fetch starts, so pages are never requested
                    // twice. _buildList resets it to 0.
                    _page++;

                    _fetcher = new AutoCompleteFetcher(_items, _list,
                            _footerText, spintxt, _text.getText().toString()
                            .trim(), _page, MonoHomeActivity.this,
                            firstVisibleItem, top);
                    _fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        _text.setOnClickListener(new View.OnClickListener() {
            // Clicking or focusing the search box reruns the query, unless an item selection is in
            // progress.
            public void onClick(View v) {
                if (!_selected) {
                    _buildList();
                }
            }
        });

        _text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !_selected) {
                    _buildList();
                }
            }
        });

        _text.addOnSelectionChangedListener(new ClearableEditText.onSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int selStart, int selEnd) {

            }
        });

        _text.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!_selected) {
                    _buildList();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        _text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                String spintxt = _spin.getText().toString();
                final Boolean isdevice = (spintxt.contains("Device"));

                // if spintxt doesn't contain Device, require internet connection
                if (!isdevice && !MonoApp.checkConnection(MonoHomeActivity.this)) {
                    // Returning false when offline, or when the box is empty, lets the editor
                    // apply its default handling. Any other case is reported as consumed.
                    return false;
                }

                // Accepts the IME Done action or a hardware Enter key-down. The event can be null
                // for IME actions, so it is checked before being read.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        ((event != null)&&(event.getAction()==KeyEvent.ACTION_DOWN))
                                &&(event.getKeyCode()==KeyEvent.KEYCODE_ENTER)) {

                    if (_text.getText().toString().isEmpty()) {
                        return false;
                    }

                    if (spintxt.equals("MusicBrainz Releases")) {
                        _showDiscography(null);
                    } else if (spintxt.equals("Web Images")) {
                        _showImages(null);
                    } else if (spintxt.equals("Last.fm Similar")) {
                        _showSimilar(null);
                    } else if (spintxt.equals("Artist News")) {
                        _showNews(null);
                    } else if (spintxt.equals("Songkick Concerts")) {
                        _showEvents(null);
                    } else if (spintxt.equals("Bio")) {
                        _showBio(null);
                    } else if (spintxt.equals("Last.fm Top Tracks")) {

                        _showTopTracks(null);
                    } else if (spintxt.equals("MusicBrainz Track")) {
                        QueryItem q = new QueryItem();
                        // Status "ALL" makes _showTrack and _showAlbum use every row currently in
                        // the list, rather than a single item.
                        q.status = "ALL";
                        _showTrack(q, _list.getAdapter());
                    } else if (spintxt.equals("MusicBrainz Album")) {
                        QueryItem q = new QueryItem();
                        q.status = "ALL";
                        _showAlbum(q, _list.getAdapter(), _text.getText().toString());
                    } else if (spintxt.equals("SoundCloud")) {

                        BusySpin.start(MonoHomeActivity.this);
                        SoundCloudExploreListFetcher.SCSearchType searchtype = SoundCloudExploreListFetcher.SCSearchType.SCSEARCH;
                        String searchText = _text.getText().toString();
                        String displayText = _text.getText().toString();
                        SoundCloudExploreListFetcher scef = new SoundCloudExploreListFetcher(MonoHomeActivity.this, searchtype, null, "top", searchText, displayText, null);
                        scef.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else if (spintxt.equals("Subsonic Tracks")) {
                        BusySpin.start(MonoHomeActivity.this);
                        SubsonicTrackListFetcher subtrl = new SubsonicTrackListFetcher(MonoHomeActivity.this, SubsonicTrackListFetcher.Type.QUERY, null, _text.getText().toString());
                        subtrl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else if (spintxt.equals("Subsonic Artists")) {
                        BusySpin.start(MonoHomeActivity.this);
                        SubsonicAlbumsFetcher sbf = new SubsonicAlbumsFetcher(MonoHomeActivity.this, _text.getText().toString(), null, 0, null);
                        sbf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else if (spintxt.equals("Subsonic Albums")) {
                        BusySpin.start(MonoHomeActivity.this);
                        SubsonicAlbumLookupFetcher sbf = new SubsonicAlbumLookupFetcher(MonoHomeActivity.this, _text.getText().toString(), 0, null);
                        sbf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else if (spintxt.equals("Device Albums")) {
                        BusySpin.start(MonoHomeActivity.this);
                        new Thread() {
                            public void run() {
                                MediaStoreUtils.loadAlbumsFromMediaStore(MonoHomeActivity.this, _text.getText().toString());
                            }
                        }.start();
                    } else if (spintxt.equals("Device Tracks")) {
                        BusySpin.start(MonoHomeActivity.this);
                        new Thread() {
                            public void run() {
                                MediaStoreUtils.loadTracksFromMediaStore(MonoHomeActivity.this, _text.getText().toString());
                            }
                        }.start();
                    } else if (spintxt.equals("Device Artists")) {
                        BusySpin.start(MonoHomeActivity.this);
                        new Thread() {
                            public void run() {
                                MediaStoreUtils.loadArtistsAlbumsFromMediaStore(MonoHomeActivity.this, _text.getText().toString());
                            }
                        }.start();
                    } else if (spintxt.equals("YouTube Playlists")) {
                        BusySpin.start(MonoHomeActivity.this);

                        String qstring = _text.getText().toString();
                        YouTubePlaylistsFetcher ypf = new YouTubePlaylistsFetcher(MonoHomeActivity.this, null, qstring, null);
                        ypf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else if (spintxt.equals("Spotify Tracks")) {
                        BusySpin.start(MonoHomeActivity.this);

                        try {
                            String qstring = "Spotify Track Search: " + _text.getText().toString();
                            SpotifyTrackFetcher stf = new SpotifyTrackFetcher(MonoHomeActivity.this, qstring, false);
                            stf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } catch (RejectedExecutionException ree) {
                            BusySpin.stop();
                        }
                    } else if (spintxt.equals("Spotify Playlists")) {
                        BusySpin.start(MonoHomeActivity.this);

                        try {
                            String qstring = _text.getText().toString();
                            SpotifyPlaylistFetcher stf = new SpotifyPlaylistFetcher(MonoHomeActivity.this,"search",qstring,"Spotify Playlists: " + qstring, 0,null);
                            stf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } catch (RejectedExecutionException ree) {
                            BusySpin.stop();
                        }
                    } else if (spintxt.equals("Last.fm Track")) {
                        BusySpin.start(MonoHomeActivity.this);

                        try {
                           String qstring = "Last.fm Search:" + _text.getText().toString();
                           Map<String, String>topCharts = MonoApp.topCharts;
                           LastFMTopTracksFetcher lasttrl = new LastFMTopTracksFetcher(MonoHomeActivity.this, qstring, topCharts, null, null);
                            lasttrl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } catch (RejectedExecutionException ree) {
                            BusySpin.stop();
                        }
                    }
                }
                return true;
            }
        });

        _setInfoImageClick(R.id.youtube,"youtube");
        _setInfoImageClick(R.id.soundcloud,"soundcloud");
        _setInfoImageClick(R.id.musicbrainz,"musicbrainz");
        _setInfoImageClick(R.id.songkick,"songkick");
        _setInfoImageClick(R.id.hypemachine,"hypemachine");
        _setInfoImageClick(R.id.lastfm,"lastfm");
        _setInfoImageClick(R.id.spotify,"spotify");
        _setInfoImageClick(R.id.subsonic,"subsonic");

        _restoreSpinState();
    }
    private void _saveSpinState() {

        if (_spin != null) {
            SharedPreferences.Editor editor = Util.getSharedPreferences(this).edit();
            editor.putString("homeSpinState2", _spin.getText().toString());
            editor.apply();
        }
    }
    private void _restoreSpinState() {

        if (_spin != null) {
            // Falls back to "Last.fm Top Tracks" when no mode has been stored yet.
            String spintxt = Util.getSharedPreferences(this).getString("homeSpinState2", "Last.fm Top Tracks");
            _spin.setText(spintxt);
        }
    }
    public void setTxtIndex(String spinText) {

        _spin.setText(spinText);
        // Changing the mode reruns the query with the current text.
        _buildList(); // reset the text box
    }
    private void _setInfoImageClick(int id, final String tag) {

        ImageView v = (ImageView) findViewById(id);

        // Image ids missing from the current layout are skipped.
        if (v != null) {
            v.setTag(tag);
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    final InfoFragPopup infoFrag = new InfoFragPopup();
                    infoFrag.doShow(MonoHomeActivity.this, (String)v.getTag());
                }
            });
        }
    }

    /**
     * A null or empty label falls through to the 2-character minimum.
     */
    private int _getminlen(String txt) {

        if (txt != null && !txt.isEmpty() && txt.contains("Device"))
            return 1;
        else
            return 2;
    }

    private void _buildList() {

        // The spinner mode is saved on every rebuild, not just in onStop, so the latest choice
        // persists even if the process ends before onStop.
        _saveSpinState();

        String spintxt = _spin.getText().toString();
        int minlen = _getminlen(spintxt);

        String artist = _text
                .getText().toString().trim();

        // Queries need at least 1 character in Device modes and 2 otherwise. Shorter input only
        // hides the list.
        if (artist.length() >= minlen) {
            // An in-flight autocomplete fetch is cancelled before a new one starts. Each query
            // also gets a fresh item list, so results from different queries are not mixed.
            if (_fetcher != null) {
                _fetcher.cancel(true);
            }

            _page = 0;
            _items = new LinkedList<>();

            _fetcher = new AutoCompleteFetcher(_items,
                    _list, _footerText, spintxt, artist, 0,
                    this, 0, 0);

            _fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            _list.setVisibility(View.INVISIBLE);
        }
    }

    private void _showTrack(QueryItem q, Adapter adapter) {

        ArrayList<Track> alltracks = new ArrayList<>();
        if (q != null && adapter != null) {

            // "ALL" builds one playlist from every list row. Otherwise only the given item is
            // used. An empty result starts nothing.
            if (q.status != null && q.status.equals("ALL")) {
                for (int i = 0; i < adapter.getCount(); i++) {

                    QueryItem qi = (QueryItem) adapter.getItem(i);

                    if (qi != null) {
                        Track t = new Track(qi.artist, qi.idArtist, qi.track, qi.album, qi.idAlbum, qi.trackLength, 0,
                                qi.idTrack, null, null, null, null, null, null, 0);
                        alltracks.add(t);
                    }
                }
            }
            else
            {
                Track t = new Track(q.artist, q.idArtist, q.track, q.album, q.idAlbum, q.trackLength, 0,
                        q.idTrack, null, null, null, null, null, null, 0);
                alltracks.add(t);
            }
            if (alltracks.size() > 0) {
                Track topt = alltracks.get(0);
                // The playlist title comes from the first track in the list.
                MonoPlaylist pl = new MonoPlaylist("Mono Track Search: " + topt.getTitle());
                pl.setTracks(alltracks);
                // show the track
                MonoApp.startMonoPlaylistActivity(pl);
            }
        }
    }

    private void _showAlbum(QueryItem q, Adapter adapter, final String searchtext) {

        if (q != null && adapter != null) {

            // "ALL" opens the discography screen with every listed album, passed through
            // MonoApp.cacheReleases. An empty list opens nothing.
            if (q.status != null && q.status.equals("ALL")) {

                if (adapter.getCount() > 0) {
                    final ArrayList<MonoPlaylist> albumlist = new ArrayList<>();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        QueryItem qi = (QueryItem) adapter.getItem(i);

                        if (qi != null) {
                            Release myrelease = new Release();
                            myrelease.setType("Album");
                            myrelease.setArtist(qi.artist);
                            myrelease.setTitle(qi.album);
                            myrelease.setIdArtist(qi.idArtist);
                            myrelease.setIdReleaseGroup(qi.idAlbum);
                            MonoPlaylist alb = new MonoPlaylist(myrelease);
                            albumlist.add(alb);
                        }
                    }
                    // The album list is built on the calling thread, which may be a Timer thread.
                    // Only the activity start is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Intent i = new Intent(MonoHomeActivity.this, MonoDiscActivity.class);
                            i.putExtra("multi","true");
                            i.putExtra("title", "Album Search: " + searchtext);
                            MonoApp.cacheReleases = albumlist;
                            startActivity(i);
                        }
                    });
                }
            }
            else {

                runOnUiThread(
                        new Runnable() {
                            public void run() {
                                BusySpin.start(MonoHomeActivity.this, _busyOffset);

                                Release myrelease2 = new Release();
                                myrelease2.setArtist(q.artist);
                                myrelease2.setIdArtist(q.idArtist);
                                myrelease2.setTitle(q.album);
                                myrelease2.setType("Album");
                                // The single-album path uses idAlbum as both the release id and
                                // the release-group id.
                                myrelease2.setIdRelease(q.idAlbum);
                                myrelease2.setIdReleaseGroup(q.idAlbum);

                                MonoPlaylist pl = new MonoPlaylist(myrelease2);
                                TrackFetcher avf = new TrackFetcher(MonoHomeActivity.this);
                                avf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pl);

                                if (_fetcher != null) {
                                    _fetcher.hideMenu();
                                }
                            }
                        });

            }
        }
    }

    private void _showTopTracks(final QueryItem q) {

        runOnUiThread(
                new Runnable() {
                    public void run() {

                        _list.setVisibility(View.INVISIBLE);
                        BusySpin.start(MonoHomeActivity.this, _busyOffset);

                        String value = null;
                        // Unlike the other show* methods, this one also falls back to the typed
                        // text when the item's artist is empty, not only when the item is null.
                        if (q != null && q.artist != null && q.artist.length() > 0) {
                            value = q.artist;
                        }
                        else {
                            value = _text.getText().toString();
                        }

                        LastFMTopTracksFetcher f = new LastFMTopTracksFetcher(MonoHomeActivity.this, "Last.fm Artist's Top Tracks", null, null, value);
                        f.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        if (_fetcher != null) {
                            _fetcher.hideMenu();
                        }
                    }
                });
    }

    private void _showDiscography(final QueryItem q) {

        runOnUiThread(
                new Runnable() {
                    public void run() {

                        _list.setVisibility(View.INVISIBLE);
                        BusySpin.start(MonoHomeActivity.this, _busyOffset);

                        String value = null;
                        String idm = null;
                        // A null item means the query came from the keyboard. The typed text is
                        // then used as the artist, with no id.
                        if (q != null) {
                            value = q.artist;
                            idm = q.idArtist;
                        }
                        else {
                            value = _text.getText().toString();
                        }
                        try {

                            DiscographyFetcher df = new DiscographyFetcher(MonoHomeActivity.this, value, idm, null,0,0,0);
                            df.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (RejectedExecutionException ree) {
                            BusySpin.stop();
                        }

                        if (_fetcher != null) {
                            _fetcher.hideMenu();
                        }
                    }
                });
    }

    private void _showSimilar(final QueryItem q) {

        runOnUiThread(
                new Runnable() {
                    public void run() {

                        _list.setVisibility(View.INVISIBLE);
                        BusySpin.start(MonoHomeActivity.this, _busyOffset);

                        String value = null;
                        String idm = null;
                        if (q != null) {
                            value = q.artist;
                            idm = q.idArtist;
                        }
                        else {
                            value = _text.getText().toString();
                        }
                        try {

                            SimilarArtistFetcher df = new SimilarArtistFetcher(MonoHomeActivity.this, value, idm);
                            df.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (RejectedExecutionException ree) {
                            BusySpin.stop();
                        }

                        if (_fetcher != null) {
                            _fetcher.hideMenu();
                        }
                    }
                });
    }

    private void _showNews(final QueryItem q) {

        runOnUiThread(
                new Runnable() {
                    public void run() {

                        _list.setVisibility(View.INVISIBLE);
                        BusySpin.start(MonoHomeActivity.this, _busyOffset);

                        String value = null;
                        if (q != null) {
                            value = q.artist;
                        }
                        else {
                            value = _text.getText().toString();
                        }
                        try {
                            NewsFetcher df = new NewsFetcher(MonoHomeActivity.this, value, null);
                            df.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (RejectedExecutionException ree) {
                            BusySpin.stop();
                        }

                        if (_fetcher != null) {
                            _fetcher.hideMenu();
                        }
                    }
                });
    }

    private void _showImages(final QueryItem q) {

        runOnUiThread(
                new Runnable() {
                    public void run() {

                        _list.setVisibility(View.INVISIBLE);
                        BusySpin.start(MonoHomeActivity.this, _busyOffset);

                        String value = null;
                        String mbid = null;
                        if (q != null) {
                            value = q.artist;
                            mbid = q.idArtist;
                        }
                        else {
                            value = _text.getText().toString();
                        }
                        try {
                            ImageListFetcher df = new ImageListFetcher(MonoHomeActivity.this, value, mbid, ImageListFetcher.GOOGLE, null, null);
                            df.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (RejectedExecutionException ree) {
                            BusySpin.stop();
                        }

                        if (_fetcher != null) {
                            _fetcher.hideMenu();
                        }
                    }
                });
    }

    private void _showEvents(final QueryItem q) {

        runOnUiThread(
                new Runnable() {
                    public void run() {

                        _list.setVisibility(View.INVISIBLE);
                        BusySpin.start(MonoHomeActivity.this, _busyOffset);

                        String value = null;
                        String mbid = null;
                        if (q != null) {
                            value = q.artist;
                            mbid = q.idArtist;
                        }
                        else {
                            value = _text.getText().toString();
                        }

                        try {
                            EventFetcher df = new EventFetcher(MonoHomeActivity.this, value, mbid);
                            df.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (RejectedExecutionException ree) {
                            BusySpin.stop();
                        }

                        if (_fetcher != null) {
                            _fetcher.hideMenu();
                        }
                    }
                });
    }

    private void _showBio(final QueryItem q) {

        runOnUiThread(
                new Runnable() {
                    public void run() {

                        _list.setVisibility(View.INVISIBLE);
                        BusySpin.start(MonoHomeActivity.this, _busyOffset);

                        String value = null;
                        String mbid = null;
                        if (q != null) {
                            value = q.artist;
                            mbid = q.idArtist;
                        }
                        else {
                            value = _text.getText().toString();
                        }

                        try {

                            BioFetcher df = new BioFetcher(MonoHomeActivity.this, value, mbid);
                            df.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (RejectedExecutionException ree) {
                            BusySpin.stop();
                        }

                        if (_fetcher != null) {
                            _fetcher.hideMenu();
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == MonoApp.spotify_requestcode) {
            super.onActivityResult(requestCode, resultCode, intent);
            MonoApp.onSpotifyResult(resultCode, intent);
        } else if (requestCode == 999) {
            // came back from mono introducing, either exit
            String action = null;
            if (intent != null) {
                action = intent.getStringExtra("action");
            }
            // Returning from the intro without a non-empty action other than "exit" closes the
            // home screen. This includes a back press that sends no intent.
            if (action == null || action.isEmpty() || action.equals("exit")) {
                MonoContext.toastThis(this,"Bye\nfrom Mono",Toast.LENGTH_SHORT);
                finish();
            }
        } else if (requestCode == MonoHomeActivity.OAUTH2_AUTHORIZATION) {

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            if (result != null) {
                if (result.isSuccess()) {
                    GoogleSignInAccount acct = result.getSignInAccount();
                    if (acct != null) {
                        final String authcode = acct.getServerAuthCode();
                        System.out.println("Server auth code received: " + (authcode != null));
                    }
                }
            }

            // After a sign-in attempt, playlists are fetched and this activity finishes, whether
            // or not sign-in succeeded.
            MonoApp.getApp().ytUtils.fetchUserYouTubePlaylists(this);
            finish();
            
        } else {

            boolean processed = false;

            // Request codes not handled above go to the billing helper first and reach the
            // superclass only if it declines them.
            if(MonoApp.billingHelper != null && MonoApp.billingHelper.handleActivityResult(requestCode, resultCode, intent)){
                processed = true;
            }
            if (processed == false)
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void _processHomeActionClick(HomeAction action) {

        String name = action.name;

        // device playlists work offline, everything else needs a connection
        if (!name.equals(DEVICE_PLAYlISTS) && !MonoApp.checkConnection(this)) {
            return;
        }

        // The spinner starts for every tile. Tiles that open another activity leave it running
        // until onResume calls BusySpin.stop. The default case stops it directly.
        BusySpin.start(this);

        switch (name) {
            case LASTFM_TOPTRACKS:
                new LastFMTopTracksFetcher(this, "Last.fm: Top Tracks", MonoApp.topTracksCharts, null, null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case LASTFM_TOPARTISTS:
                new TopArtistsFetcher(this, MonoApp.SOURCE.LASTFM)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SPOTIFY_CATEGORIES:
                new SpotifyCategoryFetcher(this, 0, null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SPOTIFY_TOPPLAYLISTS:
                new SpotifyPlaylistFetcher(this, "user", "spotify", "Spotify - Top Playlists", 0, null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SPOTIFY_GENRES:
                new SpotifyGenreFetcher(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case DEVICE_PLAYlISTS:
                MediaStoreUtils.showMediaStorePlaylists(this);
                break;
            case SONGKICK_EVENTS:
                startActivity(new Intent(this, MonoEventLocActivity.class));
                break;
            case YOUTUBE_TOPTRACKS_PLAYLISTS:
                BusySpin.start(this);
                new YouTubePlaylistsFetcher(this, null, "Top Tracks", null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case YOUTUBE_SPOTLIGHTON_PLAYLISTS:
                new YouTubePlaylistsFetcher(this, null, "Spotlight On", null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case YOUTUBE_COOL_PLAYLISTS:
                new YouTubeCoolPlaylistsFetcher(this, null, null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SOUNDCLOUD_TOPTRACKS:
                new SoundCloudExploreListFetcher(this, SoundCloudExploreListFetcher.SCSearchType.SCEXPLORE, null,
                        "top", "all-music", "Top Tracks", null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SPOTIFY_TOPTRACKS:
                new SpotifyTrackFetcher(this, "Spotify: Top Tracks", false)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case HYPEM_TOPTRACKS:
                new HypeMachineFetcher(this, "Hype Machine: Popular Now")
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SOUNDCLOUD_USER:
                startActivity(new Intent(this, MonoSoundCloudActivity.class));
                break;
            case FANBURST_TRACKS:
                new FanburstTrackFetcher(this, null, null, null, "Fanburst: Trending Tracks", null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case FANBURST_PLAYLISTS:
                new FanburstPlaylistFetcher(this, "trending", null, null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case FANBURST_ARTISTS:
                new FanburstTrendingArtistFetcher(this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case BILLBOARD_HEATSEEKER:
                new BillboardAlbumsFetcher(this, "Heatseeker", null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case LASTFM_GENRES: {
                Intent i = new Intent(this, MonoCategoryActivity.class);
                i.putExtra("type", "Last.fm: Genres");
                startActivity(i);
                break;
            }
            case LASTFM_NATIONALITY: {
                Intent i = new Intent(this, MonoCategoryActivity.class);
                i.putExtra("type", "Last.fm: Nationality");
                startActivity(i);
                break;
            }
            case LASTFM_MOODS: {
                Intent i = new Intent(this, MonoCategoryActivity.class);
                i.putExtra("type", "Last.fm: Mood");
                startActivity(i);
                break;
            }
            case LASTFM_DECADES: {
                Intent i = new Intent(this, MonoCategoryActivity.class);
                i.putExtra("type", "Last.fm: Decade");
                startActivity(i);
                break;
            }
            case LASTFM_YEARS: {
                Intent i = new Intent(this, MonoCategoryActivity.class);
                i.putExtra("type", "Last.fm: Year");
                startActivity(i);
                break;
            }
            case SOUNDCLOUD_GENRES: {
                Intent i = new Intent(this, MonoCategoryActivity.class);
                i.putExtra("type", "SoundCloud: Genres");
                startActivity(i);
                break;
            }
            case MONO_PLAYLISTS:
                startActivity(new Intent(this, MonoPlaylistTabActivity.class));
                break;
            case BILLBOARD_ALBUM_CHARTS: {
                Intent i = new Intent(this, MonoCategoryActivity.class);
                i.putExtra("type", "Billboard: Album Charts");
                startActivity(i);
                break;
            }
            case BILLBOARD_200:
                new BillboardFetcher("Billboard: Top 200", "billboard-200", null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case BILLBOARD_HOT100:
                new BillboardFetcher("Billboard: Hot 100", "hot-100", null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case BILLBOARD_TOPALBUMS:
                new BillboardAlbumsFetcher(this, "Tastemaker", null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case HYPEM_LASTWEEKTRACKS:
                new HypeMachineFetcher(this, "Hype Machine: Popular Last Week")
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case HYPEM_TOPREMIX:
                new HypeMachineFetcher(this, "Hype Machine: Popular Remix")
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case HYPEM_TOPARTISTS:
                new HypeMachineArtistsFetcher(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SOUNDCLOUD_TRENDINGTRACKS:
                new SoundCloudExploreListFetcher(this, SoundCloudExploreListFetcher.SCSearchType.SCEXPLORE, null,
                        "trending", "all-music", "Trending Tracks", null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SUBSONIC_PLAYLISTS:
                new SubsonicPlaylistsFetcher(this, 0, null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SUBSONIC_RECENT:
                new SubsonicRecentAlbumsFetcher(this, "recentalbums", 0)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SUBSONIC_FREQUENT:
                new SubsonicRecentAlbumsFetcher(this, "frequentalbums", 0)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SUBSONIC_RANDOM50:
                new SubsonicTrackListFetcher(this, SubsonicTrackListFetcher.Type.RANDOM50, null, null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            // Reached only by labels in the launcher list that have no case here.
            default:
                BusySpin.stop();
                MonoContext.toastThis(this, "No Action Found", Toast.LENGTH_SHORT);
                break;
        }
    }

    private String _moveLauncherPosToTop(int position) {

        HomeAction action = _launcherList.get(position);

        if (action == null) {
            return null;
        }

        // Builds a new list rather than reordering in place. The moved item goes first and the
        // others keep their relative order. For example, [A, B, C, D] with position 2 becomes [C,
        // A, B, D].
        ArrayList<HomeAction> reordered = new ArrayList<>(_launcherList.size());
        reordered.add(action);
        reordered.addAll(_launcherList.subList(0, position));
        reordered.addAll(_launcherList.subList(position + 1, _launcherList.size()));

        // The field is replaced, not mutated. The adapter reads _launcherList on every call, so
        // callers must still call notifyDataSetChanged to redraw.
        _launcherList = reordered;

        return action.name;
    }

    /**
     * Moves only the first tile whose label matches. Unknown labels, such as ones saved before a
     * label was renamed, leave the list unchanged.
     */
    private void _moveToTopOfLauncherList(String name) {

        if (name != null && !name.isEmpty()) {
            int idx = 0;
            for (HomeAction action : _launcherList) {
                if (action.name.equals(name)) {
                    _moveLauncherPosToTop(idx);
                    return;
                }
                idx++;
            }
        }
    }

    private void _saveLauncherPrefs(String name) {

        SharedPreferences launcherPrefs = Util.getSharedPreferences(MonoApp.getApp());
        String json = launcherPrefs.getString(LAUNCHERPREFSTATE, null);

        ArrayList<String> list;

        if (json != null && !json.isEmpty()) {
            Type type = new TypeToken<ArrayList<String>>() {}.getType();
            list = new Gson().fromJson(json, type);

            // JSON that parses to null is treated like no saved state, and the list starts over
            // with just this name.
            if (list != null) {
                // New names are prepended and never deduplicated, so the stored list grows by one
                // entry per long press. On restore, a repeated name ends up where its most recent
                // occurrence puts it.
                list.add(0, name);
            } else {
                list = new ArrayList<>();
                list.add(name);
            }
        } else {
            list = new ArrayList<>();
            list.add(name);
        }

        // The name may be null when the long-pressed slot held a null action. It is stored anyway,
        // and the restore pass skips null or empty names.
        if (!list.isEmpty()) {
            SharedPreferences.Editor editor = launcherPrefs.edit();
            editor.putString(LAUNCHERPREFSTATE, new Gson().toJson(list));
            editor.apply();
        }
    }

    private void _rotateActionIcon() {
    }

    @Override
    public void onSoftKeyboardShown(boolean isShowing) {
    }

    private class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private LauncherClickListener clicklistener;

        RecyclerTouchListener(Context context, final RecyclerView recycleView, final LauncherClickListener clicklistener){

            this.clicklistener=clicklistener;
            gestureDetector=new GestureDetector(context,new GestureDetector.SimpleOnGestureListener(){
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses are reported from the detector callback, not from
                    // onInterceptTouchEvent, so a long press does not also fire onClick.
                    View child=recycleView.findChildViewUnder(e.getX(),e.getY());
                    if(child!=null && clicklistener!=null){
                        clicklistener.onLongClick(child,recycleView.getChildAdapterPosition(child));
                    }
                }
            });
        }
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child=rv.findChildViewUnder(e.getX(),e.getY());
            // The detector returns true only for a single tap-up, so ordinary drags and flings
            // never trigger onClick.
            if(child!=null && clicklistener!=null && gestureDetector.onTouchEvent(e)){
                clicklistener.onClick(child,rv.getChildAdapterPosition(child));
            }
            // Always returning false leaves the touch stream with the RecyclerView, so scrolling
            // and flinging still work while taps are observed.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) { }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
    }


    private class LauncherListAdapter extends RecyclerView.Adapter<LauncherListAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {

            public View placeCard;
            public LinearLayout placeHolder;
            public ImageView placeImage;
            public TextView placeName;

            public ViewHolder(View itemView) {
                super(itemView);

                placeCard = itemView.findViewById(R.id.placeCard);
                placeHolder = (LinearLayout) itemView.findViewById(R.id.mainHolder);
                placeImage = (ImageView) itemView.findViewById(R.id.placeImage);
                placeName = (TextView) itemView.findViewById(R.id.placeName);
            }
        }

        /**
         * Create new views (invoked by the layout manager)
         *
         */
        @Override
        public LauncherListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {

            View v;
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.homecardview, parent, false);

            return new ViewHolder(v);
        }

        /**
         * Replace the contents of a view (invoked by the layout manager)
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            HomeAction homeaction = _launcherList.get(position);
            // Long press is enabled on each tile so the gesture detector's long-press callback can
            // fire.
            holder.itemView.setLongClickable(true);

            holder.placeImage.setImageResource(homeaction.imageResource);
            holder.placeName.setText(homeaction.name);

            // The display width and density are read once, on the first bind, and reused for every
            // later bind and layout. The label size therefore follows the metrics seen at that
            // first bind.
            if (_density == null) {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) MonoApp.getApp().getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);

                _width = metrics.widthPixels;
                _density = metrics.densityDpi;
            }
            // Both fields are Integer, so the division truncates before the result becomes a
            // double. For example, 1080 px at 420 dpi gives 2, not 2.57, so the width-in-inches
            // thresholds below only ever see whole numbers.
            double widthtouse = _width/_density;
            // Narrow displays (under 2 inches or under 500 px) get 8sp labels, under 3 inches
            // 10sp, and anything wider 12sp.
            if ((widthtouse < 2) || (_width < 500))
                holder.placeName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            else {
                if (widthtouse < 3)
                    holder.placeName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                else
                    holder.placeName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }

            // Posted so the check runs after the card has been laid out and positions are valid.
            holder.placeCard.post(new Runnable() {

                @Override
                public void run() {
                    _sizeLauncher(holder);
                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {

            return _launcherList.size();
        }

    }
    private class DelayedShowTrack extends TimerTask {

        private QueryItem _q;
        private Adapter _adapter;

        DelayedShowTrack(QueryItem q, Adapter adapter) {
            _q = q;
            _adapter = adapter;
        }

        public void run() {
            _showTrack(_q, _adapter);
        }
    }

    private class DelayedShowAlbum extends TimerTask {

        private QueryItem _q;
        private Adapter _adapter;

        DelayedShowAlbum(QueryItem q, Adapter adapter) {
            _q = q;
            _adapter = adapter;
        }

        public void run() {
            _showAlbum(_q, _adapter, _text.getText().toString());
        }
    }

    private class DelayedShowBio extends TimerTask {

        private QueryItem _q;

        DelayedShowBio(QueryItem q) {
            _q = q;
        }

        public void run() {
            _showBio(_q);
        }
    }

    private class DelayedShowEvents extends TimerTask {

        private QueryItem _q;

        DelayedShowEvents(QueryItem q) {
            _q = q;
        }

        public void run() {
            _showEvents(_q);
        }
    }

    private class DelayedShowImages extends TimerTask {

        private QueryItem _q;

        DelayedShowImages(QueryItem q) {
            _q = q;
        }

        public void run() {
            _showImages(_q);
        }
    }

    private class DelayedShowNews extends TimerTask {

        private QueryItem _q;

        DelayedShowNews(QueryItem q) {
            _q = q;
        }

        public void run() {
            _showNews(_q);
        }
    }

    private class DelayedShowSimilar extends TimerTask {

        private QueryItem _q;

        DelayedShowSimilar(QueryItem q) {
            _q = q;
        }

        public void run() {
            _showSimilar(_q);
        }
    }

    private class DelayedShowDiscography extends TimerTask {

        private QueryItem _q;

        DelayedShowDiscography(QueryItem q) {
            _q = q;
        }

        public void run() {
            _showDiscography(_q);
        }
    }

    private class DelayedTopTracks extends TimerTask {

        QueryItem _q;

        DelayedTopTracks(QueryItem q) {
            _q = q;
        }

        public void run() {
            _showTopTracks(_q);
        }
    }

    private class DelayedSpotifyLoginOnStartup extends TimerTask {

        MonoHomeActivity _activity;

        DelayedSpotifyLoginOnStartup(MonoHomeActivity activity) {
            _activity = activity;
        }

        /**
         * TimerTask.run executes on the Timer's background thread, so UI work is posted with
         * runOnUiThread. The same applies to the other Delayed* tasks below.
         */
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    MonoApp.checkSpotifyOnStartup(_activity);
                }
            });
        }
    }

    private class DelayedCheckSubsonic extends TimerTask {

        MonoHomeActivity _activity;

        DelayedCheckSubsonic(MonoHomeActivity activity) {
            _activity = activity;
        }

        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    MonoSubsonic.checkSubsonicConnectionOnce(_activity);
                }
            });
        }
    }

    private class DelayedDims extends TimerTask {

        private MonoHomeActivity _activity;

        DelayedDims(MonoHomeActivity activity) {
            _activity = activity;
        }

        public void run() {

            runOnUiThread(new Runnable() {
                public void run() {
                    _activity._getBusyOffset();
                }
            });
        }
    }

    private class DelayedHideInfoBar extends TimerTask {

        private RelativeLayout _infobar;

        DelayedHideInfoBar(RelativeLayout infobar) {
            _infobar = infobar;
        }

        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    _infobar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Called after each tile bind and after configuration changes, so launcher visibility follows
     * the current layout.
     */
    private void _sizeLauncher(LauncherListAdapter.ViewHolder holder) {

        int[] location = new int[2];
        _logo.getLocationInWindow(location);
        int logoBottom = location[1] + _logo.getHeight();

        int[] location2 = new int[2];
        _launcherListView.getLocationInWindow(location2);
        int launchTop = location2[1];

        // Both positions are in window coordinates. A negative gap means the launcher top lies
        // above the logo bottom, and the grid and reload button are hidden.
        int diff = launchTop - logoBottom;

        // hide the launcher when it would overlap the logo
        if (diff < 0) {
            _launcherListView.setVisibility(View.INVISIBLE);
            _reload.setVisibility(View.INVISIBLE);

        } else {
            _launcherListView.setVisibility(View.VISIBLE);
            _reload.setVisibility(View.VISIBLE);
        }
    }

    private class DelayedConfigLauncher extends TimerTask {

        DelayedConfigLauncher() { }

        /**
         * Runs on a Timer thread. The launcher check is posted to the UI thread, and the logo
         * sizing is scheduled 200 ms after it.
         */
        public void run() {

            runOnUiThread(new Runnable() {
                public void run() {

                    _sizeLauncher(null);

                    Timer logosize = new Timer();
                    logosize.schedule(new DelayedLogoSizer(), 200);
                }
            });
        }
    }

    private class DelayedLogoSizer extends TimerTask {

        DelayedLogoSizer() { }

        public void run() {

            runOnUiThread(new Runnable() {
                public void run() {
                    // The logo is resized at most once per activity instance, even across later
                    // configuration changes.
                    if (!_logoSized) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        WindowManager wm = (WindowManager) MonoApp.getApp().getSystemService(Context.WINDOW_SERVICE);
                        if (wm != null) {
                            wm.getDefaultDisplay().getMetrics(metrics);

                            // 10dp converted to pixels. At a density of 2.625 (420 dpi) this is 26
                            // px, so a 6 px gap shrinks the logo's width and height by 20 px each.
                            int minGapPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

                            int logo_base_margin =  _logo.getBottom();

                            int logo_launcher_gap = _launcherListView.getTop() - logo_base_margin;

                            // shrink the logo so at least 10dp stay between it and the launcher
                            if ( logo_launcher_gap < minGapPx) {

                                int resizeby = minGapPx - logo_launcher_gap;

                                RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) _logo.getLayoutParams();
                                logoParams.width = _logo.getWidth() - resizeby;
                                logoParams.height = _logo.getHeight() - resizeby;

                                _logo.setLayoutParams(logoParams);
                            }

                            _logoSized = true;
                        }
                    }

                }
            });
        }
    }
}
