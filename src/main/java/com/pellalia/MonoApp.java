/*
 * Application singleton that holds the app's shared static state and routes most user navigation.
 * _init stores the instance in _app, which nearly every static helper reads, then starts a
 * background thread that binds MonoClientService; the binder callback fills _service later. Menu
 * handlers turn item titles into action strings such as "Spotify: Top Tracks" and hand them to
 * processSlidingHomeFinalClick, which passes checkConnection and then starts an activity or an
 * AsyncTask fetcher. subscribedToMono is set by a chain that loads server keys with getKeys, then
 * tries free-for-life, a 21-day trial and finally the billing inventory.
 */
package com.pellalia;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.multidex.MultiDex;

import com.billing.IabHelper;
import com.billing.IabResult;
import com.billing.Inventory;
import com.billing.Purchase;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.ServerFailure;
import com.pellalia.client.MyRequestFactory;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kaaes.spotify.webapi.android.SpotifyApi;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Registered as the application object; it is its own audio focus listener, which
 * requestAudioFocus relies on when it passes this to the AudioManager.
 */
public class MonoApp extends Application implements AudioManager.OnAudioFocusChangeListener, SubsonicConnectionListener {
    private static final String TAG = "MonoApp";

    /**
     * Music sources a fetcher can be told to use; processSlidingHomeFinalClick passes LASTFM to
     * TopArtistsFetcher for the Last.fm top artists list.
     */
    enum SOURCE {LASTFM, SPOTIFY, SOUNDCLOUD, YOUTUBE, SUBSONIC, HYPEM, FANBURST, BILLBOARD}
    static final int MONO_PERMISSION_GETACCOUNTS = 12345;
    static final int MONO_PERMISSION_LOCATION = 12346;
    static final int MONO_PERMISSION_STORAGE = 12347;
    public static final int USER_ACCOUNT_CHOICE = 998;
    public static final int USER_PERMISSION_CHOICE = 999;

    /**
     * Set at the very start of _init and read by almost every static method here, so any static
     * call made before onCreate sees null.
     */
    private static MonoApp  _app;

    public static MonoAccount account;

    /**
     * Filled only by MonoServiceConnection once binding completes and cleared again on disconnect,
     * so every user must expect null.
     */
    private static MonoClientService _service;

    /**
     * Set by requestAudioFocus from the grant result and updated by onAudioFocusChange on full
     * gain or full loss.
     */
    private Boolean hasAudioFocus;

    /**
     * Lazily loaded copy of the searchbylist string array; see getSpinItems.
     */
    private static String [] _spinItems;

    /**
     * Comma-joined place text built once by fetchLocation; while it is non-null fetchLocation
     * returns at once.
     */
    static String location;
    static String logo="http://cloud.example/img/logoandroid4.png";

    public YouTubeUtils ytUtils=new YouTubeUtils();

