/*
 * Shows an artist's bio in a WebView, opening at the English Wikipedia page built from the artist
 * name unless an url extra is given. Link clicks are intercepted: Wikipedia and Google addresses
 * load inside the view through _fetchBio, and anything else opens in an external browser. A Google
 * button searches for the artist. The artist, MBID and current url are saved together with the
 * WebView history and restored on recreation. When no MBID was passed, an MBIDFetcher looks it up
 * in the background, and MBIDFetched stores it for the artist action menu.
 */
package com.pellalia;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.concurrent.RejectedExecutionException;

public class MonoBioActivity extends MonoSlidingMenuActivity implements MBIDFetcher.MBIDListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MonoApp.initActivity(this);
        _initializeUI();

        // On a fresh start the extras drive the first load. On recreation the WebView restores its
        // own history, and the fields are read back from the saved bundle here.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            _artist = intent.getStringExtra("artist");
            _mbid = intent.getStringExtra("mbid");
            _url = intent.getStringExtra("url");
            if (_url == null || _url.isEmpty()) {
                _url = BASEURI + _artist.replaceAll(" ", "%20");
            }
            _fetchBio(_url);
        }
        else {
            _artist = savedInstanceState.getString("artist");
            _mbid = savedInstanceState.getString("mbid");
            _url = savedInstanceState.getString("url");
            // Restores the WebView's page and back history instead of loading the page again.
            _bio.restoreState(savedInstanceState);
        }

        // Set again here because _initializeUI ran before the artist was known.
        _setTitle();
        // Runs on both a fresh start and a restore whenever the MBID is missing; until MBIDFetched
        // fires, _mbid stays null or empty.
        if (_mbid == null || _mbid.isEmpty()) {
            try {
                MBIDFetcher fetcher = new MBIDFetcher(_artist, this);
                fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            catch (RejectedExecutionException ex) {
                ex.printStackTrace();
            }
        }
        BusySpin.stop();
    }

    public String getArtist() {return _artist;}
    public String getArtistMBID() {return _mbid;}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back first steps through pages visited inside the WebView; the activity
                    // handles it only when no history is left.
                    if (_bio.canGoBack()) {
                        _bio.goBack();
                        return true;
                    }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private static final String BASEMURI = "https://en.m.wikipedia.org/wiki/";
    private static final String BASEMURI2 = "https://en.m.wikipedia.org/w/";
    private static final String BASEURI = "https://en.wikipedia.org/wiki/";
    private static final String BASEURI2 = "https://en.wikipedia.org/w/";
    private static final String GOOGLE = "https://www.google.com";
    /**
     * Checks the prefixes in turn and stops at the first match; Google is included so the artist
     * search stays inside the view.
     */
    private Boolean _isWikiUrl(String url) {
        Boolean bMatch = _matchUrl(url, BASEURI);
        if (!bMatch) {
            bMatch = _matchUrl(url, BASEURI2);
            if (!bMatch) {
                bMatch = _matchUrl(url, BASEMURI);
                if (!bMatch) {
                    bMatch = _matchUrl(url, BASEMURI2);
                    if (!bMatch) {
                        bMatch = _matchUrl(url, GOOGLE);
                    }
                }
            }
        }
        return bMatch;
    }

    private Boolean _matchUrl(String url, String match) {
        return url.length() >= match.length() && url.substring(0, match.length()).toLowerCase().equals(match);
    }

    private void _launchBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void _initializeUI() {
        MonoContext.configActionBar(this, "Bio");
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.bio);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        _bio = (WebView)findViewById(R.id.biotext);
        WebSettings settings = _bio.getSettings();
        settings.setDefaultFontSize(16);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Both overloads return true, so the WebView never follows a link on its own: Wikipedia or
        // Google links are reloaded through _fetchBio and the rest go to the browser. The String
        // form serves older platforms and the request form serves API 24 and up.
        _bio.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!_isWikiUrl(url)) {
                    _launchBrowser(url);
                }
                else {
                    BusySpin.start(MonoBioActivity.this);
                    _fetchBio(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Stops the spinner started by _fetchBio or a link click.
                BusySpin.stop();
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (!_isWikiUrl(url)) {
                    _launchBrowser(url);
                }
                else {
                    BusySpin.start(MonoBioActivity.this);
                    _fetchBio(url);
                }
                return true;
            }
        });

        ImageView ivGoogle = (ImageView)findViewById(R.id.google);
        ivGoogle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                String str = null;
                try {
                    // URL encode the string
                    str = URLEncoder.encode(_artist + " musical artist", "UTF-8");
                }
                catch (Exception ex) {
                    ex.getMessage();
                }
                _url = GOOGLE + "/search?q=";
                _url += str;
                _bio.loadUrl(_url);
            }
        });
        _title = (TextView) findViewById(R.id.title);
        _setTitle();
        _createSlidingMenu(R.layout.slidingmenubios);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("artist", _artist);
        outState.putString("mbid", _mbid);
        outState.putString("url", _url);
        // Saves the WebView history so onCreate can restore it instead of fetching again.
        _bio.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the same keys onCreate already read; on recreation this runs after onCreate.
        _artist = savedInstanceState.getString("artist");
        _mbid = savedInstanceState.getString("mbid");
        _url = savedInstanceState.getString("url");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MonoApp.reinitialize(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.biomenu, menu);
        MonoApp.setupChromecastMenu(this, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the Spotify request code is passed on; other results are dropped here.
        if (requestCode == MonoApp.spotify_requestcode) {
            super.onActivityResult(requestCode, resultCode, intent);
            MonoApp.onSpotifyResult(resultCode, intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.item_share:
                _doShare();
                break;
            case R.id.item_copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the current url, labelled with the artist name followed by "Bio".
                ClipData clip = ClipData.newPlainText(_artist + "Bio", _url);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
                MonoContext.toastThis(this, _artist + " Bio pasted to clipboard", Toast.LENGTH_SHORT);
                break;
            case R.id.item_playlistdb:
                MonoApp.showPlaylistActionMenu(MonoBioActivity.this, findViewById(R.id.item_playlistdb));
                break;
            case R.id.item_artistaction:
                MonoApp.showArtistActionMenu(MonoBioActivity.this, findViewById(R.id.item_artistaction), _artist, _mbid);
                break;
            case R.id.item_playingnow:
                MonoApp.showPlayingPlaylist(MonoBioActivity.this);
                break;
            case android.R.id.home:
                Intent intent = new Intent(this, MonoHomeActivity.class);
                intent.putExtra("artist", "");
                startActivity(intent);
                break;
            default:
                break;
        }
        return true;
    }

    void doShare() {_doShare();};
    private void _doShare() {
        String strTitle = _artist + " bio posted by " + MonoApp.getAlias() + " from Mono \n\n";
        String strUrl = strTitle + _url + "  \n\n";
        // The text reads "<artist> bio posted by <alias> from Mono", a blank line, the url, a
        // blank line, then the home link; it goes both to the clipboard and to the share sheet.
        String strMono = strUrl + "http://app-home.example \n";

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("ArtistBio", strMono);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
        MonoApp.share(this, _artist + " bio posted from Mono\n", strMono, null);
    }

    private void _setTitle() {
        String str = "<b>" + _artist + ": </b><i>Bio</i>";
        // The artist name is shown in bold and "Bio" in italics.
        _title.setText(Html.fromHtml(str));
    }

    private void _fetchBio(final String url) {
        if (_isWikiUrl(url)) {
            // The WebView must be driven from the UI thread, so the load is posted there; callers
            // are onCreate and the link handlers.
            runOnUiThread(new Runnable() {
                public void run() {
                    BusySpin.start(MonoBioActivity.this);
                    _bio.loadUrl(url);
                }
            });
        }
        else {
            // Only onCreate can reach this branch, since link clicks check the url before calling
            // here.
            _launchBrowser(url);
        }
    }

    @Override
    public void MBIDFetched(String mbid) {
        // Only stored here; the artist action menu reads it on the next click.
        _mbid = mbid;
    }

    private String _artist;
    private String _mbid;
    private WebView _bio;
    /**
     * Last url set by onCreate or the Google search; used by copy, share and the saved state.
     */
    private String _url;
    private TextView _title;
}
