/*
 * Shows artist images in a WebView page, which reads the image list and reports back through a
 * JavaScript bridge named "Android". The list is handed over through the static
 * MonoApp.cacheWebImages slot, which onCreate empties and onSaveInstanceState fills again.
 * Choosing a source or confirming the filter text starts an ImageListFetcher, and fetchComplete
 * replaces the list, resets the position to zero and reloads the page. While the cast toggle is
 * on, each selected image is sent to the client service. Menus share, copy or shuffle the images
 * or open artist actions.
 */
package com.pellalia;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

public class MonoWebImageActivity extends MonoSlidingMenuActivity implements ImageFetcherListener {

    private WebView _image;
    private TextView _position;
    private TextView _title;
    private String _artist;
    private String _mbid;
    /**
     * A null list means there are no images; every method here that indexes it checks for null
     * first, and fetchComplete stores an empty result as null.
     */
    private ArrayList<WebImageData> _list;
    /**
     * Index of the current image, set by the page through itemSelected and reset to 0 on a new
     * list or a shuffle.
     */
    private int _pos;
    private EditText _filter;
    private RadioGroup _radiogroup;
    private ToggleButton _castButton;
    private Boolean _doCast;
    private Boolean _isFullScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        MonoApp.initActivity(this);

        Intent intent = getIntent();
        _artist = intent.getStringExtra("artist");
        _mbid = intent.getStringExtra("mbid");
        // Takes the handed-over list and clears the static slot, so the next launch does not pick
        // up this one's list.
        _list = MonoApp.cacheWebImages;
        MonoApp.cacheWebImages = null;
        _pos = intent.getIntExtra("pos", 0);
        _doCast = intent.getBooleanExtra("cast", false);
        _isFullScreen = intent.getBooleanExtra("fullscreen", false);
        _initializeUI();