    private final BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private final BroadcastReceiver myConnectivityReceiver = new BroadcastReceiver() {
        // Runs on every connectivity broadcast; only a change that leaves a connected active
        // network triggers the Subsonic retest, and losing the network does nothing here.
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) MonoApp.this.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null && ni.isConnected()) {
                    // data is back, so test the Subsonic server again
                    MonoSubsonic.testSubsonicConnection(null, null);
                }
            }
        }
    };

    public static MonoApp getApp(){return _app;}
    /**
     * Loads the array on the first call and returns the cached copy afterwards; needs _app, so it
     * must not run before onCreate, and later resource changes are not picked up.
     */
    public static String[] getSpinItems(){
        if(_spinItems==null){_spinItems=_app.getResources().getStringArray(R.array.searchbylist);}
        return _spinItems;
    }

    private Tracker _tracker;
    /**
     * Request code handed to the Spotify login activity by getSpotifyToken and SpotifyLogout;
     * onSpotifyResult receives it back with the response.
     */
    public static final int spotify_requestcode=12345;
    /**
     * mainPlaylist is the Playlist Clipboard created in _init; lastPlaylist and lastLoadedPlaylist
     * are reset to null there.
     */
    public static MonoPlaylist mainPlaylist,lastLoadedPlaylist;
    public static MonoPlaylist lastPlaylist;
    public static ArrayList<Event> cacheEvents;
    public static ArrayList<NewsItem> cacheNews;
    public static ArrayList<Artist> cacheTopArtists;
    public static ArrayList<Artist> cacheSimilarArtists;
    public static ArrayList<MonoPlaylist> cacheListPlaylists;
    public static ArrayList<MonoPlaylist> cacheReleases;
    public static ArrayList<WebImageData> cacheWebImages;
    public static ArrayList<SpotifyCategory> cacheSpotifyCategories;
    /**
     * Handoff slot: startMonoPlaylistActivity stores the playlist here and marks the intent with
     * ptype "cache", so the playlist travels by static field instead of as an intent extra.
     */
    public static MonoPlaylist cachePlaylist;
    /**
     * Shared Spotify Web API client; onSpotifyResult sets its access token and SpotifyLogout
     * clears it.
     */
    public static SpotifyApi spotifyApi=new SpotifyApi();
    /**
     * Genre seed list kept for callers through setSpotifyGenresSeeds and getSpotifyGenresSeeds;
     * null until something sets it.
     */
    private static List<String> _spotifyGenresSeeds=null;

    /**
     * Delegates the per-activity cast setup to MonoClientService's static helper.
     */
    public  static void initActivity(Activity act){

        MonoClientService.setupActivityCast(act);
    }

    /**
     * Sends a Mono/play event carrying the label only when a tracker is available;
     * getDefaultTracker is called once to test and again to send.
     */
    public static void trackMonoPlayEvent(String label){
        if(_app.getDefaultTracker()!=null){
            _app.getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("Mono").setAction("play").setLabel(label).build());
        }
    }

    /**
     * MultiDex.install has to run here, right after the base context is attached and before
     * onCreate, so classes in secondary dex files can be loaded by the rest of startup.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Looks up one chart map by its display key; any key not registered in _createMapOfMaps
     * returns null.
     */
    public static Map<String,String> getCategoryMap(String mapKey){
        return mapOfMaps.get(mapKey);
    }

    /**
     * Several maps are registered under two spellings because callers pass different forms:
     * processSlidingHomeFinalClick sends "Last.fm: Mood" while other keys use "Last.fm: Moods".
     * The LinkedHashMap keeps insertion order for iteration and the returned map is read-only.
     */
    private static Map<String, Map> _createMapOfMaps(){
        Map<String,Map> mapOfMaps=new LinkedHashMap<String, Map>();
        mapOfMaps.put("Last.fm: Genres",genreCharts);
        mapOfMaps.put("Soundcloud: Genres",scGenreCharts);
        mapOfMaps.put("Last.fm: Moods",moodCharts);
        mapOfMaps.put("Last.fm: Years",yearCharts);
        mapOfMaps.put("Last.fm: Decades",decadeCharts);
        mapOfMaps.put("Last.fm: Nationality",countryCharts);
        mapOfMaps.put("Billboard: Albums",albumCharts);

        // Second set of aliases pointing at the same map objects, so both spellings return
        // identical data.
        mapOfMaps.put("SoundCloud: Genres",scGenreCharts);
        mapOfMaps.put("Billboard: Album Charts",albumCharts);
        mapOfMaps.put("Last.fm: Year",yearCharts);
        mapOfMaps.put("Last.fm: Decade",decadeCharts);
        mapOfMaps.put("Last.fm: Mood",moodCharts);


        return Collections.unmodifiableMap(mapOfMaps);
    }

    // For use with popupmenu to show icons
    public static void setForceShowIcon(PopupMenu popupMenu) {
        // Reaches the PopupMenu's private mPopup helper by reflection and calls its
        // setForceShowIcon(true), so icons set with setIcon are drawn. If the field or method is
        // missing, the Throwable is caught and printed and the menu just shows without icons.
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    // Resolves the helper's runtime class so getMethod can find the public
                    // setForceShowIcon declared on it.
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the playlist screen from the application context; FLAG_ACTIVITY_NEW_TASK is required
     * because a non-activity context cannot start an activity without it. Nothing happens when
     * _app is null.
     */
    public static void startMonoPlaylistActivity(MonoPlaylist playlist) {
        Context ctx = MonoApp.getApp(); // Get the right context object

        if (ctx != null) {
            Intent intent = new Intent(ctx, MonoPlaylistActivity.class);
            intent.putExtra("ptype", "cache");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The static handoff must be set before startActivity so the playlist is already there
            // when the new screen reads it.
            MonoApp.cachePlaylist=playlist;
            ctx.startActivity(intent);
        }
    }

    /**
     * Same handoff using a caller-built intent; only ptype is added, so any flags the start needs
     * must already be on the caller's intent.
     */
    public static void startMonoPlaylistActivity(MonoPlaylist playlist,Intent intent) {
        Context ctx = MonoApp.getApp(); // Get the right context object

        if (ctx != null) {
            intent.putExtra("ptype", "cache");
            MonoApp.cachePlaylist=playlist;
            ctx.startActivity(intent);
        }
    }

    /**
     * Chart lookup tables built once when the class loads; keys are menu titles, and values such
     * as those of topBillboardTrackCharts are passed to fetchers as chart ids.
     * billboardTopArtistCharts instead holds pairs of year and chart.
     */
    static final Map<String, String> coolYouTubePlaylists = MonoCollections.createCoolYouTubePlaylists();
    static final Map<String, String> topCharts = MonoCollections.createTopMap();
    static final Map<String, String> topTracksCharts = MonoCollections.createTopTracksMap();
    static final Map<String, String> topBillboardTrackCharts = MonoCollections.createBillboardTopTracksMap();
    static final Map<String, String> billboardYearEndSongCharts = MonoCollections.createBillboardYearEndSongsMap();
    static final Map<String, String> billboardGreatestAllTimeSongCharts = MonoCollections.createAllTimeBillboardTopTracksMap();
    static final Map<String, String[]> billboardTopArtistCharts = MonoCollections.createBillboardTopArtistsMap();
    static final Map<String, String> topArtistsCharts = MonoCollections.createTopArtistsMap();
    static final Map<String, String> spotifyTopListsCharts = MonoCollections.createSpotifyTopListMap();
    static final Map<String, String> searchCharts = MonoCollections.createSearchMap();
    static final Map<String, String> genreCharts = MonoCollections.createGenreMap();
    static final Map<String, String> scGenreCharts = MonoCollections.createSCGenreMap();
    static final Map<String, String>   echonestGenreCharts = MonoCollections.createEchoNestGenreMap();
    static final Map<String, String>        moodCharts = MonoCollections.createMoodMap();
    static final Map<String, String>        countryCharts = MonoCollections.createCountryMap();
    static final Map<String, String>        yearCharts = MonoCollections.createYearMap();
    static final Map<String, String>       decadeCharts = MonoCollections.createDecadeMap();
    static final Map<String, String>       albumCharts = MonoCollections.createAlbumMap();
    /**
     * Must stay declared after the maps it references: static fields initialize in textual order,
     * and moving this line above them would register null values.
     */
    static final Map<String,Map> mapOfMaps=_createMapOfMaps();
    /**
     * _queryingInventory and _purchaseFlowActive keep billing calls from overlapping;
     * _tryQueryInventory checks both and killBilling clears both.
     */
    private static Boolean _queryingInventory=false;

    private static Boolean _purchaseFlowActive=false;
    /**
     * Created lazily in checkSubscription from monoKeys.billing and disposed by killBilling.
     */
    static IabHelper billingHelper;
    /**
     * Read by checkConnection: every connection-requiring action is refused until this becomes
     * true through free-for-life, the trial or a billing result.
     */
    static boolean subscribedToMono=false;
    /**
     * Activity whose UI thread and toasts the billing callbacks use; checkSubscription sets it
     * before anything else.
     */
    private static Activity _actCallingSubscription=null;
    /**
     * Server keys loaded by getKeys; null means not yet loaded, and the trial check, billing setup
     * and Spotify login all read them.
     */
    static Keys monoKeys=null;
    public static Boolean YOUTUBEPOPUPSHOWING=false;
    public static Boolean SOUNDCLOUDPOPUPSHOWING=false;

    public static Boolean includeStreamers() {return false;}
    /**
     * Returns false while the service is not bound yet.
     */
    public static Boolean isCasting(){
        if(_service!=null) return _service.isCasting();
        return false;
    }

    /**
     * Once-only flag set the first time a free-for-life account is seen in checkSubscription.
     */
    private static Boolean _freeForLifeShown=false;

    private class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        public void uncaughtException(Thread t, Throwable e) {
            System.exit(2); //kill off the crashed app

            _defaultUEH.uncaughtException(t, e);
        }
    }

    /**
     * Platform handler captured in _init before the replacement handler is installed.
     */
    private Thread.UncaughtExceptionHandler _defaultUEH;

    private static final Map<String, String> _artistMap=_createArtistMap();
    /**
     * Maps a name to its alternate spelling by a case-insensitive linear scan of the keys,
     * returning the input unchanged when no key matches; for example "the cure" gives "Cure".
     */
    public static String artistMap(final String artist){
        String myArtist=artist;
        for(Map.Entry<String, String> entry : _artistMap.entrySet()){
            String key=entry.getKey();
            if(key.equalsIgnoreCase(artist)) {
                myArtist = entry.getValue();
                break;
            }
        }
        return myArtist;
    }
    /**
     * Inverse lookup over the values: "cure" gives "The Cure". A null artist matches no value and
     * comes back null.
     */
    private static String artistReverseMap(final String artist){
        String myArtist=artist;
        for(Map.Entry<String, String> entry : _artistMap.entrySet()){
            String value=entry.getValue();
            if(value.equalsIgnoreCase(artist)){
                myArtist=entry.getKey();
                break;
            }
        }
        return myArtist;
    }

    /**
     * Cuts everything from " Featuring" onward, then applies the reverse mapping: "Cure Featuring
     * X" becomes "Cure" and then "The Cure". The split is case-sensitive, so " featuring" in lower
     * case is kept.
     */
    public static String artistTidyName(String artistName){
        if(artistName!=null) artistName=artistName.split(" Featuring")[0];
        artistName=artistReverseMap(artistName);
        return artistName;
    }

    /**
     * All setup lives in _init, which runs once per process from here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        _init();
    }

    /**
     * Lets an activity restore the service binding and the keys after the process lost them;
     * getKeys is only called when monoKeys is still null.
     */
    public static void reinitialize(Activity activity){
        MonoServiceBind();
        if (monoKeys==null) MonoApp.getKeys(activity,false);
    }

    /**
     * Order matters: _app is assigned first because the receivers, Picasso setup and static
     * helpers called afterwards all read it.
     */
    private void _init() {
        _app=this;
        hasAudioFocus=false;
        // Clears the Subsonic test state so the new process tests the server again.
        MonoSubsonic.resetSubTested();
        monoKeys=null;
        // The clipboard starts empty under this fixed name; appendToMainPlaylist sets the same
        // list type again after merging.
        mainPlaylist=new MonoPlaylist("Playlist Clipboard",null,null);
        lastPlaylist=null;
        lastLoadedPlaylist=null;
        ComponentName receiver = new ComponentName(_app.getPackageName(), RemoteControlReceiver.class.getName());
        registerMediaButtonEventReceiver();
        billingHelper = null;
        _defaultUEH=Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        MediaNotificationManager.fetchDefaultBitmap();
        registerReceiver(myReceiver, new IntentFilter(Util.UPDATE_UI_INTENT));
        // Connectivity changes drive the Subsonic retest in myConnectivityReceiver.
        registerReceiver(myConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Picasso is built before any display call can run, because getPicasso returns the static
        // instance without creating it.
        initPicasso();
        // Every Play Services status other than SUCCESS is reported with a toast, and startup
        // continues in every case.
        int checkGooglePlayService= GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        switch(checkGooglePlayService){
            case ConnectionResult.SUCCESS: break;
            case ConnectionResult.SERVICE_MISSING:MonoContext.toastThis("Google Play Services: MISSING");break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:MonoContext.toastThis("Google Play Services: UPDATE REQUIRED");break;
            case ConnectionResult.SERVICE_DISABLED:MonoContext.toastThis("Google Play Services: DISABLED");break;
            case ConnectionResult.SERVICE_INVALID:MonoContext.toastThis("Google Play Services: INVALID");break;
            case ConnectionResult.SERVICE_UPDATING:MonoContext.toastThis("Google Play Services: UPDATING");break;
            default:MonoContext.toastThis("Google Play Services: UNDEFINED ISSUE"); break;
        }
        // Forces AsyncTask to be loaded here on the main thread, before the background thread
        // below or the fetchers touch it.
        try{
            Class.forName("android.os.AsyncTask");
        }catch(ClassNotFoundException e){
            e.printStackTrace();
        }
        // Slow startup work runs off the main thread. The steps share one try block, so an
        // exception in any step skips the rest; a failed service bind, for example, also skips
        // location and Subsonic loading.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    MonoServiceBind();
                    MediaStoreUtils.clearImageCacheFile();
                    fetchLocation();
                    SubsonicUtils.checkSubsonicDirectories(null);
                    MonoSubsonic.loadDownloadedTrackMap();
                } catch (Exception e) {
                    String errorMsg=e.getMessage();
                }
            }
        };
        thread.start();

    }

    /**
     * Keys are one spelling of each artist name and values the alternate spelling; artistMap goes
     * key to value and artistReverseMap value to key.
     */
    private static Map<String,String> _createArtistMap(){
        Map<String,String> mapOfArtists=new HashMap<String, String>();
        mapOfArtists.put("The Pretenders","Pretenders");
        mapOfArtists.put("The Pussycat Dolls","Pussycat Dolls");
        mapOfArtists.put("MAYDAY!","\ufffdMayday!");
        mapOfArtists.put("Jay Z","Jay-Z");
        mapOfArtists.put("The Cure","Cure");
        mapOfArtists.put("The Vamps","Vamps");
        return Collections.unmodifiableMap(mapOfArtists);
    }

    /**
     * Parses monoKeys.userCreationDate with a Date.toString-style pattern in a US locale and adds
     * trialDays calendar days. Returns null when keys are missing, the date is empty or parsing
     * fails, which checkSubscription reports as no creation date. Example: a creation time of 1
     * March 10:00 with 21 days gives 22 March 10:00.
     */
    private static Date getTrialExpireDate(final int trialDays){
        Date expireDate=null;
        if(MonoApp.monoKeys!=null) {
            try {
                if(monoKeys.userCreationDate!=null&&!monoKeys.userCreationDate.isEmpty()) {
                    String firstDateStr = monoKeys.userCreationDate;
                    SimpleDateFormat sd = new SimpleDateFormat("EEE MMM dd hh:mm:ss zzz yyyy", Locale.US);
                    Date firstDate = sd.parse(firstDateStr);
                    Calendar calendar = Calendar.getInstance(Locale.US);
                    calendar.setTime(firstDate);
                    calendar.add(Calendar.DATE, trialDays);
                    expireDate = calendar.getTime();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return expireDate;
    }

    /**
     * Fetches the server keys on a new thread through the request factory, keyed by accountName().
     * Returns at once when keys are already loaded; otherwise it returns before the reply arrives,
     * so callers cannot read monoKeys right after calling. With checkSubscription true, a good
     * reply continues straight into checkSubscription.
     */
    public static void getKeys(final Activity a,final Boolean checkSubscription){
        if (monoKeys!=null) return;

        Thread thread = new Thread() {
            @Override
            public void run() {
                MyRequestFactory factory = Util.getRequestFactory(a, MyRequestFactory.class);
                // Without a factory no request is sent and neither callback runs, so nothing stops
                // a spinner the caller started.
                if(factory!=null) {
                    factory.MonoRequest().getKeys(MonoApp.accountName()).fire(new Receiver<String>() {
                        @Override
                        public void onSuccess(String response) {
                            // A null body is reported and leaves monoKeys null, so the next call
                            // to getKeys tries again.
                            if(response==null){
                                a.runOnUiThread(new Runnable() {public void run() {BusySpin.stop(); MonoContext.toastThis(a,"Keys from server are null",0);}});
                            }else if("blocked.user@mail.example".equals(accountName())){
                                a.runOnUiThread(new Runnable() {public void run() {BusySpin.stop(); MonoContext.toastThis("Your account has been suspended\nfor being a complete asshole");}});
                            }else {
                                // Keys are stored before checkSubscription runs, because the
                                // free-for-life and trial checks read monoKeys.
                                monoKeys = new Keys(accountName(), response);
                                if (checkSubscription) checkSubscription(a);
                            }
                        }
                        @Override
                        public void onFailure(ServerFailure failure) {
                            a.runOnUiThread(new Runnable() {
                                public void run() {
                                    BusySpin.stop();
                                }
                            });
                        }
                    });
                }
            }
        };
        thread.start();
    }

    private static IabHelper.QueryInventoryFinishedListener inventoryListener =
        new IabHelper.QueryInventoryFinishedListener() {
            // Callback for queryInventoryAsync. It clears _queryingInventory first so later checks
            // can query again, then sets subscribedToMono from whether the inventory holds the
            // subscription SKU. With no purchase it starts the purchase flow on the calling
            // activity's UI thread with request code 10001, passing the account name as the extra
            // data string.
            @Override
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {
                _queryingInventory=false;
                if (result.isFailure()) {
                    _toast(_actCallingSubscription,"Failed to query\nin-app billing\ninventory: " +result);
                    return;
                }
                Purchase subsPurchase=inventory.getPurchase(SKU_MONO_SUBSCRIPTION);
                if(subsPurchase!=null){
                    // The inventory was asked for this SKU, so any other SKU on the returned
                    // purchase is reported and leaves the user unsubscribed.
                    if(subsPurchase.getSku().equals(SKU_MONO_SUBSCRIPTION)) {
                        _toast(_actCallingSubscription,"Mono Subscription\nACTIVE");
                        subscribedToMono = true;
                    }else {
                        _toast(_actCallingSubscription,"Mono Subscription Error\n" + "Mismatched SKU");
                        subscribedToMono = false;
                    }
                }else {
                    _actCallingSubscription.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String accountName = accountName();
                            // _purchaseFlowActive is raised around the launch call and lowered
                            // straight after it; _purchaseFinishedListener lowers it again when
                            // the flow reports back.
                            _purchaseFlowActive = true;
                            billingHelper.launchPurchaseFlow(_actCallingSubscription, SKU_MONO_SUBSCRIPTION, "subs",
                                    10001, _purchaseFinishedListener, accountName);
                            _purchaseFlowActive = false;
                        }
                    });
                }
            }
    };

    /**
     * Posts a short toast on the activity's UI thread, so it can be called from billing or network
     * threads; a null activity drops the message.
     */
    private static void _toast(final Activity a, final String m){
        if(a!=null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MonoContext.toastThis(a, m,Toast.LENGTH_SHORT);
                }
            });
        }
    }

    private static IabHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        // Result of the purchase flow. A failure with response code 7 is treated as an already
        // active subscription; any other failure leaves subscribedToMono as it was and shows the
        // message. On success the SKU must match before access is granted.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            _purchaseFlowActive=false;
            if(result.isFailure()) {

                if(result.getResponse()==7){
                    subscribedToMono=true;
                    _toast(_actCallingSubscription,"Subscription active");
                }else {

                    _toast(_actCallingSubscription,"Mono Subscription Error\n" + result.getMessage());
                }
                return;
            }
            if (purchase.getSku().equals(SKU_MONO_SUBSCRIPTION)) {
                // give user access to premium content and update the UI
                _toast(_actCallingSubscription,"Mono subscription purchased.");
                subscribedToMono = true;
            } else  {
                _toast(_actCallingSubscription,"Mono subscription error\n" + "Mismatched SKU.");
                subscribedToMono = false;
            }
        }
    };

    /**
     * Disposes the billing helper and resets both guards, so the next checkSubscription builds a
     * fresh helper and may query again; with no helper it only resets the flags.
     */
    public static void killBilling(){
        if(billingHelper!=null) {
            billingHelper.dispose();
            billingHelper=null;
        }
        _purchaseFlowActive=false;
        _queryingInventory=false;
    }


    /**
     * Decides subscribedToMono in this order: free-for-life keys, then a 21-day trial from the
     * account creation date, then the billing inventory. With no keys loaded getTrialExpireDate
     * returns null, so the missing-date toast is shown and billing is never reached. Billing runs
     * only while unsubscribed, with no purchase flow active and the network up.
     */
    private static void checkSubscription(final Activity a){
        _actCallingSubscription=a;
        if(monoKeys!=null&&monoKeys.isFreeForLife()){
            subscribedToMono=true;
            if(!_freeForLifeShown){
                _freeForLifeShown=true;
            }
            return;
        }
        Integer trialDays=21;
        Date expireDate=getTrialExpireDate(trialDays);
        if(expireDate!=null) {
            Date today = new Date(System.currentTimeMillis());
            if (today.before(expireDate)) {
                subscribedToMono=true;
                // Whole days remaining plus one, counting today: 2.5 days left gives 2 + 1 = 3,
                // and ten minutes left gives 0 + 1 = 1.
                long daysLeft=((expireDate.getTime()-today.getTime())/(1000*60*60*24))+1;
                _toast(a,trialDays.toString()+"-day trial period active\n"+daysLeft+" days left");
            }
            // Also reached once the trial has expired; an active trial has already set
            // subscribedToMono and so skips billing.
            if (!subscribedToMono&&!_purchaseFlowActive) {
                if (!isNetworkAvailable()) {
                    return;
                }
                if(MonoApp.monoKeys==null) {
                    getKeys(a,true);
                    return;
                }
                if (billingHelper == null) {
                    if (MonoApp.monoKeys != null) {
                        // The helper is built with the billing key from monoKeys; setup finishes
                        // asynchronously, and the inventory query only follows a successful setup.
                        billingHelper = new IabHelper(a, MonoApp.monoKeys.billing);
                        billingHelper.enableDebugLogging(false);
                        billingHelper.startSetup(new
                                                         IabHelper.OnIabSetupFinishedListener() {
                                                             public void onIabSetupFinished(IabResult result) {
                                                                 if (!result.isSuccess()) {
                                                                     _toast(a,"Mono Error\n" + result.getMessage());
                                                                 } else {
                                                                     _tryQueryInventory(a);
                                                                 }
                                                             }
                                                         });
                    } else {
                        _toast(a,"Mono Error\n" + "Keys are null when\nchecking subscription");
                    }
                } else {
                    _tryQueryInventory(a);
                }
            }
        }else{
            _toast(a,"Mono Error\nNo user creation date");
        }
    }

    /**
     * Refuses to query when there is no helper, when a query is already running or when a purchase
     * flow is active, reporting each case with a toast. The flag is set on the UI thread just
     * before the async query and reset if the helper throws IllegalStateException, so a failed
     * start does not block later queries.
     */
    private static void _tryQueryInventory(final Activity a) {
        if(billingHelper==null){
            _toast(a,"Mono Error\nHelper is null when\nquerying inventory");
            return;
        }
        if(_queryingInventory){
            _toast(a,"Mono Error\nQuerying inventory\nmore than once");
            return;
        }
        if(_purchaseFlowActive){
            _toast(a,"Mono Error\nQuerying inventory when\npurchase flow active");
            return;
        }
        // Uses _actCallingSubscription's UI thread, which checkSubscription set before reaching
        // here; the toasts still go to a.
        _actCallingSubscription.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    _queryingInventory = true;
                    billingHelper.queryInventoryAsync(inventoryListener);
                } catch (IllegalStateException e) {
                    _toast(a,"Mono Error\nQuerying Inventory\n" + e.getMessage());
                    _queryingInventory = false;
                }
            }
        });
    }

    /**
     * Retry entry used by the subscription dialog: with keys missing it loads them with the
     * subscription check enabled, otherwise it checks at once.
     */
    public static void recheckSubscription(final Activity a){
        if(monoKeys==null){
            getKeys(a,true);
            return;
        }
        checkSubscription(a);
    }

    /**
     * Adds a clone so clearing its playing flag does not change the caller's track; mainPlaylist
     * must exist, which _init ensures.
     */
    public static void addTrackToMainPlaylist(Track track) {
        Track tr=track.clone();
        tr.setIsPlaying(false);
        mainPlaylist.getTracks().add(tr);
    }
    public static void appendToMainPlaylist(MonoPlaylist playlist) {
        // copy the playlist through a parcel so the clipboard holds its own tracks
        Parcel p = Parcel.obtain();
        // Writing and then rewinding to position 0 is needed before createFromParcel can read the
        // same data back.
        playlist.writeToParcel(p,0);
        p.setDataPosition(0);
        playlist=(MonoPlaylist)MonoPlaylist.CREATOR.createFromParcel(p);
        mainPlaylist.getTracks().addAll(playlist.getTracks());
        mainPlaylist.setListType("Playlist Clipboard");
        // The whole clipboard and every track in it, old and new, are marked not playing.
        mainPlaylist.setIsPlaying(false);
        for(Track t:mainPlaylist.getTracks()){
            t.setIsPlaying(false);
        }
        // The parcel goes back to the pool only after the copy has been read out of it.
        p.recycle();
    }

    /**
     * Reads the stored account name; when none is stored it returns the four-letter text "null",
     * not a null reference, and that text is what getKeys sends to the server.
     */
    public static String accountName(){return Util.getSharedPreferences(_app).getString("accountName", "null");}
    final static String PROD_URL = "https://cloud.example";
    private static final String SKU_MONO_SUBSCRIPTION="mono_subscription";

    /**
     * Single Picasso instance, also installed as the library singleton so the Picasso.get() calls
     * in the error callbacks reach the same one.
     */
    static Picasso _picasso=null;

    public static Picasso getPicasso(){return _picasso;}

    /**
     * Picasso allows its singleton to be set only once per process, so the null check keeps
     * repeated calls from setting it again.
     */
    static void initPicasso(){
        if (_picasso == null) {
            _picasso = new Picasso.Builder(_app).build();
            Picasso.setSingletonInstance(_picasso);
        }
    }

    /**
     * Loads the image scaled to the given width; a height of 0 lets Picasso keep the aspect ratio.
     * Null or empty URLs fall back to the logo image, and the logo drawable shows while loading
     * and on error.
     */
    public static void displayImageFixedWidth(String iurl, final ImageView view, int width){
        if(iurl==null||iurl.isEmpty()) iurl="https://cloud.example/img/mlogo512.png";
        try {
            final String furl=iurl;
            getPicasso().load(iurl).placeholder(R.drawable.mlogo).resize(width,0).error(R.drawable.mlogo).into(view,
                    new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception ex) {
                            // Removes this URL from Picasso's memory cache so the next request for
                            // it is fetched again.
                            Picasso.get().invalidate(furl);
                        }
                    });
        }catch(Exception e){
            e.getMessage();
        }
    }

    /**
     * Returns true once the request is queued, not when the image has loaded; it returns false
     * only if building the request threw, for example while getPicasso() is still null.
     */
    public static boolean displayImage(String iurl, final ImageView view){
        if(iurl==null||iurl.isEmpty()) iurl="https://cloud.example/img/mlogo512.png";
        try {
            final String furl=iurl;
            getPicasso().load(iurl).placeholder(R.drawable.mlogo).error(R.drawable.mlogo).into(view,
                    new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception ex) {
                    Picasso.get().invalidate(furl);
                }
            });
            return true;
        }catch(Exception e){
        }
        return false;
    }

    /**
     * Same flow as displayImage with RoundedCornersTransform applied to the loaded bitmap; errors
     * while building the request are swallowed.
     */
    public static void displayImageRounded(String iurl, final ImageView view){
        if(iurl==null||iurl.isEmpty()) iurl="https://cloud.example/img/mlogo512.png";
        try {
            final String imgurl=iurl;
            getPicasso().load(iurl).transform(new RoundedCornersTransform()).placeholder(R.drawable.mlogo).error(R.drawable.mlogo).into(view,
                    new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception ex) {
                            Picasso.get().invalidate(imgurl);
                        }
                    });
        }catch(Exception e){
            e.getMessage();
        }
    }

    /**
     * Returns null until the service is bound.
     */
    public static TrackPlayer getTrackPlayer(){
        if(_service!=null) return _service.getTrackPlayer();
        return null;
    }

    /**
     * Stored alias, or null when none is saved; unlike accountName there is no text default.
     */
    public static String getAlias(){
        SharedPreferences preferences= Util.getSharedPreferences(_app);
        String alias=preferences.getString("accountAlias", null);
        return alias;
    }

    /**
     * Popup with the four playlist actions, dispatched by resource id; each show method called
     * here checks its own empty case and toasts instead of opening.
     */
    public static void showPlaylistActionMenu(final Activity a, final View v) {
        PopupMenu popupMenu = new PopupMenu(a,v);
        popupMenu.getMenuInflater().inflate(R.menu.playlistactionmenumain,popupMenu.getMenu());
        setForceShowIcon(popupMenu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.plaction_showlists:
                        a.startActivity(new Intent(a, MonoPlaylistTabActivity.class));
                        break;
                    case R.id.plaction_playing:
                        MonoApp.showPlayingPlaylist(a);
                        break;
                    case R.id.plaction_tolast:
                        MonoApp.showLastPlaylist(a);
                        break;
                    case R.id.plaction_tomain:
                        MonoApp.showPlaylistClipboard(a);
                        break;
                }
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            public void onDismiss(PopupMenu menu) {
            }
        });
        popupMenu.show();
    }

    /**
     * Opens the playing playlist only when the service is bound and its playlist has at least one
     * track; monoService() may start a rebind and return null, which lands in the empty branch.
     * That branch also stops the spinner, since the overflow menu starts one before calling here.
     */
    public static void showPlayingPlaylist(Activity a){
        if(a==null) return;
        MonoPlaylist pl=null;
        MonoClientService monoService=MonoApp.monoService();
        if (monoService != null) {
            pl=monoService.getPlaylist();
        }
        if(pl!=null&&pl.getTracks().size()>=1) {
            try {
                Intent intent = new Intent(a, MonoPlaylistActivity.class);
                // The ptype extra selects which list the playlist screen shows; the values used in
                // this class are cache, playing, last and clipboard.
                intent.putExtra("ptype", "playing");
                a.startActivity(intent);
            } catch (Exception e) {
                MonoContext.toastThis(a, e.getMessage(), Toast.LENGTH_SHORT);
            }
        } else {
            MonoContext.toastThis(a,"No Playing Playlist",Toast.LENGTH_SHORT);
            BusySpin.stop();
        }
    }

    /**
     * Requires lastPlaylist to be set; a non-null playlist with no tracks still opens the screen.
     */
    public static void showLastPlaylist(Activity a) {
        if (lastPlaylist!=null) {
            try {
                Intent intent = new Intent(a, MonoPlaylistActivity.class);
                intent.putExtra("ptype", "last");
                a.startActivity(intent);
            } catch (Exception e) {
                MonoContext.toastThis(a, e.getMessage(), Toast.LENGTH_SHORT);
            }
        } else {
            MonoContext.toastThis(a, "Last Playlist\nis Empty", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Opens only when the clipboard holds at least one track.
     */
    public static void showPlaylistClipboard(Activity a){
        if(mainPlaylist!=null&&mainPlaylist.getTracks().size()>0){
            try {
                Intent intent = new Intent(a, MonoPlaylistActivity.class);
                intent.putExtra("ptype", "clipboard");
                a.startActivity(intent);
            } catch (Exception e) {
                MonoContext.toastThis(a, e.getMessage(), Toast.LENGTH_SHORT);
            }
        } else {
            MonoContext.toastThis(a, "Playlist Clipboard\nis Empty", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Picks the menu by homeButton: true inflates overflowmenu, false homemenuoverflow; both route
     * clicks through processHomeOverflowMenuClick.
     */
    public static void showHomeOverflowMenu(final Activity activity, View view, Boolean homeButton) {
        PopupMenu popup = new PopupMenu(activity, view);
        int menuId;
        if(homeButton){
            menuId=R.menu.overflowmenu;
        }
        else {
            menuId=R.menu.homemenuoverflow;
        }
        popup.getMenuInflater().inflate(menuId, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick (MenuItem item){
                processHomeOverflowMenuClick(activity, item);
                return true;
            }
        });
        setForceShowIcon(popup);
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            public void onDismiss(PopupMenu menu) {

            }
        });
        popup.show(); //showing popup menu
    }

    /**
     * artist and artistMbid are captured by the listener and handed to whichever fetcher the
     * chosen item starts.
     */
    public static void showArtistActionMenu(final Activity a, View view, final String artist, final String artistMbid) {
        PopupMenu popup = new PopupMenu(a, view);
        popup.getMenuInflater().inflate(R.menu.artistmenu, popup.getMenu());
        setForceShowIcon(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                processArtistActionMenuClick(a, item, artist, artistMbid);
                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            public void onDismiss(PopupMenu menu) {

            }
        });
        popup.show(); //showing popup menu
    }

    /**
     * Home, Now Playing, Music Config and Subsonic login work offline and unsubscribed; every
     * other item must pass checkConnection first, which may show a toast or the subscription
     * dialog and end the click.
     */
    private static void processHomeOverflowMenuClick(final Activity activity, MenuItem item){
        int id=item.getItemId();
        if (id != R.id.item_home&&id!=R.id.item_playingnow && id !=R.id.item_musicconfig&&id!=R.id.item_subsoniclogin) {
            if(!checkConnection(activity)) {
                return;
            }
        }

        switch (id) {
            case R.id.item_home: {
                Intent intent = new Intent(activity, MonoHomeActivity.class);
                intent.putExtra("artist","");
                activity.startActivity(intent);
                break;
            }
            case R.id.item_account: {
                BusySpin.start(activity);
                activity.startActivity(new Intent(activity, MonoIntroActivity.class));
                break;
            }
            case R.id.item_eventbyloc: {
                BusySpin.start(activity);
                activity.startActivity(new Intent(activity, MonoEventLocActivity.class));
                break;
            }
            case R.id.item_playingnow:{
                BusySpin.start(activity);
                showPlayingPlaylist(activity);
                break;
            }
            case R.id.item_musicconfig:{
                activity.startActivity(new Intent(activity, MonoMusicConfigActivity.class));
                break;
            }
            case R.id.item_subsoniclogin:{
                activity.startActivity(new Intent(activity, MonoSubsonicActivity.class));
                break;
            }
            case R.id.item_help:{
                // Help is delegated to the three screens that have it; any other activity gets a
                // toast naming its class.
                if (activity != null) {
                    if (activity instanceof MonoHomeActivity) {
                        ((MonoHomeActivity) activity).showHelp();
                    }else if(activity instanceof MonoMusicConfigActivity){
                        ((MonoMusicConfigActivity) activity).showHelp();
                    }else if(activity instanceof MonoSubsonicActivity){
                        ((MonoSubsonicActivity) activity).showHelp();
                    }else{
                        MonoContext.toastThis("No Help For "+activity.getClass().getSimpleName());
                    }
                }
                break;
            }
            case R.id.item_info:{
                activity.startActivity(new Intent(activity, MonoInfoActivity.class));
                break;
            }
            case R.id.item_privacy:{
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://cloud.example/privacypolicy.html")));
                break;
            }
        }
    }

    /**
     * Finds the action bar view by looking up the "action_bar" id by name, then returns its first
     * child whose class name is AppCompatImageButton, or null when no child matches.
     */
    public static View getHomeButtonView(Activity a){
        View v=null;
        int actionBarId=a.getResources().getIdentifier("action_bar", "id", a.getPackageName());
        ViewGroup viewGroup=(ViewGroup)a.findViewById(actionBarId);
        int childCount=viewGroup.getChildCount();
        for(int i=0;i<childCount;i++){
            View child=viewGroup.getChildAt(i);
            String className=child.getClass().getName();
            if(className.equals("android.support.v7.widget.AppCompatImageButton")){
                v=child;
                break;
            }
        }
        return v;
    }
    /**
     * Only Home and Now Playing skip checkConnection. Every other item starts the spinner and runs
     * its fetcher on AsyncTask's shared thread pool; when the pool rejects the task the spinner is
     * stopped so the screen is not left busy.
     */
    public static void processArtistActionMenuClick(final Activity a, final MenuItem item, final String artist, final String artistMbid){
        int id=item.getItemId();
        if (id != R.id.item_home&&id!=R.id.item_playingnow) {
            if(!checkConnection(a)) {
                return;
            }
        }
        if(id==R.id.item_artist_bios){
            BusySpin.start(a);
            try{
                new BioFetcher(a,artist,artistMbid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }catch(RejectedExecutionException e){
                BusySpin.stop();
            }
        }else if(id==R.id.item_home) {
            Intent intent = new Intent(a, MonoHomeActivity.class);
            intent.putExtra("artist", "");
            a.startActivity(intent);
        } else if(id==R.id.item_playingnow){ showPlayingPlaylist(a); }
        else if(id==R.id.item_artist_facebook) {
            BusySpin.start(a);
            try{
                new FacebookFetcher(a, artist, artistMbid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }catch(RejectedExecutionException e){
                BusySpin.stop();
            }
        } else if(id==R.id.item_artist_twitter) {
            BusySpin.start(a);
            try {
                new TwitterFetcher(a, artist, artistMbid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }catch(RejectedExecutionException e){
                BusySpin.stop();
            }
        } else if(id==R.id.item_artist_discography) {
            // Discography needs a non-empty artist name; otherwise nothing happens and no spinner
            // starts.
            if(artist!=null&&!artist.isEmpty()) {
                BusySpin.start(a);
                try{
                    new DiscographyFetcher(a, artist, artistMbid, null, 0, 0, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }catch(RejectedExecutionException e){
                    BusySpin.stop();
                }
            }
        } else if(id==R.id.item_artist_similar) {
            BusySpin.start(a);
            try{
                new SimilarArtistFetcher(a, artist, artistMbid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }catch(RejectedExecutionException e){
                BusySpin.stop();
            }
        } else if(id==R.id.item_artist_toptracks) {
            // With a non-empty artistMbid the Last.fm artist top tracks are fetched by that id;
            // otherwise the name-only TopTracksNoMBIDFetcher is built.
            if(artistMbid!=null&&!artistMbid.isEmpty()){
                BusySpin.start(a);
                try{
                    new LastFMTopTracksFetcher(a,"Last.fm Artist's Top Tracks",null,artistMbid,artist).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }catch(RejectedExecutionException e){
                    BusySpin.stop();
                }
            }else{
                BusySpin.start(a);
                try{new TopTracksNoMBIDFetcher(a,artist);}catch(RejectedExecutionException e){
                    BusySpin.stop();
                }
            }
        } else if(id==R.id.item_artist_events) {
            BusySpin.start(a);
            try{
                new EventFetcher(a, artist, artistMbid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }catch(RejectedExecutionException e){
                BusySpin.stop();
            }
        } else if(id==R.id.item_artist_news) {
            BusySpin.start(a);
            try{
                new NewsFetcher(a, artist, artistMbid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }catch(RejectedExecutionException e){
                BusySpin.stop();
            }
        } else if(id==R.id.item_artist_spotifytoptracks) {
            BusySpin.start(a);
            try{
                new SpotifyArtistTopTracksFetcher(a,artist).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }catch(RejectedExecutionException e){
                BusySpin.stop();
            }
        } else if(id==R.id.item_artist_spotifyplaylists) {
            BusySpin.start(a);
            try{
                new SpotifyPlaylistFetcher(a,"search",artist,"Spotify Playlists: "+artist,0,null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }catch(RejectedExecutionException e){
                BusySpin.stop();
            }
        } else if(id==R.id.item_artist_soundcloudtoptracks) {
            BusySpin.start(a);
            try{
                new SoundCloudExploreListFetcher(a, SoundCloudExploreListFetcher.SCSearchType.SCSEARCH, null, "top", artist, artist,null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }catch(RejectedExecutionException e){
                BusySpin.stop();
            }
        } else if(id==R.id.item_artist_images) {
            BusySpin.start(a);
            try{
                new ImageListFetcher(a, artist, artistMbid, ImageListFetcher.GOOGLE,null,null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }catch(RejectedExecutionException e){
                BusySpin.stop();
            }
        }
    }

    /**
     * Common setup for the sliding-menu submenus: icons forced on, and on dismiss the anchor's
     * parent background is reset to the slidingmenubg colour.
     */
    private static PopupMenu _createPopupMenu(final Activity a, final View v){
        PopupMenu pop=new PopupMenu(a,v);
        MonoApp.setForceShowIcon(pop);
        pop.setOnDismissListener(new PopupMenu.OnDismissListener() {
            public void onDismiss(PopupMenu menu) {
                View parent=(View)v.getParent();
                if(parent!=null) {
                    parent.setBackgroundColor(a.getResources().getColor(R.color.slidingmenubg));
                }
            }
        });
        return pop;
    }

    /**
     * Tags ending in " .." open a submenu anchored at the clicked view; any other tag goes
     * straight to processSlidingHomeFinalClick. Submenu items are matched by their title text,
     * which item.toString() returns, so renaming a title means changing the matching strings too.
     */
    public static void processSlidingHomeClick(final Activity a, final View anchorView, final SlidingMenuBase.SlidingMenuItem slidingMenuItem){
        switch(slidingMenuItem.tag) {
            case "Home": {
                a.startActivity(new Intent(a, MonoHomeActivity.class));
                break;
            }
            case "Playlists ..": {
                PopupMenu pop=_createPopupMenu(a,anchorView);
                Menu menu=pop.getMenu();
                // These items are handled here instead of through processSlidingHomeFinalClick, so
                // only Load checks the connection and subscription.
                menu.add(0,0,0,"Load").setIcon(R.drawable.database);
                menu.add(0,1,1,"Playing").setIcon(R.drawable.play48);
                menu.add(0,2,2,"Last").setIcon(R.drawable.back48);
                menu.add(0,3,3,"Clipboard").setIcon(R.drawable.clipboard);
                menu.add(0,4,4,"YouTube: Cool Playlists").setIcon(R.drawable.sc_youtube48);
                menu.add(0,5,5,"YouTube: Top Tracks").setIcon(R.drawable.sc_youtube48);
                menu.add(0,6,6,"YouTube: Spotlight On").setIcon(R.drawable.sc_youtube48);
                menu.add(0,7,7,"Spotify: Top Playlists").setIcon(R.drawable.sc_spotify48);
                menu.add(0,8,8,"Spotify: Categories").setIcon(R.drawable.sc_spotify48);
                menu.add(0,9,9,"Device").setIcon(R.drawable.file48);
                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick (MenuItem item){
                        String action=item.toString();
                        if(action.equals("Load")){
                            if(MonoApp.checkConnection(a)) {
                                a.startActivity(new Intent(a, MonoPlaylistTabActivity.class));
                            }
                        }else if(action.equals("Playing")){
                            MonoApp.showPlayingPlaylist(a);
                        }else if(action.equals("Last")){
                            MonoApp.showLastPlaylist(a);
                        }else if(action.equals("Clipboard")){
                            MonoApp.showPlaylistClipboard(a);
                        }else if(action.equals("YouTube: Top Tracks")){
                            BusySpin.start(a);
                            new YouTubePlaylistsFetcher(a,null,"Top Tracks",null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }else if(action.equals("YouTube: Cool Playlists")){
                            BusySpin.start(a);
                            new YouTubeCoolPlaylistsFetcher(a,null,null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }else if(action.equals("YouTube: Spotlight On")){
                            BusySpin.start(a);
                            new YouTubePlaylistsFetcher(a,null,"Spotlight On",null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }else if(action.equals("Spotify: Top Playlists")){
                            BusySpin.start(a);
                            SpotifyPlaylistFetcher spotifyPlaylists=new SpotifyPlaylistFetcher(a,"user","spotify","Spotify - Top Playlists",0,null);
                            spotifyPlaylists.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }else if(action.equals("Spotify: Categories")){
                            BusySpin.start(a);
                            SpotifyCategoryFetcher spotifyCategories=new SpotifyCategoryFetcher(a,0,null);
                            spotifyCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }else if(action.equals("Fanburst: Trending")){
                            BusySpin.start(a);
                            new FanburstPlaylistFetcher(a,"trending",null,null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }else if(action.equals("Device")){
                            MediaStoreUtils.showMediaStorePlaylists(a);
                        }
                        return true;
                    }
                });
                pop.show();
                break;
            }
            case "Top Tracks ..": {
                PopupMenu pop=_createPopupMenu(a,anchorView);
                Menu menu=pop.getMenu();
                menu.add(0,0,0,"Last.fm").setIcon(R.drawable.sc_lastfm48);
                menu.add(0,1,1,"Spotify").setIcon(R.drawable.sc_spotify48);
                menu.add(0,2,2,"SoundCloud").setIcon(R.drawable.sc_soundcloud48);
                menu.add(0,3,3,"YouTube").setIcon(R.drawable.sc_youtube48);
                menu.add(0,4,4,"Billboard").setIcon(R.drawable.sc_billboard48);
                menu.add(0,5,5,"Hype Machine").setIcon(R.drawable.sc_hypem48);
                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick ( MenuItem item){
                        String action=item.toString();
                        // YouTube and Billboard start their fetchers and return early; the others
                        // are renamed to a final tag, so "Last.fm" becomes "Last.fm: Top Tracks".
                        switch(action){
                            case "YouTube": {
                                BusySpin.start(a);
                                new YouTubeCoolPlaylistsFetcher(a,null,null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                return true;
                            }
                            case "Last.fm": {
                                action = "Last.fm: Top Tracks";
                                break;
                            }
                            case "Spotify": {
                                action = "Spotify: Top Tracks";
                                break;
                            }
                            case "SoundCloud": {
                                action = "SoundCloud: Top Tracks";
                                break;
                            }
                            case "Hype Machine": {
                                action = "Hype Machine: Popular Now";
                                break;
                            }
                            case "Fanburst": {
                                action = "Fanburst: Trending Tracks";
                                break;
                            }
                            case "Billboard": {
                                BusySpin.start(a);
                                // The Hot 100 is fetched directly with the hot-100 chart id, so
                                // this path skips the connection check in
                                // processSlidingHomeFinalClick.
                                BillboardFetcher f=new BillboardFetcher("Billboard: Hot 100", "hot-100", null);
                                f.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                return true;
                            }
                        }
                        MonoApp.processSlidingHomeFinalClick(a,action);
                        return true;
                    }
                });
                pop.show();
                break;
            }
            case "Top Artists ..": {
                PopupMenu pop=_createPopupMenu(a,anchorView);
                Menu menu=pop.getMenu();
                menu.add(0,0,0,"Last.fm").setIcon(R.drawable.sc_lastfm48);
                menu.add(0,1,1,"Billboard ..").setIcon(R.drawable.sc_billboard48);
                menu.add(0,2,2,"Hype Machine").setIcon(R.drawable.sc_hypem48);
                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick ( MenuItem item){
                        String action=item.toString();
                        int actionId=-1;
                        // Titles are first mapped to numbers and then to final tags; "Billboard
                        // .." opens the artist charts submenu instead of a final action.
                        switch(action){
                            case "Last.fm": {actionId=0;break;}
                            case "Billboard ..":{actionId=1;break;}
                            case "Hype Machine": {actionId=2;break;}
                            case "Fanburst":{actionId=3;break;}
                        }
                        switch(actionId){
                            case 1:{ buildBillboardTopArtistsMenu(a,anchorView);return true; }
                            case 2:{ action = "Hype Machine: Top Artists"; break; }
                            case 3:{ action="Fanburst: Trending Artists";break;}
                            case 0:{ action="Last.fm: Top Artists"; break;}
                        }
                        MonoApp.processSlidingHomeFinalClick(a, action);
                        return true;
                    }
                });
                pop.show();
                break;
            }
            case "By Genre ..": {
                PopupMenu pop=_createPopupMenu(a,anchorView);
                Menu menu=pop.getMenu();
                menu.add(0,0,0,"Last.fm").setIcon(R.drawable.sc_lastfm48);
                menu.add(0,1,1,"Spotify").setIcon(R.drawable.sc_spotify48);
                menu.add(0,2,2,"SoundCloud").setIcon(R.drawable.sc_soundcloud48);
                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick ( MenuItem item){
                        String action=item.toString();
                        // Produces tags like "Spotify: By Genre ..", which
                        // processSlidingHomeFinalClick turns into a Spotify genre fetch.
                        action=action+": By Genre ..";
                        MonoApp.processSlidingHomeFinalClick(a,action);
                        return true;
                    }
                });
                pop.show();
                break;
            }
            case "Search ..": {
                PopupMenu pop=_createPopupMenu(a,anchorView);
                Menu menu=pop.getMenu();
                menu.add(0,0,0,"Last.fm").setIcon(R.drawable.sc_lastfm48);
                menu.add(0,1,1,"YouTube Playlists").setIcon(R.drawable.sc_youtube48);
                menu.add(0,2,2,"Spotify Tracks").setIcon(R.drawable.sc_spotify48);
                menu.add(0,3,3,"Spotify Playlists").setIcon(R.drawable.sc_spotify48);
                menu.add(0,4,4,"Device Tracks").setIcon(R.drawable.file48);
                menu.add(0,5,5,"Device Albums").setIcon(R.drawable.file48);
                menu.add(0,6,6,"SoundCloud").setIcon(R.drawable.sc_soundcloud48);
                menu.add(0,7,7,"Hype Machine").setIcon(R.drawable.sc_hypem48);
                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick ( MenuItem item){
                        String action=item.toString();
                        int actionId=-1;
                        switch(action){
                            case "Spotify Tracks": {actionId=0;break;}
                            case "Spotify Playlists":{actionId=1;break;}
                            case "YouTube Playlists": {actionId=2;break;}
                            case "Device Tracks":{actionId=3;break;}
                            case "Device Albums": {actionId=4;break;}
                        }
                        // Listed titles get fixed tags; all others fall to default, so "Last.fm"
                        // becomes "Last.fm: Search" and "Hype Machine" becomes "Hype Machine:
                        // Search".
                        switch(actionId){
                            case 0:{action="Spotify: Track Search";break;}
                            case 1:{action="Spotify: Playlist Search";break;}
                            case 2:{action="YouTube: Playlist Search ..";break;}
                            case 3:{action="Device: Track Search";break;}
                            case 4:{action="Device: Album Search";break;}
                            default: { action=action+": Search"; break; }
                        }
                        MonoApp.processSlidingHomeFinalClick(a,action);
                        return true;
                    }
                });
                pop.show();
                break;
            }
            case "Songkick ..": {
                PopupMenu pop=_createPopupMenu(a,anchorView);
                Menu menu=pop.getMenu();
                menu.add(0,0,0,"What's On").setIcon(R.drawable.sc_songkick48);
                menu.add(0,1,1,"Venue Lookup").setIcon(R.drawable.sc_songkick48);
                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick ( MenuItem item){
                        String action=item.toString();
                        // Gives "Songkick: What's On" or "Songkick: Venue Lookup".
                        action="Songkick: "+action;
                        MonoApp.processSlidingHomeFinalClick(a,action);
                        return true;
                    }
                });
                pop.show();
                break;
            }
            case "YouTube ..": {
                PopupMenu pop=_createPopupMenu(a,anchorView);
                Menu menu=pop.getMenu();
                menu.add(0,0,0,"Cool Playlists").setIcon(R.drawable.sc_youtube48);
                menu.add(0,1,1,"Top Tracks Playlists").setIcon(R.drawable.sc_youtube48);
                menu.add(0,2,2,"Spotlight On Playlists").setIcon(R.drawable.sc_youtube48);
                menu.add(0,3,3,"My Playlists").setIcon(R.drawable.sc_youtube48);
                menu.add(0,4,4,"Playlist Search ..").setIcon(R.drawable.sc_youtube48);
                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick ( MenuItem item){
                        String action=item.toString();
                        // "Cool Playlists", for example, becomes "YouTube: Cool Playlists".
                        action="YouTube: "+action;
                        MonoApp.processSlidingHomeFinalClick(a,action);
                        return true;
                    }
                });
                pop.show();
                break;
            }
            case "Last.fm ..": {
                PopupMenu pop=_createPopupMenu(a,anchorView);
                Menu menu=pop.getMenu();
                menu.add(0,0,0,"Top Tracks").setIcon(R.drawable.sc_lastfm48);
                menu.add(0,1,1,"Top Artists").setIcon(R.drawable.sc_lastfm48);
                menu.add(0,2,2,"Search").setIcon(R.drawable.sc_lastfm48);
                menu.add(0,3,3,"By Mood").setIcon(R.drawable.sc_lastfm48);
                menu.add(0,4,4,"By Nationality").setIcon(R.drawable.sc_lastfm48);
                menu.add(0,5,5,"By Decade").setIcon(R.drawable.sc_lastfm48);
                menu.add(0,6,6,"By Year").setIcon(R.drawable.sc_lastfm48);
                menu.add(0,7,7,"By Genre").setIcon(R.drawable.sc_lastfm48);
                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick ( MenuItem item){
                        String action=item.toString();
                        action="Last.fm: "+action;
                        // Only the three direct actions keep their plain tag; category items gain
                        // " ..", so "By Mood" becomes "Last.fm: By Mood ..", which opens the mood
                        // category screen.
                        if(!(action.equals("Last.fm: Top Tracks")||action.equals("Last.fm: Top Artists")||action.equals("Last.fm: Search")))
                            action=action+" ..";
                        MonoApp.processSlidingHomeFinalClick(a,action);
                        return true;
                    }
                });
                pop.show();
                break;
            }
            case "Spotify ..": {
                PopupMenu pop=_createPopupMenu(a,anchorView);
                Menu menu=pop.getMenu();
                menu.add(0,0,0,"Top Tracks").setIcon(R.drawable.sc_spotify48);
                menu.add(0,1,1,"Top Playlists").setIcon(R.drawable.sc_spotify48);
                menu.add(0,2,2,"My Playlists").setIcon(R.drawable.sc_spotify48);
                menu.add(0,3,3,"My Artists").setIcon(R.drawable.sc_spotify48);
                menu.add(0,4,4,"Track Search ..").setIcon(R.drawable.sc_spotify48);
                menu.add(0,5,5,"Playlist Search ..").setIcon(R.drawable.sc_spotify48);
                menu.add(0,6,6,"Genres ..").setIcon(R.drawable.sc_spotify48);
                menu.add(0,7,7,"Categories ..").setIcon(R.drawable.sc_spotify48);
                menu.add(0,8,8,"Logout").setIcon(R.drawable.sc_spotify48);

                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick ( MenuItem mitem){
                        // action stays null for an unmatched title, and then the click does
                        // nothing.
                        String action=null;
                        if(mitem.toString().equals("Track Search ..")){
                            action="Spotify: Track Search";
                        }else if(mitem.toString().equals("Playlist Search ..")){
                            action="Spotify: Playlist Search";
                        }else if(mitem.toString().equals("Top Tracks")){
                            action="Spotify: Top Tracks";
                        }else if(mitem.toString().equals("Top Playlists")){
                            action="Spotify: Top Playlists";
                        }else if(mitem.toString().equals("My Playlists")) {
                            action = "Spotify: My Playlists";
                        }else if(mitem.toString().equals("My Artists")) {
                            action = "Spotify: My Artists";
                        } else if(mitem.toString().equals("Genres ..")) {
                            action = "Spotify: By Genre ..";
                        } else if(mitem.toString().equals("Categories ..")) {
                            action = "Spotify: By Category ..";
                        }else if(mitem.toString().equals("Logout")) {
                            action = "Spotify: Logout";
                        }
                        if(action!=null) MonoApp.processSlidingHomeFinalClick(a,action);
                        return true;
                    }
                });
                pop.show();
                break;
            }
            case "SoundCloud ..": {
                PopupMenu pop=_createPopupMenu(a,anchorView);
                Menu menu=pop.getMenu();
                menu.add(0,0,0,"Top Tracks").setIcon(R.drawable.sc_soundcloud48);
                menu.add(0,1,1,"Trending Tracks").setIcon(R.drawable.sc_soundcloud48);
                menu.add(0,2,2,"Search").setIcon(R.drawable.sc_soundcloud48);
                menu.add(0,3,3,"Genre").setIcon(R.drawable.sc_soundcloud48);
                menu.add(0,4,4,"User").setIcon(R.drawable.sc_soundcloud48);
                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick ( MenuItem item){
                        String action=item.toString();
                        // "User" is renamed so the tag reads "SoundCloud: By User"; "Genre"
                        // becomes "SoundCloud: Genre", which the final handler redirects to the
                        // genre screen.
                        if(action.equals("User")){action="By User";}
                        action="SoundCloud: "+action;
                        MonoApp.processSlidingHomeFinalClick(a,action);
                        return true;
                    }
                });
                pop.show();
                break;
            }
            case "Hype Machine ..": {
                PopupMenu pop=_createPopupMenu(a,anchorView);
                Menu menu=pop.getMenu();
                menu.add(0,0,0,"Top Artists").setIcon(R.drawable.sc_hypem48);
                menu.add(0,1,1,"Popular Now").setIcon(R.drawable.sc_hypem48);
                menu.add(0,2,2,"Popular Last Week").setIcon(R.drawable.sc_hypem48);
                menu.add(0,3,3,"Popular Remix").setIcon(R.drawable.sc_hypem48);
                menu.add(0,4,4,"Search").setIcon(R.drawable.sc_hypem48);
                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick ( MenuItem item){
                        String action=item.toString();
                        // The three Popular items are caught by the contains("Hype Machine:
                        // Popular") branch in the final handler; Search and Top Artists have their
                        // own branches.
                        action="Hype Machine: "+action;
                        MonoApp.processSlidingHomeFinalClick(a,action);
                        return true;
                    }
                });
                pop.show();
                break;
            }
            case "Subsonic ..": {
                PopupMenu pop=_createPopupMenu(a,anchorView);
                Menu menu=pop.getMenu();
                menu.add(0,0,0,"Random 50").setIcon(R.drawable.subsonic48);
                menu.add(0,1,1,"Track Search").setIcon(R.drawable.subsonic48);
                menu.add(0,2,2,"Playlists").setIcon(R.drawable.subsonic48);
                menu.add(0,3,3,"Recent Albums").setIcon(R.drawable.subsonic48);
                menu.add(0,4,4,"Frequent Albums").setIcon(R.drawable.subsonic48);
                menu.add(0,5,5,"Config").setIcon(R.drawable.subsonic48);
                menu.add(0,6,6,"Downloads").setIcon(R.drawable.subsonic48);
                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick ( MenuItem item){
                        String action=item.toString();
                        // "Subsonic: Config" and "Subsonic: Downloads" are among the tags that
                        // skip the connection check.
                        action="Subsonic: "+action;
                        MonoApp.processSlidingHomeFinalClick(a,action);
                        return true;
                    }
                });
                pop.show();
                break;
            }
            case "Device ..": {
                PopupMenu pop=_createPopupMenu(a,anchorView);
                Menu menu=pop.getMenu();
                menu.add(0,0,0,"Track Search").setIcon(R.drawable.file48);
                menu.add(0,1,1,"Album Search").setIcon(R.drawable.file48);
                menu.add(0,2,2,"Playlists").setIcon(R.drawable.file48);
                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick ( MenuItem item){
                        String action=item.toString();
                        // All three device tags skip the connection check because they work on
                        // local media.
                        action="Device: "+action;
                        MonoApp.processSlidingHomeFinalClick(a,action);
                        return true;
                    }
                });
                pop.show();
                break;
            }
            case "Fanburst ..": {
                PopupMenu pop=_createPopupMenu(a,anchorView);
                Menu menu=pop.getMenu();
                menu.add(0,0,0,"User").setIcon(R.drawable.fanburst48);
                menu.add(0,1,1,"Search").setIcon(R.drawable.fanburst48);
                menu.add(0,2,2,"Trending Tracks").setIcon(R.drawable.fanburst48);
                menu.add(0,3,3,"Trending Playlists").setIcon(R.drawable.fanburst48);
                menu.add(0,4,4,"Trending Artists").setIcon(R.drawable.fanburst48);
                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick ( MenuItem item){
                        String action=item.toString();
                        action="Fanburst: "+action;
                        MonoApp.processSlidingHomeFinalClick(a,action);
                        return true;
                    }
                });
                pop.show();
                break;
            }
            case "Billboard ..":{
                // The Billboard tree has several levels and is built by the buildBillboard menu
                // helpers further down.
                buildTopLevelBillboardMenu(a, anchorView);
                break;
            }
            default: {
                // Plain tags such as Account, About or Privacy Policy go straight to the final
                // handler.
                MonoApp.processSlidingHomeFinalClick(a, slidingMenuItem.tag);
            }
        }
    }

    /**
     * Central dispatcher for final action tags. Unless the tag is one of the local ones listed
     * below, checkConnection must pass, which needs both a network and a subscription. Matching
     * runs in a fixed order by exact text, except the Billboard prefix test and the Hype Machine
     * contains test, so a new tag starting with "Billboard" must be placed before that branch.
     */
    public static void processSlidingHomeFinalClick(final Activity a, final String tag){
        // Local-only tags: music config, Subsonic config and downloads, and the device searches
        // and playlists.
        boolean requiresConnection=!(tag.equals("Music Config")||tag.equals("Subsonic: Config")
                                     ||tag.equals("Subsonic: Downloads")||tag.equals("Device: Track Search")
                                     ||tag.equals("Device: Album Search")||tag.equals("Device: Playlists")
                                           ||tag.equals("Device Tracks")||tag.equals("Device Albums"));
        if (requiresConnection) {
            if(!checkConnection(a)) {
                return;
            }
        }
        BillboardFetcher f;
        if (tag.equals("Songkick: What's On")) {
            BusySpin.start(a);
            a.startActivity(new Intent(a, MonoEventLocActivity.class));
        } else if (tag.equals("Songkick: Venue Lookup")) {
            BusySpin.start(a);
            a.startActivity(new Intent(a, MonoVenueActivity.class));
        } else if (tag.equals("Account")) {
            BusySpin.start(a);
            a.startActivity(new Intent(a, MonoIntroActivity.class));
        } else if (tag.equals("Music Config")) {
            a.startActivity(new Intent(a, MonoMusicConfigActivity.class));
        } else if (tag.equals("About")) {
            a.startActivity(new Intent(a, MonoInfoActivity.class));
        } else if (tag.equals("Privacy Policy")) {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://cloud.example/privacypolicy.html")));
        } else if (tag.equals("Last.fm: By Genre ..")) {
            // Each category string must match a key registered in _createMapOfMaps; mood, decade
            // and year use the singular aliases.
            startCategoryActivity(a, "Last.fm: Genres");
        } else if (tag.equals("Last.fm: By Mood ..")) {
            startCategoryActivity(a, "Last.fm: Mood");
        } else if (tag.equals("Last.fm: By Nationality ..")) {
            startCategoryActivity(a, "Last.fm: Nationality");
        } else if (tag.equals("Last.fm: By Decade ..")) {
            startCategoryActivity(a, "Last.fm: Decade");
        } else if (tag.equals("Last.fm: By Year ..")) {
            startCategoryActivity(a, "Last.fm: Year");
        } else if (tag.equals("SoundCloud: By Genre ..")) {
            startCategoryActivity(a, "SoundCloud: Genres");
        } else if (tag.equals("Spotify: By Category ..")) {
            BusySpin.start(a);
            new SpotifyCategoryFetcher(a,0,null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (tag.equals("Spotify: By Genre ..")) {
            BusySpin.start(a);
            new SpotifyGenreFetcher(a).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (tag.equals("Spotify: Top Playlists")) {
            BusySpin.start(a);
            SpotifyPlaylistFetcher spotifyPlaylists=new SpotifyPlaylistFetcher(a,"user","spotify","Spotify - Top Playlists",0,null);
            spotifyPlaylists.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (tag.equals("Spotify: My Playlists")) {
            BusySpin.start(a);
            new SpotifyPlaylistFetcher(a,"my","spotify",  "Spotify - My Playlists",0,null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if(tag.equals("Spotify: My Artists")) {
            BusySpin.start(a);
            new SpotifyFollowedArtistsFetcher(a,0,null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (tag.equals("YouTube: Top Tracks Playlists")) {
            BusySpin.start(a);
            new YouTubePlaylistsFetcher(a,null,"Top Tracks", null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (tag.equals("YouTube: Spotlight On Playlists")) {
            BusySpin.start(a);
            new YouTubePlaylistsFetcher(a,null,"Spotlight On", null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else if (tag.equals("YouTube: Cool Playlists")) {
            BusySpin.start(a);
            new YouTubeCoolPlaylistsFetcher(a,null,null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (tag.equals("YouTube: My Playlists")) {
            BusySpin.start(a);
            _app.ytUtils.fetchUserYouTubePlaylists(a);
        } else if(tag.equals("YouTube: Playlist Search ..")){
            MonoApp.YouTubePlaylistSearch(a);
        } else if (tag.equals("SoundCloud: By User")) {
            BusySpin.start(a);
            Intent intent = new Intent(a, MonoSoundCloudActivity.class);
            a.startActivity(intent);
        } else if (tag.equals("SoundCloud: Top Tracks")) {
            BusySpin.start(a);
            new SoundCloudExploreListFetcher(a, SoundCloudExploreListFetcher.SCSearchType.SCEXPLORE,null,"top","all-music","Top Tracks",null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }  else if (tag.equals("SoundCloud: Trending Tracks")) {
            BusySpin.start(a);
            new SoundCloudExploreListFetcher(a, SoundCloudExploreListFetcher.SCSearchType.SCEXPLORE,null,"trending","all-music","Trending Tracks", null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if(tag.equals("SoundCloud: Genre")) {
            // Re-enters with the genre tag, which runs the connection check again before opening
            // the genre screen.
            processSlidingHomeFinalClick(a,"SoundCloud: By Genre ..");
        } else if (tag.length()>=9&&tag.substring(0,9).equals("Billboard")) {
            BusySpin.start(a);
            String chartStr = topBillboardTrackCharts.get(tag);
            f=new BillboardFetcher(tag, chartStr, null);
            f.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if(tag.equals("Last.fm: Search")){
            MonoApp.lastFMSearch(a);
        } else if (tag.contains("Hype Machine: Popular")) {
            BusySpin.start(a);
            HypeMachineFetcher f1 = new HypeMachineFetcher(a, tag);
            f1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (tag.equals("Hype Machine: Top Artists")) {
            BusySpin.start(a);
            HypeMachineArtistsFetcher f1 = new HypeMachineArtistsFetcher(a);
            f1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (tag.equals("Hype Machine: Search")){
            MonoApp.HypeMachineCustomSearch(a);
        } else if (tag.equals("SoundCloud: Search")){
            MonoApp.SoundCloudSearch(a);
        } else if(tag.equals("Device: Track Search")){
            MonoApp.DeviceTrackSearch(a);
        } else if(tag.equals("Device: Album Search")){
            MonoApp.DeviceAlbumSearch(a);
        } else if(tag.equals("Device: Playlists")){
            MediaStoreUtils.showMediaStorePlaylists(a);
        } else if(tag.equals("Subsonic: Track Search")){
            MonoApp.SubsonicTrackSearch(a);
        } else if(tag.equals("Subsonic: Random 50")){
            BusySpin.start(a);
            try {
                SubsonicTrackListFetcher f1 = new SubsonicTrackListFetcher(a, SubsonicTrackListFetcher.Type.RANDOM50, null, null);
                f1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }catch(RejectedExecutionException e){
                BusySpin.stop();
            }
        } else if(tag.equals("Subsonic: Config")){
            a.startActivity(new Intent(a, MonoSubsonicActivity.class));
        } else if(tag.equals("Subsonic: Downloads")){
            // The downloads dialog needs an AppCompatActivity for its fragment manager and opens
            // only when at least one track has been downloaded.
            int size=MonoSubsonic.getDownloadedTrackMapSize();
            if(size>0) {
                FragmentManager fragMan = ((AppCompatActivity) a).getSupportFragmentManager();
                ManageDownloadsDialog f2 = ManageDownloadsDialog.newInstance(a, "Some Title");
                f2.show(fragMan, "some_name");
            } else {
                MonoContext.toastThis("No Downloaded Tracks");
            }
        } else if(tag.equals("Subsonic: Playlists")) {
            BusySpin.start(a);
            try {
                SubsonicPlaylistsFetcher f1 = new SubsonicPlaylistsFetcher(a, 0, null);
                f1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException e) {
                BusySpin.stop();
            }
        }else if(tag.equals("Subsonic: Recent Albums")){
            BusySpin.start(a);
            try {
                SubsonicRecentAlbumsFetcher f1 = new SubsonicRecentAlbumsFetcher(a, "recentalbums", 0);
                f1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException e) {
                BusySpin.stop();
            }

        }else if(tag.equals("Subsonic: Frequent Albums")){
            BusySpin.start(a);
            try {
                SubsonicRecentAlbumsFetcher f1 = new SubsonicRecentAlbumsFetcher(a, "frequentalbums", 0);
                f1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException e) {
                BusySpin.stop();
            }
        }else if(tag.equals("Spotify: Track Search")) {
            MonoApp.SpotifyTrackSearch(a);
        } else if(tag.equals("Spotify: Playlist Search")) {
            MonoApp.SpotifyPlaylistSearch(a);
        } else if(tag.equals("Spotify: Logout")) {
            SpotifyLogout(a);
        }else if(tag.equals("Spotify: Top Tracks")) {
            BusySpin.start(a);
            SpotifyTrackFetcher f1 = new SpotifyTrackFetcher(a, "Spotify: Top Tracks", false);
            f1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if(tag.equals("Fanburst: Search")) {
            FanburstTrackSearch(a);
        } else if(tag.equals("Fanburst: User")) {
            BusySpin.start(a);
            a.startActivity(new Intent(a, MonoFanburstUserActivity.class));
        } else if(tag.equals("Fanburst: Trending Tracks")) {
            BusySpin.start(a);
            new FanburstTrackFetcher(a, null,null, null, tag, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if(tag.equals("Fanburst: Trending Playlists")) {
            BusySpin.start(a);
            new FanburstPlaylistFetcher(a, "trending", null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if(tag.equals("Fanburst: Trending Artists")) {
            BusySpin.start(a);
            FanburstTrendingArtistFetcher f1=new FanburstTrendingArtistFetcher(a);
            f1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if(tag.equals("Last.fm: Top Tracks")) {
            BusySpin.start(a);
            // The fully qualified name is the same LastFMTopTracksFetcher class used elsewhere in
            // this file.
            new com.pellalia.LastFMTopTracksFetcher(a,tag,topTracksCharts,null,null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if(tag.equals("Last.fm: Top Artists")) {
            BusySpin.start(a);
            TopArtistsFetcher f1=new TopArtistsFetcher(a,SOURCE.LASTFM);
            f1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Artist sliding menu. A null or empty tag does nothing. The spinner starts first; Home,
     * Playlists, a failed connection check and unknown tags stop it, while the fetcher cases leave
     * it running. Unlike processArtistActionMenuClick, a RejectedExecutionException is not caught
     * here.
     */
    public static void processSlidingMenuClick(final Activity a, final String tag, String artistName, String mbid){
        if (tag != null && !tag.isEmpty()) {

            BusySpin.start(a);
            if(tag.equals("Home")) {
                Intent intent = new Intent(a, MonoHomeActivity.class);
                intent.putExtra("artist","");
                a.startActivity(intent);
                BusySpin.stop();
                return;
            }

            if(!checkConnection(a)) {
                BusySpin.stop();
                return;
            }

            switch (tag) {
                case "Playlists":
                    a.startActivity(new Intent(a, MonoPlaylistTabActivity.class));
                    BusySpin.stop();
                    break;
                case "Bio":
                    new BioFetcher(a,artistName,mbid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case "Concerts":
                    new EventFetcher(a,artistName,mbid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case "Similar":
                    new SimilarArtistFetcher(a,artistName,mbid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case "Discography":
                    new DiscographyFetcher(a,artistName,mbid,null,0,0,0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case "News":
                    new NewsFetcher(a,artistName,mbid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case "Top Tracks":
                    new LastFMTopTracksFetcher(a,"Last.fm Artist's Top Tracks",null,mbid,artistName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case "Twitter":
                    new TwitterFetcher(a,artistName,mbid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case "Images":
                    new ImageListFetcher(a,artistName,mbid,ImageListFetcher.GOOGLE,null,null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                default:
                    BusySpin.stop();
            }
        }
    }

    /**
     * Builds the single search field: its Done IME action is what _createSearchDialog listens for,
     * and the fixed pixel margins of 80, 30, 80 and 0 inset it inside the dialog.
     */
    private static EditText _createSearchText(Activity a){
        EditText editText=new ClearableEditText(a);
        editText.setHint("Enter tag(s)");
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(80,30,80,0);
        editText.setLayoutParams(params);
        return editText;
    }

    /**
     * Creates and shows the dialog with the keyboard requested visible. The positive button only
     * exists after show(), so it is fetched afterwards and stored as the search field's tag, where
     * the Done key handler finds it.
     */
    private static void _showDialog(AlertDialog.Builder builder){
        AlertDialog dialog=builder.create();
        if(dialog!=null){
            Window w=dialog.getWindow();
            if(w!=null) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
            Button button=dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            _app._searchText.setTag(button);
        }
    }

    /**
     * Field of the search dialog currently open; each new dialog replaces it, and the OK handlers
     * read it when they are clicked.
     */
    private EditText _searchText;
    /**
     * Builds the dialog shell shared by every search; callers add their own positive button and
     * then call _showDialog. Cancel toggles the soft keyboard to hide the one opened with the
     * dialog.
     */
    private static AlertDialog.Builder _createSearchDialog(Activity a, String title, int iconRef){
        _app._searchText=_createSearchText(a);
        _app._searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean handled=false;
                // Done clicks the OK button stored by _showDialog, so the keyboard key and the
                // button run the same search.
                if(actionId==EditorInfo.IME_ACTION_DONE){
                    Button okButton=(Button)v.getTag();
                    okButton.performClick();
                    handled=true;
                }
                return handled;
            }
        });
        LinearLayout layout=new LinearLayout(a);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(_app._searchText);

        AlertDialog.Builder builder=new AlertDialog.Builder(a);
        builder.setTitle(title);
        builder.setView(layout);
        builder.setIcon(iconRef);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm=(InputMethodManager)MonoApp._app.getSystemService(INPUT_METHOD_SERVICE);
                if(imm!=null) imm.toggleSoftInput(0,0);
            }
        });
        return builder;
    }

    /**
     * The keyword is appended to the "Last.fm Search:" title and the fetcher receives topCharts;
     * an empty keyword is not blocked.
     */
    public static void lastFMSearch(final Activity a){
        AlertDialog.Builder builder=_createSearchDialog(a,"Last.fm Search",R.drawable.sc_lastfm);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BusySpin.start(a);
                try {
                    String keyword = _app._searchText.getText().toString();
                    LastFMTopTracksFetcher f = new LastFMTopTracksFetcher(a, "Last.fm Search:" + keyword, topCharts, null, null);
                    f.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }catch(RejectedExecutionException e){
                    BusySpin.stop();
                }
            }
        });
        _showDialog(builder);
    }

    /**
     * The typed text goes to the fetcher as its third argument; an empty string is not blocked.
     */
    public static void YouTubePlaylistSearch(final Activity a){
        AlertDialog.Builder builder=_createSearchDialog(a,"YouTube Playlist Search",R.drawable.sc_youtube);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BusySpin.start(a);
                try {
                    new YouTubePlaylistsFetcher(a, null, _app._searchText.getText().toString(), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }catch(RejectedExecutionException e){
                    BusySpin.stop();
                }
            }
        });
        _showDialog(builder);
    }

    /**
     * An empty query starts nothing and only stops the spinner.
     */
    public static void SpotifyTrackSearch(final Activity a){
        AlertDialog.Builder builder=_createSearchDialog(a,"Spotify Track Search",R.drawable.sc_spotify);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BusySpin.start(a);
                try {
                    String searchString = _app._searchText.getText().toString();
                    if (!searchString.isEmpty()) {
                        new SpotifyTrackFetcher(a, "Spotify Track Search: " + searchString, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        BusySpin.stop();
                    }
                }catch(RejectedExecutionException e){
                    BusySpin.stop();
                }
            }
        });
        _showDialog(builder);
    }

    /**
     * An empty query starts nothing and only stops the spinner; otherwise the text is both the
     * search term and part of the list title.
     */
    public static void SpotifyPlaylistSearch(final Activity a){
        AlertDialog.Builder builder=_createSearchDialog(a,"Spotify Playlist Search",R.drawable.sc_spotify);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BusySpin.start(a);
                try {
                    String searchString = _app._searchText.getText().toString();
                    if (!searchString.isEmpty()) {
                        new SpotifyPlaylistFetcher(a, "search", searchString, "Spotify Playlists: " + searchString, 0, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        BusySpin.stop();
                    }
                }catch(RejectedExecutionException e){
                    BusySpin.stop();
                }
            }
        });
        _showDialog(builder);
    }

    /**
     * The keyword becomes part of the "Fanburst Search: " title handed to the fetcher; an empty
     * keyword is not blocked.
     */
    public static void FanburstTrackSearch(final Activity a){
        AlertDialog.Builder builder=_createSearchDialog(a,"Fanburst Search",R.drawable.fanburst48);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BusySpin.start(a);
                try {
                    String keyword = _app._searchText.getText().toString();
                    FanburstTrackFetcher f = new FanburstTrackFetcher(a, null, null, null, "Fanburst Search: " + keyword, null);
                    f.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }catch(RejectedExecutionException e){
                    BusySpin.stop();
                }
            }
        });
        _showDialog(builder);
    }

    /**
     * The typed text is appended to the "Hype Machine Search:" tag that the fetcher receives.
     */
    public static void HypeMachineCustomSearch(final Activity a){
        AlertDialog.Builder builder=_createSearchDialog(a,"Hype Machine Search", R.drawable.sc_hypem);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BusySpin.start(a);
                HypeMachineFetcher f;
                try {
                    f = new HypeMachineFetcher(a, "Hype Machine Search:" + _app._searchText.getText().toString());
                    f.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }catch(RejectedExecutionException e){
                    BusySpin.stop();
                }
            }
        });
        _showDialog(builder);
    }

    /**
     * Percent-encodes one character as UTF-8, then its upper-case form, wherever they occur: for
     * "ä", "ä" becomes "%C3%A4" and "Ä" becomes "%C3%84". Any exception makes the result null.
     */
    private static String _urlReplaceString(String urlString, String ch){
        try {
            urlString=urlString.replaceAll(ch, URLEncoder.encode(ch,"utf-8"));
            ch=ch.toUpperCase();
            urlString=urlString.replaceAll(ch, URLEncoder.encode(ch,"utf-8"));
        }catch(Exception e){
            urlString=null;
            e.printStackTrace();
        }
        return urlString;
    }

    /**
     * Escapes space, double quote, ampersand, hash and plus, then the listed accented letters,
     * leaving other characters alone. The plus pattern is escaped because replaceAll takes a
     * regular expression. Example: "Mötley Crüe & X" becomes "M%C3%B6tley%20Cr%C3%BCe%20%26%20X".
     * Percent signs are never encoded, so %xx sequences already present are kept.
     */
    public static String prepURLString(String urlString){
        urlString=urlString.replaceAll(" ", "%20");
        urlString=urlString.replaceAll("\"", "%22");
        urlString=urlString.replaceAll("&", "%26");
        urlString=urlString.replaceAll("#", "%23");
        urlString=urlString.replaceAll("\\+", "%2B");

        urlString=_urlReplaceString(urlString,"ä");
        urlString=_urlReplaceString(urlString,"å");
        urlString=_urlReplaceString(urlString,"æ");
        urlString=_urlReplaceString(urlString,"ğ");
        urlString=_urlReplaceString(urlString,"ë");
        urlString=_urlReplaceString(urlString,"ö");
        urlString=_urlReplaceString(urlString,"ø");
        urlString=_urlReplaceString(urlString,"ß");
        urlString=_urlReplaceString(urlString,"ş");
        urlString=_urlReplaceString(urlString,"ü");
        urlString=_urlReplaceString(urlString,"ÿ");
        urlString=_urlReplaceString(urlString,"à");
        urlString=_urlReplaceString(urlString,"â");
        urlString=_urlReplaceString(urlString,"ç");
        urlString=_urlReplaceString(urlString,"è");
        urlString=_urlReplaceString(urlString,"é");
        urlString=_urlReplaceString(urlString,"ê");
        urlString=_urlReplaceString(urlString,"î");
        urlString=_urlReplaceString(urlString,"ï");
        urlString=_urlReplaceString(urlString,"ô");
        urlString=_urlReplaceString(urlString,"œ");
        urlString=_urlReplaceString(urlString,"ù");
        urlString=_urlReplaceString(urlString,"û");
        urlString=_urlReplaceString(urlString,"ì");
        urlString=_urlReplaceString(urlString,"ò");
        urlString=_urlReplaceString(urlString,"ñ");

        return urlString;
    }

    /**
     * The typed text is used both as the query and as the list title.
     */
    public static void SoundCloudSearch(final Activity a){
        AlertDialog.Builder builder=_createSearchDialog(a,"SoundCloud Search",R.drawable.sc_soundcloud);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BusySpin.start(a);
                try {
                    new SoundCloudExploreListFetcher(a, SoundCloudExploreListFetcher.SCSearchType.SCSEARCH, null, "top", _app._searchText.getText().toString(), _app._searchText.getText().toString(), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }catch(RejectedExecutionException e){
                    BusySpin.stop();
                }
            }
        });
        _showDialog(builder);
    }

    /**
     * The typed text is sent as the QUERY fetcher's search string.
     */
    public static void SubsonicTrackSearch(final Activity a){
        AlertDialog.Builder builder=_createSearchDialog(a,"Subsonic Track Search",R.drawable.subsonic48);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BusySpin.start(a);
                try {
                    SubsonicTrackListFetcher f4 = new SubsonicTrackListFetcher(a, SubsonicTrackListFetcher.Type.QUERY, null, _app._searchText.getText().toString());
                    f4.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }catch(RejectedExecutionException e){
                    BusySpin.stop();
                }
            }
        });
        _showDialog(builder);
    }

    /**
     * MediaStoreUtils.doTrackSearch runs the local search; an empty string starts nothing and only
     * stops the spinner.
     */
    public static void DeviceTrackSearch(final Activity a){
        AlertDialog.Builder builder=_createSearchDialog(a,"Device Track Search", R.drawable.file);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BusySpin.start(a);
                try {
                    String searchStr = _app._searchText.getText().toString();
                    if (!searchStr.isEmpty()) {
                        MediaStoreUtils.doTrackSearch(a, searchStr);
                    } else {
                        BusySpin.stop();
                    }
                }catch(RejectedExecutionException e){
                    BusySpin.stop();
                }
            }
        });
        _showDialog(builder);
    }

    /**
     * MediaStoreUtils.doAlbumSearch runs the local search; an empty string starts nothing and only
     * stops the spinner.
     */
    public static void DeviceAlbumSearch(final Activity a){
        AlertDialog.Builder builder=_createSearchDialog(a,"Device Album Search", R.drawable.file);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BusySpin.start(a);
                try {
                    String searchStr = _app._searchText.getText().toString();
                    if (!searchStr.isEmpty()) {
                        MediaStoreUtils.doAlbumSearch(a, searchStr);
                    } else {
                        BusySpin.stop();
                    }
                }catch(RejectedExecutionException e){
                    BusySpin.stop();
                }
            }
        });
        _showDialog(builder);
    }

    /**
     * Reads the whole response body in 1 KB chunks and decodes it as UTF-8. Returns null for a
     * null or empty URL and on any IOException, which HttpURLConnection also throws when the
     * server answers with an error status. The request blocks, so it must not run on the main
     * thread.
     */
    public static String httpGet(String url){
        String output=null;
        if(url!=null&&!url.isEmpty()) {
            try {
                URL myUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
                try {
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        baos.write(buffer, 0, n);
                    }
                    output = baos.toString("UTF-8");
                } finally {
                    // disconnect runs even when reading fails.
                    connection.disconnect();
                }
            } catch (IOException e) {
                String ioEx = e.getMessage();
            }
        }
        return output;
    }

    /**
     * Same as httpGet but casts to HttpsURLConnection, so the URL must use the https scheme; a
     * plain http URL makes the cast throw ClassCastException, which the IOException handler does
     * not catch.
     */
    public static String httpsGet(String myURL) {
        String output=null;
        if(myURL!=null&&!myURL.isEmpty()) {
            try {
                URL url = new URL(myURL);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                try {
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        baos.write(buffer, 0, n);
                    }
                    output = baos.toString("UTF-8");
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                String ioEx = e.getMessage();
            }
        }
        return output;
    }

    // Custom method to convert string to xml document
    public static Document getDomElement(String xml){
        // Parses an XML string into a DOM Document, returning null for null or empty input and on
        // any parse or configuration error, which is logged. External general and parameter
        // entities are switched off before the builder is made, so references to outside files or
        // URLs are not loaded.
        Document doc = null;
        if(xml!=null&&!xml.isEmpty()) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // the parser does not know these features and resolves no external entities
            }
            try {
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(xml));
                doc = db.parse(is);
            } catch (ParserConfigurationException e) {
                Log.e("Error: ", e.getMessage());
            } catch (SAXException e) {
                Log.e("Error: ", e.getMessage());
            } catch (IOException e) {
                Log.e("Error: ", e.getMessage());
            }
        }
        return doc;
    }

    /**
     * Focus is requested first because showSoftInput acts only on a focused view.
     */
    static void showSoftKeyboard(View view){
        if(_app!=null&&view!=null) {
            InputMethodManager imm = (InputMethodManager)_app.getSystemService(INPUT_METHOD_SERVICE);
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Uses the view's window token, so the view must be attached to a window for the keyboard to
     * close.
     */
    static void hideSoftKeyboard(View view){
        if(_app!=null&&view!=null) {
            InputMethodManager imm = (InputMethodManager)_app.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Scans running processes for one named like the package with foreground importance; returns
     * false when the service or the process list is unavailable.
     */
    public static boolean isAppInForeground() {
        ActivityManager am = (ActivityManager)_app.getSystemService(ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = _app.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets TrackPlayer react to the cast device stopping, then refreshes the media notification.
     */
    public static void remoteChromecastStop(JSONObject media){
        TrackPlayer.notifyRemoteChromecastStop(media);
        doNotification();
    }

    /**
     * Requests permanent focus for the music stream with this object as the listener; without an
     * AudioManager it returns the last known state unchanged.
     */
    public Boolean requestAudioFocus(){
        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        if(am!=null) {
            int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return hasAudioFocus;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if(focusChange==AudioManager.AUDIOFOCUS_GAIN){
            hasAudioFocus=true;
        }else if(focusChange==AudioManager.AUDIOFOCUS_LOSS){
            hasAudioFocus=false;
            if(_service!=null){
                TrackPlayer tp=_service.getTrackPlayer();
                if(tp!=null){
                    Track track = tp.getTrack();
                    if(track!=null&&track.isPlaying()&&!isCasting()){
                        TrackPlayer.notifyPause();
                    }
                }
            }
        } else return;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface order, or null when none exists or
     * the interfaces cannot be listed.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    /**
     * Opens the calendar's insert screen with an all-day event on the event's local date. The date
     * is cut to midnight by rebuilding it from year, month and day, and begin and end are the same
     * instant. Any exception is shown as a toast on the UI thread.
     */
    public static void calendarEvent2(final Activity a,Event event){
        if(event==null) return;
        try {
            final String msg="Calendar entry created by Mono \nhttp://cloud.example";
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType("vnd.android.cursor.item/event");
            String title = event.eventName();
            String location=event.location();
            intent.putExtra(CalendarContract.Events.TITLE,title);
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION,location);
            intent.putExtra(CalendarContract.Events.DESCRIPTION, msg);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(event.eventDate());
            GregorianCalendar eventDate = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventDate.getTimeInMillis());
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventDate.getTimeInMillis());
            a.startActivity(intent);
        }catch(Exception e){
            final String msg3=e.getMessage();
            a.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MonoContext.toastThis(a, "Problem posting to calendar\n" + msg3,Toast.LENGTH_SHORT);
                                }
                            }
            );
        }
    }

    /**
     * Sends caption as both title and subject and message as the text; with a null activity the
     * intent is built but never started.
     */
    public static void share(Activity a,String caption, String message, String pictureUrl) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TITLE,caption);
        share.putExtra(Intent.EXTRA_SUBJECT,caption);
        share.putExtra(Intent.EXTRA_TEXT,message);
        if (a != null) {
            a.startActivity(Intent.createChooser(share, "Share from Mono to:"));
        }
    }

    /**
     * Shown by checkConnection when the user is online but not subscribed. With a null or empty
     * account name it offers only OK, which finishes the activity; otherwise Yes reruns
     * recheckSubscription. Back and outside touches cannot dismiss it.
     */
    public static void showSubscriptionDialog(final Activity activity){

        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        String account=accountName();
        if(account==null||account.isEmpty()) {
            builder.setMessage("No Google Account Selected\nPlease create one or turn off account privacy");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });
        }else{
            builder.setMessage("Not Connected to the Mono Cloud\nRetry?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    recheckSubscription(activity);
                }
            });
            builder.setNegativeButton("No",null);
        }
        builder.setIcon(R.drawable.mlogo48);
        builder.setTitle("Attention");
        builder.setCancelable(false);
        AlertDialog dialog=builder.show();
        // After show, the message is centred and the title, found by its framework id name, is
        // aligned to the start; a missing title view is skipped.
        TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        TextView title = (TextView)dialog.findViewById(activity.getResources().getIdentifier("alertTitle", "id", "android"));
        if(title!=null) {
            title.setGravity(Gravity.START);
        }
    }

    /**
     * Starts the service and then binds to it, so it keeps running after the binding is dropped.
     * The binding completes later, so _service is still null when this returns, and calls repeated
     * before the connection arrives each start another bind.
     */
    public static void MonoServiceBind(){
        if(_service==null){
            Intent intent = new Intent(_app.getBaseContext(), MonoClientService.class);
            _app.startService(intent);
            MonoServiceConnection monoServiceConnection=_app.new MonoServiceConnection();
            _app.bindService(intent,monoServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Fills _service from the binder on connect and clears it on disconnect; a null binder leaves
     * it null.
     */
    private class MonoServiceConnection implements ServiceConnection{
        public void onServiceConnected(ComponentName className, IBinder binder) {
            MonoClientService.MyBinder b = (MonoClientService.MyBinder) binder;
            if(b!=null) _service = b.getService();else _service=null;
        }
        public void onServiceDisconnected(ComponentName className) {
            _service=null;
        }
    }

    /**
     * Returns null while the service is not bound.
     */
    public static MenuItem setupChromecastMenu(Activity stackActivity,final Menu menu){
        if(_service!=null) {
            return _service.setupChromecastMenu(stackActivity, menu);
        }
        return null;
    }

    public static void registerMediaButtonEventReceiver(){
    }

    @Override
    public void subsonicServerResponse(boolean connected, String message){
    }

    /**
     * Does nothing until the service is bound.
     */
    public static void doNotification(){
        if(_service!=null) _service.showNotification();
    }
    public static void cancelLocalNotification(){if(_service!=null) _service.removeNotification();}

    /**
     * When unbound it toasts and starts a new bind but still returns null this time, because the
     * binding completes later; callers such as mpPause check for null.
     */
    public static MonoClientService monoService(){
        if(_service==null){
            MonoContext.toastThis(_app,"Restarting MonoClientService",Toast.LENGTH_SHORT);
            MonoServiceBind();
        }
        return _service;
    }

    /**
     * Each of these forwards to the service and does nothing when it is not bound; monoService may
     * start a rebind on the way.
     */
    public void mpPause(){MonoClientService ms=monoService();if(ms!=null) ms.mpPause();}
    public void mpRelease(){MonoClientService ms=monoService();if(ms!=null) ms.mpRelease();}
    public void mpResume(){MonoClientService ms=monoService();if(ms!=null) ms.mpResume();}

    /**
     * Spotify login state lives in the com.pellalia preferences file under this key; the values
     * written in this class are accepted, declined and complete, and a missing value reads as the
     * text "null".
     */
    private static final String SPOTIFY_LOGIN_STATE = "prefs.spotifyloginstate";
    private static final String STATE_COMPLETE="complete";

    public static String getSpotifyLoginState() {
        SharedPreferences sp = _app.getSharedPreferences("com.pellalia", MODE_PRIVATE );
        return sp.getString(SPOTIFY_LOGIN_STATE, "null");
    }

    public static void setSpotifyState(String state) {
        SharedPreferences sp = _app.getSharedPreferences("com.pellalia", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SPOTIFY_LOGIN_STATE, state);
        editor.apply();
    }

    public static String SPOTIFY_DO_LOGIN_REQUEST="spotify_do_login_request";
    /**
     * Current Spotify access token; null until a TOKEN response arrives and again after logout.
     */
    public static String spotify_token;

    /**
     * Opens the Spotify login activity for a token with follow, library, private playlist and
     * streaming scopes. Does nothing without keys, because the client id comes from monoKeys.
     * onSpotifyResult handles the response under spotify_requestcode.
     */
    public static void getSpotifyToken(final Activity a){
        if(monoKeys==null) return;
        AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(monoKeys.spotifyID, AuthenticationResponse.Type.TOKEN,"https://cloud.example");
        String[] scopes={"user-follow-read","user-library-read","playlist-read-private","streaming"};
        builder.setScopes(scopes);
        AuthenticationRequest request = builder.build();
        AuthenticationClient.openLoginActivity(a, spotify_requestcode, request);
    }

    /**
     * Drops the token locally and reopens the login with setShowDialog(true), so the account
     * screen is shown again rather than signing straight back in. Requires monoKeys to be set.
     */
    public static void SpotifyLogout(final Activity a){
        spotify_token=null;
        spotifyApi.setAccessToken(null);
        AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(monoKeys.spotifyID, AuthenticationResponse.Type.TOKEN,"https://cloud.example");
        builder.setShowDialog(true);
        String[] scopes={"user-follow-read","user-library-read","playlist-read-private","streaming"};
        builder.setScopes(scopes);
        AuthenticationRequest request = builder.build();
        AuthenticationClient.openLoginActivity(a,spotify_requestcode,request);
    }

    /**
     * A TOKEN response stores the token in spotify_token and spotifyApi, records the complete
     * state so later startups fetch a token without asking, and runs the pending post-login
     * action. Every other response type only shows a foreground toast.
     */
    public static void onSpotifyResult(final int requestCode, final Intent intent) {
        AuthenticationResponse r=AuthenticationClient.getResponse(requestCode, intent);
        switch(r.getType()){
            case TOKEN:{
                spotify_token=r.getAccessToken();
                MonoContext.foregroundOnlyToast("Connected to Spotify", 0);
                spotifyApi.setAccessToken(spotify_token);
                setSpotifyState(MonoApp.STATE_COMPLETE);
                runSpotifyPostFunction();
                break;
            }
            default: MonoContext.foregroundOnlyToast("Problem Connecting Mono To Spotify",0); break;
        }
    }

    /**
     * One pending action, replaced by each spotifyLoginAndExecute call; only the latest one
     * survives until a token arrives.
     */
    private static Runnable _spotifyPostLoginFunction=null;

    /**
     * Runs the pending action at most once; it is cleared afterwards, so a later token does not
     * repeat it.
     */
    public static void runSpotifyPostFunction(){
        if(_spotifyPostLoginFunction!=null){
            _spotifyPostLoginFunction.run();
            _spotifyPostLoginFunction=null;
        }
    }

    /**
     * Grid column count: 3 in portrait; in landscape, the screen width divided by 100 dp, minus
     * one, capped at 5. Example: 1280 px wide at density 2 gives a 200 px column, 1280 / 200 = 6,
     * minus one is 5. A null activity, or no window manager in landscape, gives 0.
     */
    public static int calcSpanCount(Activity a){
        int spanCount=0;
        if(a!=null) {
            int orientation = _app.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager wm = a.getWindowManager();
                if(wm!=null) {
                    wm.getDefaultDisplay().getMetrics(dm);
                    int columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, dm);
                    spanCount = (dm.widthPixels / columnWidth) - 1;
                    if (spanCount > 5) spanCount = 5;
                }
            } else {
                spanCount = 3;
            }
        }
        return spanCount;
    }

    /**
     * Null-tolerant JSON accessors: each one returns null when the object is null, the key is
     * missing or the value has the wrong type, instead of throwing.
     */
    public static JSONObject getJSONObject(JSONObject object,String s){
        JSONObject obj=null;
        if(object!=null){
            try{
                obj=object.getJSONObject(s);
            }catch(JSONException e){
                e.getMessage();
            }
        }
        return obj;
    }
    public static JSONArray getJSONArray(JSONObject object,String s){
        JSONArray array=null;
        if(object!=null){
            try{
                array=object.getJSONArray(s);
            }catch(JSONException e){
                e.getMessage();
            }
        }
        return array;
    }
    /**
     * Also decodes four percent escapes, %20, %5B, %5D and %2F, so "A%20B%2FC" reads as "A B/C";
     * any other escape stays as it is.
     */
    public static String getJSONString(JSONObject object,String s){
        String value=null;
        if(object!=null){
            try{
                value=object.getString(s);
                value=value.replaceAll("%20"," ");
                value=value.replaceAll("%5B","[");
                value=value.replaceAll("%5D","]");
                value=value.replaceAll("%2F","/");
            }catch(JSONException e){
                e.getMessage();
            }
        }
        return value;
    }
    public static Double getJSONDouble(JSONObject object,String s){
        Double value=null;
        if(object!=null){
            try{
                value=object.getDouble(s);
            }catch(JSONException e){
                e.getMessage();
            }
        }
        return value;
    }
    public static Integer getJSONInt(JSONObject object,String s){
        Integer value=null;
        if(object!=null){
            try{
                value=object.getInt(s);
            }catch(JSONException e){
                e.getMessage();
            }
        }
        return value;
    }
    public static Long getJSONLong(JSONObject object,String s){
        Long value=null;
        if(object!=null){
            try{
                value=object.getLong(s);
            }catch(JSONException e){
                e.getMessage();
            }
        }
        return value;
    }
    public static Boolean getJSONBoolean(JSONObject object,String s){
        Boolean value=null;
        if(object!=null){
            try{
                value=object.getBoolean(s);
            }catch(JSONException e){
                e.getMessage();
            }
        }
        return value;
    }

    // Spotify Stuff

    public static void spotifyLoginAndExecute(final Activity a, Runnable spotifyFunction){
        // Stores the action to run after login, then on the UI thread either fetches a token
        // directly when a previous login completed or asks the user first. The action runs only
        // from onSpotifyResult once a token arrives; after a NO it stays stored until the next
        // call replaces it.
        _spotifyPostLoginFunction=spotifyFunction;
        final String state=getSpotifyLoginState();
        a.runOnUiThread(new Runnable() {
            public void run() {
                if (state != null && state.equals(STATE_COMPLETE)) {
                    MonoApp.getSpotifyToken(a);
                } else {
                    MonoApp.showSpotifyLoginChoiceDialog(a);
                }
            }
        });
    }

    private static boolean _spotifyLoginChoiceDialogShowing=false;

    /**
     * The showing flag blocks a second dialog while one is open and is cleared only by the YES and
     * NO buttons. YES records accepted and starts the login; NO records declined and stops the
     * spinner.
     */
    private static void showSpotifyLoginChoiceDialog(final Activity a){
        if(_spotifyLoginChoiceDialogShowing) return;
        a.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder=new AlertDialog.Builder(a);
                builder.setIcon(R.drawable.spotify120);
                builder.setTitle("Connect Mono to Spotify?");
                String message="If you don't have a Spotify account it's easy to create a free one - <i>hit YES and follow the instructions</i><br></br><br></br>Having access to Spotify" +
                        " curated playlists and top tracks is cool";
                // Html.fromHtml renders the italic text and the line breaks in the message.
                builder.setMessage(Html.fromHtml(message));
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MonoApp.setSpotifyState("accepted");
                        MonoApp.getSpotifyToken(a);
                        _spotifyLoginChoiceDialogShowing=false;
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MonoApp.setSpotifyState("declined");
                        BusySpin.stop();
                        _spotifyLoginChoiceDialogShowing=false;
                    }
                });

                AlertDialog spotifyChoiceDialog = builder.create();

                _spotifyLoginChoiceDialogShowing=true;
                spotifyChoiceDialog.show();
            }
        });
    }

    /**
     * State table: missing ("null") or accepted shows the choice dialog, complete fetches a token
     * without asking, and declined or any other value does nothing. A user who said YES but never
     * finished the login is therefore asked again.
     */
    public static void checkSpotifyOnStartup(Activity a) {
        String state = getSpotifyLoginState();
        if (state != null) {
            if (!state.equals("null") && !state.equals("accepted")) {
                if (state.equals(STATE_COMPLETE)) {
                    MonoApp.getSpotifyToken(a);
                }
            } else {
                MonoApp.showSpotifyLoginChoiceDialog(a);
            }
        }
    }

    /**
     * Turns plain message text into a full HTML page for a WebView: optional HTML escaping, a few
     * symbol replacements, newlines to <br/>, each http or https URL made into a grey link, runs
     * of breaks collapsed, and the result wrapped in a left-aligned white paragraph.
     */
    public String prepHtmlTextForWebView(String messageText,boolean escapeHtml){
        String mtxt=messageText;
        if(escapeHtml) mtxt= StringEscapeUtils.escapeHtml4(mtxt);
        mtxt=mtxt.replace("\u27A4","");
        mtxt=mtxt.replace("\u2019","'");
        mtxt=mtxt.replace("\n","<br/>");
        mtxt=mtxt.replace("\u25b6"," - ");
        mtxt=mtxt.replace("\u25ba"," - ");

        LinkedHashSet<String> httpSet=new LinkedHashSet<String>();
        String http=null,https=null;
        // A URL is the text after each "http:" up to the first line break or space; splitting on
        // "http:" never matches inside "https:", so secure links are collected by the second
        // split. The set drops duplicates and keeps first-seen order.
        String[] urlArray=mtxt.split("http:");
        if(urlArray.length>1) for(int i=1;i<urlArray.length;i++){
            http=urlArray[i].split("<br/>")[0].split(" ")[0];
            http="http:"+http;
            http=http.replace("<br/>","");
            httpSet.add(http);
        }
        urlArray=mtxt.split("https:");
        if(urlArray.length>1) for(int i=1;i<urlArray.length;i++){
            https=urlArray[i].split("<br/>")[0].split(" ")[0];
            https="https:"+https;
            https=https.replace("<br/>","");
            httpSet.add(https);
        }

        List<String> list = new ArrayList<String>(httpSet);
        Collections.sort(list, new UrlLengthComparator());

        // longest urls first, so a url that is a prefix of another is not replaced inside it
        int i=0;
        // Each URL is first swapped for a marker string plus its index, so the link markup
        // inserted later is not searched for URLs again.
        for(String nextUrl : list){
            mtxt=mtxt.replace(nextUrl,"asdklasdlkjasd"+i);
            i++;
        }

        i=0;
        for(String nextUrl : list){
            String fullUrl=nextUrl;
            String[] httpArray=nextUrl.split("http://");
            if(httpArray.length>1){
                nextUrl=httpArray[1];
            }else{
                httpArray=nextUrl.split("https://");
                if(httpArray.length>1){
                    nextUrl=httpArray[1];
                }
            }
            httpArray=nextUrl.split("www.");
            if(httpArray.length>1){
                nextUrl=httpArray[1];
            }
            httpArray=nextUrl.split("WWW.");
            if(httpArray.length>1){
                nextUrl=httpArray[1];
            }
            final String hiddenText="asdklasdlkjasd"+i;
            // <halfline> is a temporary tag; below it becomes a 2-pixel-high table row that spaces
            // each link from the text after it.
            String fixedUrl=" <a href=\""+fullUrl+"\" style=\"color:rgb(200,200,200)\">"+nextUrl+"</a> <halfline>";
            mtxt=mtxt.replace(hiddenText,fixedUrl);
            i++;
        }

        // Spaces after a line break are trimmed, longest runs first, then runs of two to four
        // breaks are merged into one.
        mtxt=mtxt.replace("<br/>    ","<br/>");
        mtxt=mtxt.replace("<br/>   ","<br/>");
        mtxt=mtxt.replace("<br/>  ","<br/>");
        mtxt=mtxt.replace("<br/> ","<br/>");
        mtxt=mtxt.replace("<br/><br/><br/><br/>","<br/>");
        mtxt=mtxt.replace("<br/><br/><br/>","<br/>");
        mtxt=mtxt.replace("<br/><br/>","<br/>");
        mtxt=mtxt.replace("<halfline><br/>","<halfline>");
        mtxt=mtxt.replace("<halfline>","<table><tr><td HEIGHT=\"2\"></td></tr></table>");

        String lineBreaks="";
        String htmlBegin="<html>";
        String htmlHead="<head></head>";
        String body="<body>";
        String pstart="<p style=\"text-align:left; color:white\">";
        String pend="</p>";
        String htmlEnd="</body></html>";

        // lineBreaks is empty, so the page is just the text inside the styled paragraph.
        mtxt=htmlBegin+htmlHead+body+pstart+lineBreaks+mtxt+pend+htmlEnd;
        return mtxt;
    }

    /**
     * Orders strings by length, longest first; a null on either side sorts as less.
     */
    private class UrlLengthComparator implements Comparator<String> {

        @Override
        public int compare(String lhs, String rhs) {
            if (lhs == null || rhs == null) {
                return -1;
            } else if (lhs.length() < rhs.length()) {
                return 1;
            } else if (lhs.length() > rhs.length()){
                return -1;
            }
            return 0;
        }
    }

    /**
     * Converts with the default display's metrics: 48 dp at density 2.0 gives 96 px, and the
     * result is truncated to an int.
     */
    public static int convertDpToPixels(int dp){

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)getApp().getSystemService(Context.WINDOW_SERVICE);

        if(windowManager !=null){
            Display display = windowManager .getDefaultDisplay();
            if(display!=null) {
                display.getMetrics(metrics);
            }
        }

        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);

        return px;
    }

    /**
     * Starts the spinner and passes the category as the type extra; the strings used in this class
     * are keys of mapOfMaps, such as "Last.fm: Genres".
     */
    public static void startCategoryActivity(Activity a, String category){
        BusySpin.start(a);
        Intent intent=new Intent(a,MonoCategoryActivity.class);
        intent.putExtra("type",category);
        a.startActivity(intent);
    }

    /**
     * On API 24 and later the flag form is used, with legacy mode matching the old one-argument
     * behaviour; older versions use the deprecated call.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        Spanned result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }

        return result;
    }

    public static void setSpotifyGenresSeeds(List<String> genreSeeds){_spotifyGenresSeeds=genreSeeds;}
    public static List<String> getSpotifyGenresSeeds(){return _spotifyGenresSeeds;}

    /**
     * Builds location once per process from the last known network fix, or failing that the GPS
     * fix; no new fix is requested. The first geocoded address gives up to three parts in this
     * order, sub-admin area, admin area and country code, joined by commas with empty parts
     * skipped, e.g. "A,B,C" or "B,C". Missing permission or a geocoder error leaves location null
     * so a later call tries again.
     */
    public static void fetchLocation(){
        if(location!=null) return;

        try {
            LocationManager locationManager = (LocationManager) _app.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager == null) {
                return;
            }

            Geocoder gCoder = new Geocoder(MonoApp.getApp(), Locale.getDefault());

            Location locGPS = null;
            locGPS = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (locGPS == null) {
                locGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            if (locGPS != null) {

                // Reverse geocoding needs a network, so without one the method returns and the
                // next call tries again.
                if(!isNetworkAvailable()){
                    return;
                }

                List<Address> addressList = gCoder.getFromLocation(locGPS.getLatitude(), locGPS.getLongitude(), 1);
                if (addressList != null && !addressList.isEmpty()) {
                    Address address = addressList.get(0);
                    if (address != null) {
                        String country = address.getSubAdminArea();
                        String state = address.getAdminArea();
                        String city = address.getCountryCode();

                        if (country != null && !country.isEmpty()) {
                            location = address.getSubAdminArea();
                        }

                        if (state != null && !state.isEmpty()) {
                            if (location == null) {
                                location = state;
                            } else {
                                location += "," + state;
                            }
                        }

                        if (city != null && !city.isEmpty()) {
                            if (location == null) {
                                location = city;
                            } else {
                                location += "," + city;
                            }
                        }
                    }
                }
            }
        } catch(SecurityException e){
            e.getMessage();
        }catch(IOException e){
            e.getMessage();
        }
    }

    /**
     * True only when there is an active network that reports itself connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)_app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ((ni != null) && ni.isConnected());
        }
        return false;
    }

    /**
     * Gate for online features: needs a network and subscribedToMono. Offline shows a "No Data
     * Connection" toast, online but unsubscribed shows the subscription dialog; both return false.
     */
    public static boolean checkConnection(Activity a) {
        if(MonoApp.isNetworkAvailable()){
            if(MonoApp.subscribedToMono){
                return true;
            } else {
                showSubscriptionDialog(a);
            }
        } else {
            MonoContext.toastThis("No Data Connection");
        }
        return false;
    }

    /**
     * Starts the key fetch with the subscription check, then stops the spinner straight away;
     * getKeys is asynchronous, so the spinner stops before the keys arrive.
     */
    static void register(final Activity a){
        getKeys(a,true);

        a.runOnUiThread(new Runnable() {
            public void run() {
                BusySpin.stop();
            }
        });
    }

    public synchronized Tracker getDefaultTracker() {
        return null;
    }


    /**
     * All five items share id 0, so clicks are told apart by title. Album charts open the category
     * screen; the others open further submenus.
     */
    private static void buildTopLevelBillboardMenu(final Activity a, final View anchorView){
        PopupMenu pop=_createPopupMenu(a,anchorView);
        Menu menu=pop.getMenu();
        menu.add(0,0,0,"Song Charts ..").setIcon(R.drawable.sc_billboard48);
        menu.add(0,0,0,"Album Charts ..").setIcon(R.drawable.sc_billboard48);
        menu.add(0,0,0,"Artist Charts ..").setIcon(R.drawable.sc_billboard48);
        menu.add(0,0,0,"Year End Song Charts ..").setIcon(R.drawable.sc_billboard48);
        menu.add(0,0,0,"Greatest All Time Song Charts ..").setIcon(R.drawable.sc_billboard48);
        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick ( MenuItem item){
                String action=item.toString();
                int actionId=-1;
                switch(action){
                    case "Song Charts ..":{actionId=0;break;}
                    case "Album Charts ..":{actionId=1;break;}
                    case "Artist Charts ..":{actionId=2;break;}
                    case "Year End Song Charts ..":{actionId=3;break;}
                    case "Greatest All Time Song Charts ..":{actionId=4;break;}
                }
                switch(actionId){
                    case 0:{buildBillboardSongChartsMenu(a,anchorView);break;}
                    case 1:{MonoApp.startCategoryActivity(a, "Billboard: Album Charts");break;}
                    case 2:{buildBillboardTopArtistsMenu(a,anchorView);break;}
                    case 3:{buildBillboardYearEndMenu(a,anchorView);break;}
                    case 4:{buildBillboardGreatestAllTimeSongsMenu(a,anchorView);break;}
                }
                return true;
            }
        });
        pop.show();
    }

    /**
     * One item per key of topBillboardTrackCharts; a click looks up the chart id by its title and
     * prefixes the list title with "Billboard: ".
     */
    private static void buildBillboardSongChartsMenu(final Activity a, final View anchorView){
        PopupMenu pop=_createPopupMenu(a,anchorView);
        Menu menu=pop.getMenu();
        for(Map.Entry<String, String> entry : topBillboardTrackCharts.entrySet()){
            String element=entry.getKey();
            menu.add(0,0,0,element).setIcon(R.drawable.sc_billboard48);
        }
        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick ( MenuItem item){
                String action=item.toString();
                String chartStr=topBillboardTrackCharts.get(action);
                action="Billboard: "+action;
                BusySpin.start(a);
                BillboardFetcher f=new BillboardFetcher(action, chartStr, null);
                f.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;
            }
        });
        pop.show();
    }

    /**
     * Like the song charts menu, with the list title prefixed "Billboard: All-Time Greatest ".
     */
    private static void buildBillboardGreatestAllTimeSongsMenu(final Activity a, final View anchorView){
        PopupMenu pop=_createPopupMenu(a,anchorView);
        Menu menu=pop.getMenu();
        for(Map.Entry<String, String> entry : billboardGreatestAllTimeSongCharts.entrySet()){
            String element=entry.getKey();
            menu.add(0,0,0,element).setIcon(R.drawable.sc_billboard48);
        }
        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick ( MenuItem item){
                String action=item.toString();
                String chartStr=billboardGreatestAllTimeSongCharts.get(action);
                action="Billboard: All-Time Greatest "+action;
                BusySpin.start(a);
                BillboardFetcher f=new BillboardFetcher(action, chartStr,null);
                f.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;
            }
        });
        pop.show();
    }

    /**
     * Years run from last year down to 2006, newest first; choosing one opens a second menu with
     * that year's charts.
     */
    private static void buildBillboardYearEndMenu(final Activity a, final View anchorView){
        PopupMenu pop=_createPopupMenu(a,anchorView);
        Menu menu=pop.getMenu();
        Calendar now=Calendar.getInstance();
        for(Integer year=now.get(Calendar.YEAR)-1;year>=2006;year--){
            menu.add(0,0,0,year.toString()).setIcon(R.drawable.sc_billboard48);
        }
        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick ( MenuItem item){
                final String action = item.toString();
                final String year=action;
                // The title is parsed back to an int for the per-chart year checks below.
                final int nyear = Integer.parseInt(year);
                final PopupMenu pop=_createPopupMenu(a,anchorView);
                final Menu menu=pop.getMenu();
                for (Map.Entry<String, String> entry : billboardYearEndSongCharts.entrySet()) {
                    final String element =  entry.getKey();
                    // the Twitter and Streaming charts only exist from 2014 and 2013 on
                    if (element != null&&(!(element.equals("Top Twitter")||element.equals("Top Streaming"))
                            ||element.equals("Top Twitter")&&nyear>=2014
                            ||element.equals("Top Streaming")&&nyear>=2013)) {
                        menu.add(0, 0, 0, element).setIcon(R.drawable.sc_billboard48);
                    }
                }
                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick ( MenuItem chartItem){
                        String chartAction=chartItem.toString();
                        // Chart path is year-end/<year>/<chart id>, so choosing 2015 gives
                        // "year-end/2015/" plus the map value for the chosen title; the list title
                        // carries the year in <small> markup.
                        String cat="year-end/"+year+"/"+billboardYearEndSongCharts.get(chartAction);
                        chartAction="Billboard: "+chartAction+"<small> ("+year+" year end)</small>";
                        BusySpin.start(a);
                        BillboardFetcher f=new BillboardFetcher(chartAction,cat,null);
                        f.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        return true;
                    }
                });
                pop.show();
                return true;
            }
        });
        pop.show();
    }

    /**
     * Each map value is a pair of year and chart id handed to BillboardArtistsFetcher.
     */
    private static void buildBillboardTopArtistsMenu(final Activity a, final View anchorView){
        PopupMenu pop=_createPopupMenu(a,anchorView);
        Menu menu=pop.getMenu();
        for(Map.Entry<String, String[]> entry : billboardTopArtistCharts.entrySet()){
            String element=entry.getKey();
            menu.add(0,0,0,element).setIcon(R.drawable.sc_billboard48);
        }
        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick ( MenuItem item){
                String[] values=billboardTopArtistCharts.get(item.toString());
                String myYear=values[0];
                String chart=values[1];
                BusySpin.start(a);
                new BillboardArtistsFetcher(a,myYear,chart).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;
            }
        });
        pop.show();
    }


    /**
     * On API 25 and later replaces the dynamic launcher shortcuts with four fixed ones, ids id1 to
     * id4, each opening its screen with FLAG_ACTIVITY_CLEAR_TASK. Calling it again replaces rather
     * than adds them, and any exception is swallowed.
     */
    public static void addAppShortcuts(MonoHomeActivity a){
        if(Build.VERSION.SDK_INT>=25){
            try {
                ShortcutManager shortcutManager = _app.getSystemService(ShortcutManager.class);
                List<ShortcutInfo> shortcuts = new ArrayList<>();
                shortcuts.add(new ShortcutInfo.Builder(_app, "id1").setShortLabel("What's On?").setLongLabel("What's On?").setIcon(Icon.createWithResource(_app, R.drawable.sc_songkick)).setIntent(new Intent(Intent.ACTION_MAIN, Uri.EMPTY, a, MonoEventLocActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)).build());
                shortcuts.add(new ShortcutInfo.Builder(_app, "id2").setShortLabel("Top Tracks").setLongLabel("Top Tracks").setIcon(Icon.createWithResource(_app, R.drawable.sc_soundcloud)).setIntent(new Intent(Intent.ACTION_MAIN, Uri.EMPTY, a, SoundCloudTopTrackFetcherWrapperActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)).build());
                shortcuts.add(new ShortcutInfo.Builder(_app, "id3").setShortLabel("Categories").setLongLabel("Categories").setIcon(Icon.createWithResource(_app, R.drawable.sc_spotify)).setIntent(new Intent(Intent.ACTION_MAIN, Uri.EMPTY, a, MonoSpotifyCategoryActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)).build());
                shortcuts.add(new ShortcutInfo.Builder(_app, "id4").setShortLabel("Top Tracks").setLongLabel("Top Tracks").setIcon(Icon.createWithResource(_app, R.drawable.sc_lastfm)).setIntent(new Intent(Intent.ACTION_MAIN, Uri.EMPTY, a, LastFmTopTrackFetcherWrapperActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)).build());

                if (shortcutManager != null) {
                    shortcutManager.setDynamicShortcuts(shortcuts);
                }
            }catch(Exception e){
                e.getMessage();
            }
        }
    }
}
