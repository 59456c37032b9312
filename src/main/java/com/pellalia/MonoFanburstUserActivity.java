/*
 * Lets the user search Fanburst users by name and pick one to list their tracks. Each change to
 * the lookup field starts a worker thread that calls the search endpoint. The JSON reply is handed
 * to the UI thread, which refills the shared _userList and notifies the adapter. A sequence
 * counter discards replies from lookups that a newer keystroke has replaced. The lookup text is
 * kept in shared preferences, so the last search is restored and run again in onCreate.
 * FBUserListArrayAdapter binds each FanburstUser to a recycled row through FBUserHolder: the
 * avatar opens an image popup, and the name opens a menu whose tracks item starts a
 * FanburstTrackFetcher.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonoFanburstUserActivity extends AppCompatActivity {
    private EditText _user;
    private ListView _theList;
    private ArrayAdapter<FanburstUser> adapter;
    /**
     * Backing list handed to the adapter, so the adapter shows exactly this list; it is only
     * cleared and refilled inside the runnable that _buildList posts to the UI thread, and each
     * refill ends with notifyDataSetChanged.
     */
    private ArrayList<FanburstUser> _userList = new ArrayList<>();

    /**
     * Raised by every _buildList call. A reply is applied only if the value it captured still
     * equals this field, so typing "ab" then "abc" drops the "ab" result even when it arrives
     * last.
     */
    private int _lookupSeq;

    /**
     * Row backgrounds: BUSY_COLOR while a row's popup menu is open, FREE_COLOR otherwise; both are
     * resolved once in onCreate.
     */
    private int BUSY_COLOR;
    private int FREE_COLOR;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MonoApp.initActivity(MonoFanburstUserActivity.this);
        setContentView(R.layout.fanburstuser);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        MonoContext.configActionBar(MonoFanburstUserActivity.this, "Fanburst User");

        // Read before _buildList runs further down, because getView paints rows with these values.
        BUSY_COLOR = getResources().getColor(R.color.textviewbusy);
        FREE_COLOR = getResources().getColor(R.color.textviewfree);

        _user = (EditText)findViewById(R.id.user);
        // Every edit starts a lookup, including the setText done by _restoreLookupString.
        _user.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                _buildList();
            }
        });

        _user.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                return true; // swallow enter key..
            }
        });

        adapter = new FBUserListArrayAdapter(MonoFanburstUserActivity.this, _userList);
        _theList = (ListView)findViewById(R.id.thelist);
        _theList.setAdapter(adapter);
        for (FanburstUser fbu : _userList) {
            fbu.setAdapter(adapter);
        }

        registerForContextMenu(_theList);
        _theList.setItemsCanFocus(false);

        // The setText in _restoreLookupString already fires the watcher, so the explicit
        // _buildList below starts a second lookup; the sequence counter makes only the later reply
        // count.
        _restoreLookupString();
        _buildList();

        BusySpin.stop();
    }

    /**
     * Loads the saved "FBUSERLOOKUP" text, with an empty default, and puts the cursor at its end
     * so typing continues the old query.
     */
    private void _restoreLookupString() {
        SharedPreferences prefs = Util.getSharedPreferences(this);
        String lookupString = prefs.getString("FBUSERLOOKUP", "");
        if (lookupString != null) {
            _user.setText(lookupString);
            _user.setSelection(lookupString.length());
        }
    }

    /**
     * commit writes synchronously; it is called from the lookup thread, and only when the text is
     * at least two characters long, so shorter text is never saved.
     */
    private void _saveLookupString() {
        SharedPreferences.Editor editor = Util.getSharedPreferences(this).edit();
        editor.putString("FBUSERLOOKUP", _user.getText().toString());
        editor.commit();
    }

    /**
     * Runs one search for the current field text on a new thread, so the blocking network call
     * stays off the UI thread; every parsed reply goes back to the UI thread before it touches the
     * list.
     */
    private void _buildList() {
        // Captured before the thread starts, so each reply carries the number of the lookup that
        // requested it.
        final int seq = ++_lookupSeq;
        Thread t = new Thread(new Runnable() { //Do network action in this function
            public void run() {
                String user = _user.getText().toString();
                // With fewer than two characters no request is made and the list is left as it is,
                // not cleared.
                if ((user != null) && (user.length() >= 2)) {
                    // The text is escaped with prepURLString, so "dj abc" becomes "query=dj%20abc".
                    String url = "https://api.fanburst.com/users/search?query=" + MonoApp.prepURLString(user);
                    url += "&client_id=YOUR_FANBURST_CLIENT_ID";
                    final String json = MonoContext.getJSON(url);

                    // UI changes must come from main GUI thread
                    runOnUiThread(
                            new Runnable() {
                                public void run() {
                                    // A newer _buildList call has raised _lookupSeq, so this reply
                                    // is outdated and is dropped.
                                    if (seq != _lookupSeq) {
                                        return;
                                    }
                                    // Cleared before parsing, so if a JSONException occurs, only
                                    // the users read before the failing element remain.
                                    _userList.clear();
                                    try {
                                        JSONArray users = new JSONArray(json);
                                        for (int i = 0; i < users.length(); i++) {
                                            JSONObject fbuser = users.getJSONObject(i);
                                            FanburstUser fbu = new FanburstUser();
                                            fbu.setName(MonoApp.getJSONString(fbuser, "name"));
                                            fbu.setId(MonoApp.getJSONString(fbuser, "id"));
                                            fbu.setAvatar(MonoApp.getJSONString(fbuser, "avatar_url"));
                                            fbu.setURL(MonoApp.getJSONString(fbuser, "url"));
                                            fbu.setLocation(MonoApp.getJSONString(fbuser, "location"));
                                            // Numeric counts come through MonoApp.getJSONInt,
                                            // while the text fields come through getJSONString.
                                            fbu.setFollowers(MonoApp.getJSONInt(fbuser, "followers_count"));
                                            fbu.setFollowing(MonoApp.getJSONInt(fbuser, "followings_count"));
                                            fbu.setTrackCount(MonoApp.getJSONInt(fbuser, "track_count"));
                                            _userList.add(fbu);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Runs even after a parse error, so the screen matches
                                    // whatever the list now holds.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                    );

                    // Runs on the worker thread right after the UI runnable is posted, so the text
                    // is saved whether or not the reply is later dropped as stale.
                    _saveLookupString();
                }
            }
        });
        t.start();
    }

    /**
     * Posts a redraw of the current rows to the UI thread; an IllegalStateException from the
     * adapter is printed and ignored.
     */
    private void _updateAdapter() {
        runOnUiThread(
                new Runnable() { // Could be called from a non-GUI thread, so must run on GUI
                    public void run() {
                        try {
                            adapter.notifyDataSetChanged();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.fbusermenu, menu);

        MonoApp.setupChromecastMenu(this, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, known or not, reports the selection as handled by returning true.
        switch (item.getItemId()) {
            case R.id.item_playlistdb:
                MonoApp.showPlaylistActionMenu(MonoFanburstUserActivity.this, findViewById(R.id.item_playlistdb));
                break;

            // The up/home button opens MonoHomeActivity with an empty "artist" extra.
            case android.R.id.home:
                Intent newIntent = new Intent(MonoFanburstUserActivity.this, MonoHomeActivity.class);
                newIntent.putExtra("artist", "");
                startActivity(newIntent);
                break;

            case R.id.item_overflow:
                MonoApp.showHomeOverflowMenu(MonoFanburstUserActivity.this, findViewById(R.id.item_playlistdb), false);
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        // handle callback to this activity
        if (request == MonoApp.spotify_requestcode) {
            MonoApp.onSpotifyResult(result, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MonoApp.reinitialize(this);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // Redraws the rows with the list as it stands, without starting a new lookup.
        _updateAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds FanburstUser items to rows built from R.layout.fbuserrow, reusing views through
     * FBUserHolder tags.
     */
    private class FBUserListArrayAdapter extends ArrayAdapter<FanburstUser> {
        private LayoutInflater inflater;

        public FBUserListArrayAdapter(Context context, List<FanburstUser> fbusers) {
            super(context, R.layout.fbuserrow, fbusers);
            // Cache the LayoutInflate to avoid asking for a new one each time.
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            ImageView imageView;
            RelativeLayout row;
            // getItem reads from _userList, the list passed to the constructor.
            FanburstUser user = getItem(position);

            // When convertView is not null, we can reuse it directly, there is no need to re-inflate it.
            // We only inflate a new View when the convertView supplied by ListView is null.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fbuserrow, null);

                // Creates a ViewHolder and store references to the child views
                // we want to bind data to.
                textView = (TextView)convertView.findViewById(R.id.rowTextView);
                // Padding is set only when a row is inflated; recycled rows keep it.
                textView.setPadding(5, 2, 5, 2);
                imageView = (ImageView)convertView.findViewById(R.id.rowImageView);
                row = (RelativeLayout)convertView.findViewById(R.id.row);

                convertView.setTag(new FBUserHolder(row, textView, imageView));
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                FBUserHolder holder = (FBUserHolder)convertView.getTag();
                row = holder.getRow();
                textView = holder.getTextView();
                imageView = holder.getImageView();
            }

            // If weren't re-ordering this you could rely on what you set last time
            if(textView != null && imageView != null) {
                // Reset here because a recycled row may still show BUSY_COLOR from a popup opened
                // on an earlier item.
                row.setBackgroundColor(FREE_COLOR);

                // The item is stored on the view and read back in onClick, so a recycled row acts
                // on the user it shows now.
                imageView.setTag(user);
                imageView.setOnClickListener(null);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FanburstUser fbu = (FanburstUser)v.getTag();
                        String avatar = fbu.getAvatar();
                        if ((avatar != null) && (!avatar.isEmpty())) {
                            MonoContext.showImagePopup(MonoFanburstUserActivity.this, avatar);
                        }
                    }
                });

                textView.setTag(user);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final FanburstUser fbu = (FanburstUser) v.getTag();
                        // The row is taken as the text view's direct parent; it stays BUSY_COLOR
                        // until the popup's dismiss listener restores FREE_COLOR.
                        final View theRow = (View)v.getParent();
                        theRow.setBackgroundColor(BUSY_COLOR);
                        final Activity activity = MonoFanburstUserActivity.this;
                        PopupMenu popup = new PopupMenu(activity, v);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.fbuserpopupmenu, popup.getMenu());

                        MonoApp.setForceShowIcon(popup); // Force menu icons to show
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                // The spinner starts for any chosen item, including ones that fall
                                // to the default case.
                                BusySpin.start(activity);

                                switch (item.getItemId()) {
                                    case R.id.item_tracks:
                                        // Gets a label such as "Fanburst User: " plus the user's
                                        // name, and the user's id; the first three arguments are
                                        // passed as null.
                                        FanburstTrackFetcher fetcher = new FanburstTrackFetcher(
                                                activity,
                                                null,
                                                null,
                                                null,
                                                "Fanburst User: " + fbu.getName(),
                                                fbu.getId()
                                        );
                                        // THREAD_POOL_EXECUTOR lets this fetch run in parallel
                                        // instead of waiting behind other AsyncTasks on the
                                        // default serial executor.
                                        fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        break;

                                    default:
                                        break;
                                }

                                return true;
                            }
                        });
                        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                theRow.setBackgroundColor(FREE_COLOR);
                            }
                        });

                        popup.show();
                    }
                });

                // Done on every bind, new or recycled, so the avatar and text always match the
                // item at this position.
                MonoApp.displayImage(user.getAvatar(), imageView);
                textView.setText((user.getDisplayText()));
            }

            return convertView;
        }
    }

    /**
     * When using the ViewHolder pattern, this object is designed to store
     * references to the views we want to bind data to.
     */
    private static class FBUserHolder {
        private RelativeLayout _row;
        private ImageView _imageView;
        private TextView _textView;

        /**
         * Built once per inflated row and kept as that row's tag, so later binds skip
         * findViewById.
         */
        public FBUserHolder(RelativeLayout row, TextView tv, ImageView iv) {
            _row = row;
            _imageView = iv;
            _textView = tv;
        }

        public RelativeLayout getRow() {
            return(_row);
        }

        public TextView getTextView() {
            return(_textView);
        }

        public ImageView getImageView() {
            return(_imageView);
        }
    }
}
