/*
 * Shows news for an artist in a WebView inside a sliding-menu activity. The artist and starting
 * URL come from the launching intent. URLs that begin with the GOOGLE prefix load in the WebView,
 * and any other URL, including links tapped in the page, opens in an external browser. The busy
 * spinner starts when a load begins and stops in onPageFinished. Artist, URL and WebView history
 * go into the saved instance state so a recreated screen keeps its page, and the menu shares or
 * copies the URL the screen was opened with.
 */
package com.pellalia;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

public class MonoGoogleNewsActivity extends MonoSlidingMenuActivity {
    /**
     * Matched case-insensitively as a URL prefix by _isGoogleUrl.
     */
    private static final String GOOGLE = "https://www.google.com";

    private String _artist;
    private String _url;
    private WebView _webview;
    private TextView _title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusySpin.stop();
        MonoApp.initActivity(MonoGoogleNewsActivity.this);

        _initializeUI();

        // A fresh start loads the intent's URL; a recreation only restores the WebView history and
        // does not fetch again.
        if (savedInstanceState == null) {
            Intent newIntent = getIntent();
            _artist = newIntent.getStringExtra("artist");
            _url = newIntent.getStringExtra("url");
            _fetchNews(_url);
        } else {
            _webview.restoreState(savedInstanceState);
        }

        // On recreation _artist is still null at this point, so onRestoreInstanceState sets the
        // title again once the saved fields are read.
        _setTitle();
    }

    public String getArtist() {
        return _artist;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history and leaves the activity only when there is
        // no page to go back to.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && _webview.canGoBack()) {
            _webview.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private Boolean _isGoogleUrl(String url) {
        return _matchUrl(url, GOOGLE);
    }

    private Boolean _matchUrl(String url, String patt) {
        if (url.length() >= patt.length()) {
            String test = url.substring(0, patt.length());
            return test.toLowerCase().equals(patt);
        }

        return false;
    }

    private void _launchBrowser(String url) {
        Intent action = new Intent(Intent.ACTION_VIEW);
        action.setData(Uri.parse(url));
        startActivity(action);
    }

    private void _initializeUI() {
        MonoContext.configActionBar(MonoGoogleNewsActivity.this, "News");
        setContentView(R.layout.googlenews);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        _webview = (WebView) findViewById(R.id.newstext);

        WebSettings settings = _webview.getSettings();
        settings.setDefaultFontSize(16);
        settings.setDefaultTextEncodingName("utf-8");

        // shouldOverrideUrlLoading always returns true, so the WebView never follows a link
        // itself: Google links are reloaded through _fetchNews, and all others go to the browser.
        _webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!_isGoogleUrl(url)) {
                    _launchBrowser(url);
                } else {
                    BusySpin.start(MonoGoogleNewsActivity.this);
                    _fetchNews(url);
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                BusySpin.stop();
            }
        });

        _title = (TextView) findViewById(R.id.title);
        _setTitle();

        // Adds the news variant of the sliding menu provided by MonoSlidingMenuActivity.
        _createSlidingMenu(R.layout.slidingmenunews);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the user's current state
        outState.putString("artist", _artist);
        outState.putString("url", _url);
        _webview.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore state members from saved instance
        _artist = savedInstanceState.getString("artist");
        _url = savedInstanceState.getString("url");
        _setTitle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MonoApp.reinitialize(MonoGoogleNewsActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.biomenu, menu);

        MonoApp.setupChromecastMenu(this, menu);

        return true;
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (request == MonoApp.spotify_requestcode) {
            super.onActivityResult(request, result, data);
            MonoApp.onSpotifyResult(result, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_share:
                _doShare();
                break;

            // Copies _url, the page the screen was opened with, not a link followed since; the
            // clip label is the artist name followed by "Bio".
            case R.id.item_copy:
                ClipboardManager myClipboard;
                myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                String theBio =_url;
                ClipData bio = ClipData.newPlainText(_artist + "Bio", theBio);
                if (myClipboard != null) {
                    myClipboard.setPrimaryClip(bio);
                }
                MonoContext.toastThis(MonoGoogleNewsActivity.this, _artist + " news link pasted to clipboard", Toast.LENGTH_SHORT);
                break;

            case R.id.item_artistaction:
                MonoApp.showArtistActionMenu(MonoGoogleNewsActivity.this, findViewById(R.id.item_artistaction), _artist, null);
                break;

            case R.id.item_playingnow:
                MonoApp.showPlayingPlaylist(MonoGoogleNewsActivity.this);
                break;

            case R.id.item_playlistdb:
                MonoApp.showPlaylistActionMenu(MonoGoogleNewsActivity.this, findViewById(R.id.item_playlistdb));
                break;

            case android.R.id.home:
                Intent newIntent = new Intent(MonoGoogleNewsActivity.this, MonoHomeActivity.class);
                newIntent.putExtra("artist", "");
                startActivity(newIntent);
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Package-private entry point for other classes in com.pellalia to trigger sharing.
     */
    void doShare() {
        _doShare();
    }

    private void _doShare() {
        // The message is the artist and alias line, then _url, then the share-site line. It is
        // copied to the clipboard before MonoApp.share receives it, with a subject built from the
        // artist name.
        String msg = _artist + " news posted by " + MonoApp.getAlias() + " from Mono \n\n";
        msg += _url + "  \n\n";
        msg += "http://share-site.example \n";

        ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData myClip = ClipData.newPlainText("ArtistNews", msg);

        if (myClipboard != null) {
            myClipboard.setPrimaryClip(myClip);
        }

        String subject = _artist + " news posted from Mono\n";
        MonoApp.share(this, subject, msg, null);
    }

    private void _setTitle() {
        // The title is built as HTML, with the artist name in bold and "News" in italics, then
        // passed through Html.fromHtml.
        String txt = "<b>" + _artist + ": </b><i>News</i>";
        _title.setText(Html.fromHtml(txt));
    }

    /**
     * Google URLs are loaded through runOnUiThread, so this is callable from any thread; other
     * URLs open in the external browser instead.
     */
    private void _fetchNews(final String url) {
        if (_isGoogleUrl(url)) {
            runOnUiThread(
                    new Runnable() {
                        public void run() {
                            BusySpin.start(MonoGoogleNewsActivity.this);
                            _webview.loadUrl(url);
                        }
                    }
            );
        } else {
            _launchBrowser(url);
        }
    }
}