        _createSlidingMenu(R.layout.slidingmenuimages);
    }

    public String getArtist() {
        return _artist;
    }

    public String getArtistMBID() {
        return _mbid;
    }

    void doShare() {
        _postShare();
    }

    /**
     * Only results for the request code held in MonoApp are handled, and super is called only for
     * that code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == MonoApp.spotify_requestcode) {
            super.onActivityResult(requestCode, resultCode, intent);
            MonoApp.onSpotifyResult(resultCode, intent);
        }
    }

    /**
     * All the WebImage javascript methods attached to the image webview
     */

    @JavascriptInterface
    public String getImageURLs() {

        // Called from page script; builds a JSON array of each image's object, giving an empty
        // array when there is no list.
        JSONArray ja = new JSONArray();

        for (int i = 0; (_list != null) && (i < _list.size()); i++) {
            ja.put(_list.get(i).getJSONObject());
        }

        return ja.toString();
    }

    @JavascriptInterface
    public void itemSelected(int pos, String image) {
        // The page reports the index and URL of the image it now shows; the index drives copy,
        // share and the cast toggle.
        _pos = pos;

        if (_doCast) {
            _castImage(image);
        }
    }

    @JavascriptInterface
    public void setFullScreenStatus(boolean full) {
        // Stored only so onSaveInstanceState can carry it across recreation.
        _isFullScreen = full;
    }

    private void _loadWebImagePage() {
        // Every change to the list or position reloads the page, which then asks the bridge for
        // the current images.
        _image.loadUrl("https://mono-cloud.example/webimage.html");
    }

    private void _initializeUI() {

        MonoContext.configActionBar(this, "Images");
        setContentView(R.layout.webimages);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        _image = (WebView) findViewById(R.id.webview);
        _position = (TextView) findViewById(R.id.position);
        _title = (TextView) findViewById(R.id.title);

        _castButton = (ToggleButton) findViewById(R.id.castButton);
        _castButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the toggle on casts the current image at once, provided a list is
                // loaded.
                _doCast = isChecked;
                if (_doCast && (_list != null)) {
                    _castImage(_list.get(_pos).image);
                }
            }
        });

        _title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _loadWebImagePage();
            }
        });

        WebSettings settings = _image.getSettings();
        settings.setDefaultFontSize(16);
        settings.setDefaultTextEncodingName("utf-8");
        // The page needs script enabled to call the bridge registered below.
        settings.setJavaScriptEnabled(true);

        // to debug webviews in API 19 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        _image.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Stops the busy spinner once the page has finished loading.
                BusySpin.stop();
            }
        });

        // Exposes this activity to page script as "Android"; only its methods marked
        // @JavascriptInterface can be called from the page.
        _image.addJavascriptInterface(this, "Android");

        if (_doCast) {
            // Set after the toggle listener is attached, so restoring the checked state also
            // triggers a cast when a list exists.
            _castButton.setChecked(true);
        }

        _radiogroup = (RadioGroup) findViewById(R.id.source);
        _radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton checked = (RadioButton) group.findViewById(checkedId);
                // The listener also fires when a selection is cleared, when no checked button is
                // found, so only a checked button starts a search.
                if ((checked != null) && checked.isChecked()) {
                    _newSearch(_resolveSearchType(checked.getId()));
                }
            }
        });

        _filter = (EditText) findViewById(R.id.filter);
        _filter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done or Next on the keyboard searches the source that is currently checked;
                // every editor action is consumed by returning true.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    _newSearch(_resolveSearchType(_radiogroup.getCheckedRadioButtonId()));
                }
                return true;
            }
        });

        _setTitle();
        _loadWebImagePage();
    }

    private String _getFilterText() {
        String filter = _filter.getText().toString();
        // Blank text becomes null, so the fetcher gets no filter rather than an empty one.
        if (filter.length() < 1) filter = null;
        return filter;
    }

    private int _resolveSearchType(int r) {

        // Stays -1 when no button is checked, where getCheckedRadioButtonId gives -1, or when the
        // id matches neither source.
        int type = -1;

        if (r == R.id.google) {
            type = ImageListFetcher.GOOGLE;
        } else if (r == R.id.getty) {
            type = ImageListFetcher.GETTY;
        }
        return type;
    }

    private void _newSearch(int source) {

        String filter = _getFilterText();
        // The activity is both the fetcher's context and its listener, so fetchComplete receives
        // the result.
        ImageListFetcher fetcher = new ImageListFetcher(this, _artist, _mbid, source, filter, this);
        fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void fetchComplete(ArrayList<WebImageData> list) {
        _list = ((list != null) && !list.isEmpty()) ? list : null;
        _pos = 0;
        _loadWebImagePage();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads so the page lays itself out again for the new configuration.
        _loadWebImagePage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("artist", _artist);
        outState.putString("mbid", _mbid);
        // The list is not put in the bundle; it is parked in the static slot, which the recreated
        // instance's onCreate reads back.
        MonoApp.cacheWebImages = _list;
        outState.putInt("pos", _pos);
        outState.putBoolean("cast", _doCast);
        outState.putBoolean("fullscreen", _isFullScreen);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        _artist = savedInstanceState.getString("artist");
        _mbid = savedInstanceState.getString("mbid");
        // onCreate has usually taken the list already, so the static slot is used only when no
        // list was taken there.
        if (_list == null) _list = MonoApp.cacheWebImages;
        _pos = savedInstanceState.getInt("pos");
        _doCast = savedInstanceState.getBoolean("cast");
        _isFullScreen = savedInstanceState.getBoolean("fullscreen");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MonoApp.reinitialize(this);
    }

    /**
     * Manage Overflow Options Menu
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.imagemenu, menu);
        MonoApp.setupChromecastMenu(this, menu);

        return true;
    }

    /**
     * Copies the current image's URL to the clipboard, toasts its index, then opens the same URL
     * with a view intent.
     */
    private void _doCopy() {

        if (_list == null) {
            return;
        }

        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("ArtistImage", _list.get(_pos).image));
        MonoContext.toastThis(MonoWebImageActivity.this, _artist + " image " + String.valueOf(_pos) + " URL pasted to clipboard", Toast.LENGTH_SHORT);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(_list.get(_pos).image));
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, MonoHomeActivity.class);
                // Opens the home activity with an empty artist string.
                intent.putExtra("artist", "");
                startActivity(intent);
                break;
            case R.id.item_artistaction:
                _showOverflowMenu(this, findViewById(R.id.item_artistaction), _artist, _mbid);
                break;
            case R.id.item_playlistdb:
                MonoApp.showPlaylistActionMenu(this, findViewById(R.id.item_playlistdb));
                break;
            case R.id.item_shuffle:
                if (_list == null) break;
                // Shuffles the list in place, then starts again from the first image and reloads
                // the page.
                Collections.shuffle(_list);
                _pos = 0;
                _loadWebImagePage();
                break;
        }
        return true;
    }

    private void _showOverflowMenu(final Activity activity, View anchor, final String artist, final String mbid) {

        PopupMenu popupMenu = new PopupMenu(activity, anchor);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.imageoverflowmenu, popupMenu.getMenu());

        // Asks the shared helper to force icons to show in the popup menu.
        MonoApp.setForceShowIcon(popupMenu);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                MonoWebImageActivity.this._processOverflowMenuClick(activity, item, artist, mbid);
                return true;
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });
        popupMenu.show();
    }

    private void _processOverflowMenuClick(Activity activity, MenuItem item, String artist, String mbid) {

        switch (item.getItemId()) {
            case R.id.item_artist_share:
                _postShare();
                break;
            case R.id.item_artist_shareall:
                _postShareAll();
                break;
            case R.id.item_artist_copy:
                _doCopy();
                break;
            default:
                // Items not specific to images fall through to the shared artist action handler.
                MonoApp.processArtistActionMenuClick(activity, item, artist, mbid);
                break;
        }
    }

    private void _postShare() {

        if (_list == null) {
            return;
        }

        String message = _artist + " image posted from Mono";
        MonoApp.share(MonoWebImageActivity.this, message, _list.get(_pos).image, null);
    }

    private void _postShareAll() {

        if (_list == null) {
            return;
        }

        String message = _artist + " images posted from Mono";
        // Each URL is followed by a blank line, so two images a and b give "a\n\nb\n\n".
        String images = "";
        for (WebImageData image : _list) {
            images += image.image + "\n\n";
        }
        MonoApp.share(MonoWebImageActivity.this, message, images, null);
    }

    private void _setTitle() {

        String title = "<b>" + _artist + "</b>";
        _title.setText(Html.fromHtml(title));
    }

    private void _castImage(String url) {

        MonoClientService ms = MonoApp.monoService();
        // Casts only when a URL is given, the service exists, the toggle is on and MonoApp reports
        // a casting session.
        if ((url != null) && (ms != null) && _doCast && MonoApp.isCasting()) {
            ms.castImage(_artist, url);
        }
    }
}
