/*
 * Lets the user search SoundCloud users by name, then loads the chosen user's playlists and shows
 * them under four fixed rows: user, tracks, reposts and likes. Typing in the search field starts
 * an autocomplete fetcher that fills a suggestion list. Picking a suggestion, or pressing Done or
 * Next, calls _fetchPlaylists. That method resolves the permalink to a user id and downloads the
 * playlists on a background thread, then rebuilds the rows on the UI thread. The _fetching flag
 * lets only one fetch run at a time, and _pendingUser holds one queued request. The current user
 * is saved to SharedPreferences and restored when the view is created, and tapping a row opens the
 * profile or loads that row's tracks.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonoSoundCloudPlaylistActivity extends Fragment
{
    /**
     * Preference keys for the name and permalink; the other user fields use literal keys, which
     * must match between _restoreUser and _saveUser.
     */
    private static String SOUNDCLOUDPLAYLISTUSER = "SoundCloudPlaylistUser";
    private static String SOUNDCLOUDPLAYLISTPERMALINK = "SoundCloudPlaylistPermalink";

    private EditText _user;
    private ListView _userList;
    private ListView _theList;
    private ArrayList<UserPlaylist> _playlistList;
    private ArrayAdapter<UserPlaylist> adapter;
    private TextView _footerText;

    private Boolean _done;
    private static int _start = 0;
    private static int _count = 20;
    /**
     * True from the start of a playlist fetch until its result is posted back on the UI thread, or
     * until the fetching thread finds the fragment detached; setFetching and resetFetching also
     * change it.
     */
    private Boolean _fetching;
    /**
     * The user whose rows are shown; a clicked suggestion replaces it, while the editor action
     * overwrites its name and permalink in place.
     */
    private SoundCloudUserItem _scuser;
    /**
     * At most one queued user; a later request made during the same running fetch overwrites an
     * earlier one.
     */
    private SoundCloudUserItem _pendingUser;
    /**
     * Written by the background thread in _fetchUserPlaylists and read right after on that same
     * thread; it stays null when a response is empty or fails to parse.
     */
    private ArrayList<UserPlaylist> _newRows;
    private int BUSY_COLOR;
    private int FREE_COLOR;
    private int LIGHT_COLOR;
    /**
     * _hasFocus and _selected gate autocomplete: a search runs only while the field has focus and
     * no suggestion is being applied.
     */
    private Boolean _hasFocus;
    private Boolean _selected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.scplaylist, container, false);

        _fetching = false;
        _done = false;
        _selected = false;
        _hasFocus = false;

        _scuser = new SoundCloudUserItem();

        // Colors
        BUSY_COLOR = getResources().getColor(R.color.textviewbusy);
        FREE_COLOR = getResources().getColor(R.color.textviewfree);
        LIGHT_COLOR = getResources().getColor(R.color.textviewlight);

        _playlistList = new ArrayList<UserPlaylist>();
        // The adapter wraps _playlistList itself, so every change to that list is followed by
        // notifyDataSetChanged to redraw.
        adapter = new SoundCloudPlaylistArrayAdapter(getActivity(), _playlistList);
        
        // The Playlist
        _theList = (ListView) view.findViewById(R.id.thelist);
        _theList.setAdapter(adapter); 
        registerForContextMenu(_theList);
        _theList.setItemsCanFocus(false);
        
        _theList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }
 
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Index just past the last visible row; for example, first visible 10 and 8
                // visible give 18, so with 18 rows in all the test holds once the bottom row is on
                // screen, no fetch is running and _done is false.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if((totalItemCount != 0) && (lastInScreen > 0) && (lastInScreen >= totalItemCount) && (!_fetching) && (!_done))
                {
                }   
            }
        });

        // Auto-complete user list
        _userList = (ListView) view.findViewById(R.id.userlist);
        // Stays hidden until the autocomplete fetcher fills it, and is hidden again once a
        // selection or fetch completes.
        _userList.setVisibility(View.INVISIBLE);

        // The footer shows END; resetFetching writes the same text back after a search.
        View footerView =  LayoutInflater.from(_userList.getContext()).inflate(R.layout.autocompletefooter, null, false);
        _footerText = (TextView)footerView.findViewById(R.id.tv);
        _footerText.setText(Html.fromHtml(String.format("<i><small>END</small></i>")));
        _userList.addFooterView(footerView);

        _userList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id)
            {
                // The footer was added without data, so tapping END gives null here and the
                // handler stops.
                _scuser = (SoundCloudUserItem)av.getItemAtPosition(position);
                if (_scuser == null)
                    return;

                // Set before setText so afterTextChanged does not start a new search for the
                // chosen name; it is cleared once the fetch has been started, since the fetch
                // itself runs on another thread.
                _selected = true;
                BusySpin.start(getContext(), 0);

                if (_fetcher != null)
                    _fetcher.hideMenu(); 

                _user.setText(_scuser.username);
                // Moves the cursor to the end of the inserted name.
                _user.setSelection(_user.getText().length());
                _userList.setVisibility(View.INVISIBLE);

                _done = false;
                _playlistList.clear();
     
                _fetchPlaylists(_scuser, true);

                _selected = false;
            }
        });

        // Trigger action on focus
        _user = (EditText)view.findViewById(R.id.usersearch);
        _user.setOnFocusChangeListener(new View.OnFocusChangeListener() 
        {
            @Override
            public void onFocusChange(View arg0, boolean focus)
            {
                // Remembering focus keeps the TextWatcher from searching when the text is changed
                // by code while the field is not focused.
                _hasFocus = focus;
                if ((_hasFocus) && (!_selected))
                    _buildList();
            }
        });

        _user.addTextChangedListener(new TextWatcher() 
        {
            public void afterTextChanged(Editable s) 
            {
                if ((_hasFocus) && (!_selected))
                    _buildList();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // On first creation the arguments bundle may supply the user, with saved preferences as
        // the fallback when it gives no name; on recreation only the preferences are read, because
        // onSaveInstanceState writes the user there rather than into the bundle.
        if (savedInstanceState == null)
        {
            Bundle extras = getArguments();
            if(extras != null)
            {
                _scuser.fromBundle(extras);
            }

            if(_scuser.username == null)
            {
                _restoreUser();
            }
        }
        else
        {
            _restoreUser();
        }

        // Shows the restored name; the TextWatcher this triggers searches only if _hasFocus is
        // already true.
        _user.setText(_scuser.username);
        _user.setSelection(_user.getText().length());
        _user.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Done and Next submit the typed text as a new user; returning true consumes every
                // editor action, including those ignored here.
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    _done = false;
                    _playlistList.clear();
                    // The typed name is looked up as the permalink of the new user.
                    _scuser.username = v.getText().toString();
                    _scuser.permalink = _scuser.username;
                    _fetchPlaylists(_scuser, true);
                }
 
                return true;
            }
        });

        // Clears any spinner left running, then loads playlists for the initial user;
        // _fetchPlaylists also saves that user to preferences.
        BusySpin.stop();
        _fetchPlaylists(_scuser, false);

        return view;
    }

    /**
     * Fills _scuser from preferences: name and permalink default to "demo.user", URL and avatar to
     * null, and the four counts go through _getIntLong, which gives 0 for a missing key.
     */
    private void _restoreUser()
    {
        if (_scuser != null)
        {
            SharedPreferences prefs = Util.getSharedPreferences(MonoApp.getApp());
            _scuser.username = prefs.getString(SOUNDCLOUDPLAYLISTUSER, "demo.user");
            _scuser.permalink = prefs.getString(SOUNDCLOUDPLAYLISTPERMALINK, "demo.user");

            _scuser.url = prefs.getString("SoundCloudUserURL", null);
            _scuser.avatar = prefs.getString("SoundCloudUserAvatar", null);

            _scuser.trackCount = _getIntLong(prefs, "SoundCloudUserTrackCount");
            _scuser.likesCount = _getIntLong(prefs, "SoundCloudUserLikesCount");
            _scuser.playlistCount = _getIntLong(prefs, "SoundCloudUserPlaylistCount");
            _scuser.followersCount = _getIntLong(prefs, "SoundCloudUserFollowersCount");
        }    
    }

    /**
     * Reads a count stored as either int or long: getInt throws ClassCastException for a long, so
     * the long is read and cast, which keeps only its low 32 bits. A long 5 yields 5, a missing
     * key yields 0, and a value of any other type yields null.
     */
    private Integer _getIntLong(SharedPreferences prefs, String key)
    {
        Integer val;

        try
        {
            val = prefs.getInt(key, 0);
        }
        catch (ClassCastException e)
        {
            try
            {
                val = (int) prefs.getLong(key, 0);
            }
            catch (ClassCastException e1)
            {
                val = null;
            }
        }

        return(val);
    }

    /**
     * Mirror of _restoreUser; counts are written as ints, so the next restore succeeds on the
     * first getInt; commit writes synchronously.
     */
    private void _saveUser()
    { 
        if (_scuser != null)
        {
            SharedPreferences prefs = Util.getSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(SOUNDCLOUDPLAYLISTUSER, _scuser.username);
            editor.putString(SOUNDCLOUDPLAYLISTPERMALINK, _scuser.permalink);

            editor.putString("SoundCloudUserURL", _scuser.url);
            editor.putString("SoundCloudUserAvatar", _scuser.avatar);

            editor.putInt("SoundCloudUserTrackCount", _scuser.trackCount);
            editor.putInt("SoundCloudUserLikesCount", _scuser.likesCount);
            editor.putInt("SoundCloudUserPlaylistCount", _scuser.playlistCount);
            editor.putInt("SoundCloudUserFollowersCount", _scuser.followersCount);

            editor.commit();
        }   
    }

    /**
     * Autocomplete state: the running fetcher, the list it fills, and the page number, which
     * _buildList always resets to 0.
     */
    private SoundcloudUserCompleteFetcher _fetcher;
    private LinkedList<SoundCloudUserItem> _items;
    private int _page;

    /**
     * Needs at least two non-blank characters: "a" hides the suggestions, while "ab" cancels any
     * running fetcher and starts a new one. Only the latest query's fetcher therefore keeps
     * running, and each gets a fresh list.
     */
    private void _buildList()
    {
        String user = _user.getText().toString().trim();

        if (user.length() > 1)
        {
            if (_fetcher != null)
                _fetcher.cancel(true);

            _items = new LinkedList<SoundCloudUserItem>();

            _page = 0;
            _fetcher = new SoundcloudUserCompleteFetcher(_items, _userList, _footerText, null, user, _page, this, 0, 0);
            _fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);               
        }
        else
        {
            _userList.setVisibility(View.INVISIBLE);
        }          
    }

    /**
     * The user is persisted to preferences instead of outState, and onCreateView reads it back
     * from there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        _saveUser();
    }
   
    /**
     * Get the user name
     */
    public String getUser()
    {
        return(_user.getText().toString());
    }

    /**
     * Show User Playlists on thread
     */
    private void  _fetchPlaylists(final SoundCloudUserItem user, final boolean collapse)
    {
        // The _fetching flag allows only one playlist fetch at a time. When user is null or a
        // fetch is already running, the list is emptied and shown empty instead; a user asked
        // for during a running fetch is fetched once that fetch ends.
        if ((user != null) && (!_fetching))
        {
            // Saving before the thread starts means preferences hold the requested user even if
            // the fetch fails.
            _saveUser();

            _fetching = true;

            BusySpin.start(getActivity());
            
            // A new thread per fetch keeps both network requests off the UI thread; only the final
            // list update is posted back.
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    _fetchUserPlaylists(user);
                    final ArrayList<UserPlaylist> rows = _newRows;

                    // Cleared on the UI thread when the list is updated, or here when the
                    // fragment is detached.

                    Activity activity = getActivity();
                    // getActivity returns null once the fragment is detached, and then no view is
                    // touched.
                    if (activity != null)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                _fetching = false;
                                BusySpin.stop();
                                // The suggestions and keyboard are hidden whether or not the fetch
                                // produced rows.
                                _userList.setVisibility(View.INVISIBLE);
                                InputMethodManager imm = (InputMethodManager)MonoApp.getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(_user.getWindowToken(), 0);  

                                // _fetching is cleared first so a queued user starts at once
                                // instead of being queued again; its fetch makes these rows stale,
                                // so they are not drawn.
                                if (_fetchPendingUser())
                                    return;
                                // When rows is null the list keeps whatever it held; otherwise the
                                // order is user, tracks, reposts, likes, then playlists in
                                // response order.
                                if (rows != null)
                                {
                                    _playlistList.clear();
                                    _addUserRow(user);
                                    _addTracksRow(user);
                                    _addRepostsRow(user);
                                    _addLikesRow(user);
                                    _playlistList.addAll(rows);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    else
                    {
                        _fetching = false;
                    }
                }
            };
            thread.start();
        }
        else
        {
            // While another fetch runs, the request is remembered and the list is shown empty
            // until it starts.
            if (user != null)
                _pendingUser = user;
            _playlistList.clear();
            BusySpin.stop();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts the fetch of a user asked for while another fetch ran; false when there is none.
     */
    private boolean _fetchPendingUser()
    {
        // Cleared before the call, so if _fetchPlaylists finds a fetch still running and queues
        // the user again, that queued value is kept.
        if (_pendingUser == null)
            return false;
        SoundCloudUserItem next = _pendingUser;
        _pendingUser = null;
        _fetchPlaylists(next, true);
        return true;
    }

    /**
     * Makes two requests: the resolve call turns the permalink into a user object, giving its id
     * and profile URL, and then the playlists of that id are read. Both the id and the URL are
     * written onto the passed user, which is shared with the UI thread.
     */
    private void _fetchUserPlaylists(SoundCloudUserItem user)
    {
        _newRows = null;
        if ((user != null) && (user.permalink != null))
        {
            int id;
            String soundCloudIdURL = "https://api.soundcloud.com/resolve.json?url=http://soundcloud.com/";

            String url = soundCloudIdURL + user.permalink + "&client_id=" + MonoApp.monoKeys.soundcloud;
            // Spaces become %20, so a permalink "dj name" is sent as "dj%20name".
            url = url.replaceAll(" ", "%20");

            try
            {
                String json = null;
                JSONObject jsonObj = null;
                json = MonoApp.httpGet(url);

                if ((json != null) && (!json.isEmpty()))
                {
                    jsonObj = new JSONObject(json);

                    id = MonoApp.getJSONInt(jsonObj, "id");
                    user.id = Integer.toString(id);
                    user.url = MonoApp.getJSONString(jsonObj, "permalink_url");

                    String soundCloudPlaylistURL = "https://api.soundcloud.com/users/" + user.id;

                    url = soundCloudPlaylistURL + "/playlists.json?client_id=" + MonoApp.monoKeys.soundcloud;
    
                    json = MonoApp.httpGet(url);
                    JSONArray jsonArray = null;

                    if ((json != null) && (!json.isEmpty()))
                    {
                        jsonArray = new JSONArray(json);

                        _newRows = new ArrayList<UserPlaylist>();

                        UserPlaylist pitem = null;
                        String created;
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            jsonObj = (JSONObject)jsonArray.get(i);
                            if (jsonObj != null)
                            {
                                pitem = new UserPlaylist(user);
                                pitem.user = user.username;
                                pitem.title = MonoApp.getJSONString(jsonObj, "title");
                                pitem.trackCount = MonoApp.getJSONInt(jsonObj, "track_count");
                                pitem.imageURL = MonoApp.getJSONString(jsonObj, "artwork_url");
                                // Playlists without artwork fall back to their owner's avatar.
                                if (pitem.imageURL == null)
                                {
                                    JSONObject userJSON = MonoApp.getJSONObject(jsonObj, "user");
                                    pitem.imageURL = MonoApp.getJSONString(userJSON, "avatar_url");
                                }
                                // Tracks are kept as raw JSON and turned into a playlist only when
                                // the row is tapped, in _showPlaylist.
                                pitem.tracks =  MonoApp.getJSONArray(jsonObj, "tracks");
                                
                                created = MonoApp.getJSONString(jsonObj, "created_at");
                                if ((created != null) && (!created.isEmpty()))
                                {
                                    // Only the text before the first space is kept, in the form
                                    // getDate parses with yyyy/MM/dd.
                                    String[] stuff = created.split(" ");
                                    pitem.creationDate = stuff[0];
                                }                                        
                                
                                _newRows.add(pitem);
                            }
                        } 
                    }
                }
            }
            catch (Exception e)
            {
                // Errors are printed and the spinner is stopped, and it is stopped again below on
                // every path.
                e.printStackTrace();
                BusySpin.stop();
            }

            BusySpin.stop();
        }
        else
        {
            BusySpin.stop();
        }
    }

    /**
     * The likes, reposts and tracks rows share a placeholder image and carry no tracks; their type
     * alone decides what getDisplayText shows and which fetcher _showPlaylist starts.
     */
    private void _addLikesRow(SoundCloudUserItem user)
    {
        UserPlaylist pitem = new UserPlaylist(user);
        pitem.setType("Likes");
        pitem.user = user.username;
        pitem.title = "Likes";
        pitem.trackCount = 0;
        pitem.imageURL = "http://assets.example/img/soundcloud.png";
        pitem.tracks = null;
        pitem.creationDate = null;                                        
        _playlistList.add(pitem);
    }      

    private void _addRepostsRow(SoundCloudUserItem user)
    {
        UserPlaylist pitem = new UserPlaylist(user);
        pitem.setType("Reposts");
        pitem.user = user.username;
        pitem.title = "Reposts";
        pitem.trackCount = 0;
        pitem.imageURL = "http://assets.example/img/soundcloud.png";
        pitem.tracks = null;
        pitem.creationDate = null;                                        
        _playlistList.add(pitem);
    }      

    private void _addTracksRow(SoundCloudUserItem user)
    {
        UserPlaylist pitem = new UserPlaylist(user);
        pitem.setType("Tracks");
        pitem.user = user.username;
        pitem.title = "Tracks";
        pitem.trackCount = 0;
        pitem.imageURL = "http://assets.example/img/soundcloud.png";
        pitem.tracks = null;
        pitem.creationDate = null;                                        
        _playlistList.add(pitem);
    }      

    /**
     * The header row, of type Title, uses the avatar as its image and copies the permalink shown
     * under the name.
     */
    private void _addUserRow(SoundCloudUserItem user)
    {
        UserPlaylist pitem = new UserPlaylist(user);
        pitem.setType("Title");
        pitem.user = user.username;
        pitem.permalink = user.permalink;
        pitem.title = "User";
        pitem.trackCount = 0;
        pitem.imageURL = user.avatar;
        pitem.tracks = null;
        pitem.creationDate = null;                                        
        _playlistList.add(pitem);
    }    

    /**
     * Package-level hooks for other classes; resetFetching also restores the END footer and starts
     * any queued user.
     */
    void setFetching() { _fetching = true; }
    void resetFetching()
    { 
        _fetching = false; 
        _footerText.setText(Html.fromHtml(String.format("<i><small>END</small></i>")));
        _fetchPendingUser();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // Every menu item is passed to MonoContext.actionChoice and reported as handled.
        MonoContext.actionChoice(itemId, getActivity(), null, null);
        return(true); 
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // Reinitializes the app on each resume, clears _done and redraws the rows.
        MonoApp.reinitialize(getActivity());

        _done = false;
        adapter.notifyDataSetChanged(); 
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }   

    /**
     * One list row: a real playlist by default, or one of the four fixed kinds chosen with
     * setType.
     */
    private class UserPlaylist
    {
        public SoundCloudUserItem scuser;
        public String user;
        public String permalink;
        public String title;
        public String type;
        public String creationDate;
        public Integer trackCount;
        public String imageURL;
        public JSONArray  tracks;

        public UserPlaylist(SoundCloudUserItem u)
        {
            scuser = u;
            user = null;
            permalink = null;
            title = null;
            type = "Playlist";
            creationDate = null;
            trackCount = 0;
            imageURL = null;
            tracks = null;
        }

        /**
         * Builds HTML by type: a playlist titled "Mix" with 12 tracks and no creation date becomes
         * "Mix<br></br><small>12 tracks</small>". The tracks row reads the count from the
         * fragment's _scuser, not from its own scuser, and an unknown type shows empty text.
         */
        public Spanned getDisplayText()
        {
            String html = "";

            if (type.equals("Playlist"))
            {
                html = title + "<br></br><small>" + Long.toString(trackCount);
                html += " tracks";
                if ((creationDate != null) && (!creationDate.isEmpty()))
                {
                    html += ", " + getDate();
                }
                html += "</small>";
            }
            else if (type.equals("Likes"))
            {
                html = "LIKES";
            }
            else if (type.equals("Reposts"))
            {
                html = "REPOSTS";
            }
            else if (type.equals("Tracks"))
            {
                html = "TRACKS (" + _scuser.trackCount + ")";
            }
            else if (type.equals("Title"))
            {
                html = "<b>" + user + "</b><br></br><small>" + permalink + "<br></br><a href=\"" + scuser.url + "\">" + scuser.url + "</a></small>";
            }

            return (Html.fromHtml(html));
        }

        public void setType(String t)
        {
            type = t;
        }

        /**
         * Reparses the kept creation text from yyyy/MM/dd into MM-dd-yy.
         */
        public String getDate()
        {
            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy/MM/dd");
            SimpleDateFormat targetFormat = new SimpleDateFormat("MM-dd-yy");

            Date date = null;
            try
            {
                date = originalFormat.parse(creationDate);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            return (targetFormat.format(date));
        }
    }

    /**
     * Recycles row views through a PlaylistHolder tag; every bind resets the background to
     * FREE_COLOR because a recycled row may still show the BUSY_COLOR set by an earlier tap.
     */
    private class SoundCloudPlaylistArrayAdapter extends ArrayAdapter<UserPlaylist>
    {
        private LayoutInflater inflater;
                                                         
        public SoundCloudPlaylistArrayAdapter(Context context, List<UserPlaylist> objects)
        {
            super(context, R.layout.playlistdbrow, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            UserPlaylist pitem = getItem(position);

            TextView textView;
            ImageView imageView;
            RelativeLayout row;

            if (view == null)
            {
                view = inflater.inflate(R.layout.scplaylistrow, null);
                textView = (TextView)view.findViewById(R.id.rowTextView);
                // Padding is set only on fresh inflation; recycled rows keep it.
                textView.setPadding(5, 2, 5, 2);
                imageView = (ImageView)view.findViewById(R.id.rowImageView);
                row = (RelativeLayout)view.findViewById(R.id.row);
                view.setTag(new PlaylistHolder(row, textView, imageView));
            }
            else
            {
                PlaylistHolder holder = (PlaylistHolder)view.getTag();    
                row = holder.getRow();
                imageView = holder.getImageView();
                textView = holder.getTextView();
            }

            if ((textView != null) && (imageView != null))
            {
                row.setBackgroundColor(FREE_COLOR); 

                // Tagging the views with the current item lets the click handlers read the row now
                // shown, not the one bound when a recycled view was first created.
                imageView.setTag(pitem);   
                imageView.setOnClickListener(null);
                imageView.setOnClickListener(new View.OnClickListener()
                {   
                   @Override
                   public void onClick(View v)
                   {
                   }
                }); 

                textView.setTag(pitem);   
                textView.setOnClickListener(new View.OnClickListener()
                {   
                   @Override
                   public void onClick(View v)
                   {
                       UserPlaylist pitem = (UserPlaylist)v.getTag();
                       // The tapped row turns BUSY_COLOR until it is next bound.
                       if (pitem != null)
                       {
                           ((View)v.getParent()).setBackgroundColor(BUSY_COLOR); 

                           // The header opens the profile URL through ACTION_VIEW; other rows show
                           // a spinner and load their tracks.
                           if (pitem.type.equals("Title"))
                           {
                               Intent i = new Intent(Intent.ACTION_VIEW);
                               i.setData(Uri.parse(pitem.scuser.url));
                               startActivity(i);
                           }
                           else
                           {
                               BusySpin.start(getActivity());
                               _showPlaylist(pitem);
                           }
                       }
                   }
                });

                // Loads the row image from its URL with rounded corners.
                MonoApp.displayImageRounded(pitem.imageURL, imageView);
                textView.setText(pitem.getDisplayText());
            }

            return(view);
        }
    }

    /**
     * Playlist rows turn their stored JSON tracks into a playlist at once and open it. The other
     * three kinds start a fetcher on the thread pool for the fragment's _scuser, not the row's
     * user. The reposts fetch relies on the id set by the last resolve request, and a finished
     * fetch comes back through setLikes.
     */
    private void _showPlaylist(UserPlaylist pitem)
    {
        MonoPlaylist _tl = new MonoPlaylist("SoundCloud");

        _tl.setListType("'" + pitem.user + "' Playlist: " + pitem.title);

        if (pitem.type.equals("Playlist"))
        {
            SoundCloudExploreListFetcher.addJSONTracksToPlaylist(pitem.tracks, _tl, "bla");
            MonoApp.startMonoPlaylistActivity(_tl);
        }
        else if (pitem.type.equals("Likes"))
        {
            BusySpin.start(getActivity()); 
            SoundCloudLikesFetcher likes = new SoundCloudLikesFetcher(this, "Likes", _scuser);
            likes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else if (pitem.type.equals("Reposts"))
        {
            BusySpin.start(getActivity());
            SoundCloudRepostsFetcher reposts = new SoundCloudRepostsFetcher(this, _scuser.username, _scuser.id);
            reposts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else if (pitem.type.equals("Tracks"))
        {
            BusySpin.start(getActivity()); 
            SoundCloudLikesFetcher likes = new SoundCloudLikesFetcher(this, "Tracks", _scuser);
            likes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    private static class PlaylistHolder
    {
        private RelativeLayout _row;
        private ImageView _imageView;
        private TextView _textView;

        public PlaylistHolder(RelativeLayout row, TextView textView, ImageView imageView)
        {
            _row = row;
            _imageView = imageView;
            _textView = textView;
        }

        public RelativeLayout getRow()
        {
            return(_row);
        }

        public TextView getTextView()
        {
            return(_textView);
        }

        public ImageView getImageView()
        {
            return(_imageView);
        }
    }

    /**
     * Opens a finished playlist on the UI thread; nothing happens once the fragment is detached,
     * and exceptions from opening are swallowed.
     */
    public void setLikes(final MonoPlaylist pl)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        MonoApp.startMonoPlaylistActivity(pl);
                    }
                    catch (Exception e) { }
                }
            });
        }
    }
}
