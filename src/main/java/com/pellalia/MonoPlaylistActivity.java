/*
 * Shows one playlist as a reorderable list and lets the user play, rearrange, share, save and
 * explore its tracks. MonoPlaylistActivity builds the screen in _initialize, wiring a
 * DragNDropListView to a PlaylistArrayAdapter that reads its rows straight from
 * _playlist.getTracks(). Row taps play or pause through _rowClick, while the row text opens popup
 * menus whose clicks all funnel into _processMenuClick. Most of those clicks start AsyncTask
 * fetchers on the thread pool, with BusySpin shown meanwhile. Drag, drop, shuffle and delete
 * change _playlist in place and then tell the adapter to redraw, so the list always mirrors that
 * shared object.
 */
package com.pellalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.MonoShowcase.MonoShowcaseSequence;
import com.MonoShowcase.ShowcaseConfig;
import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.ServerFailure;
import com.pellalia.client.MyRequestFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonoPlaylistActivity extends MonoListActivity {

    /**
     * Item ids for the popup and context menus, passed to Menu.add and matched in
     * _processMenuClick and onContextItemSelected; XOFFSET is instead a width in dp used for the
     * drag list and the cover touch test.
     */
    final static private int LYRICS = 7;
    final static private int SHARE = 8;
    final static private int TOCLIP = 6;
    final static private int BIOS = 15;
    final static private int SIMILAR = 16;
    final static private int TWITTER = 17;
    final static private int PIN_NONE = 18;

    final static private int PIN_SOUNDCLOUD = 19;
    final static private int PIN_FILE = 20;
    final static private int PIN_YOUTUBE = 21;
    final static private int PIN_GOOGLEMUSIC = 22;
    final static private int PIN_RDIO = 23;
    final static private int PIN_SUBSONIC = 24;
    final static private int EVENTS = 25;
    final static private int DISCOGRAPHY = 26;
    final static private int ARTIST = 28;
    final static private int PINSOURCE = 29;
    final static private int XOFFSET = 30;
    final static private int PLAYNEXT = 30;
    final static private int BOTTOM = 10;
    final static private int DELETE = 11;
    final static private int TOP = 9;
    final static private int IMAGES = 14;
    final static private int IMAGEPOPUP = 35;
    final static private int PIN_FANBURST = 31;
    final static private int YTLIST = 5;
    final static private int YTPLAYER = 4;
    final static private int YTNEXT = 37;
    final static private int YOUTUBEMENU = 36;
    final static private int SCPLAYER = 3;
    final static private int SCUSER = 2;
    final static private int SCNEXT = 38;
    final static private int LASTFMTOPTRACKS = 12;
    final static private int LASTFMSIMILARTRACKS = 41;
    final static private int FACEBOOK = 39;
    final static private int NEWS = 13;
    final static private int SPOTIFYPLAYLISTS = 40;
    final static private int SPOTIFYTOPTRACKS = 32;
    final static private int SOUNDCLOUDTRACKS = 33;
    final static private int SOUNDCLOUDMENU = 34;
    final static private int SOUNDCLOUDARTISTTRACKSEARCH = 45;
    final static private int SOUNDCLOUDRELATEDTRACKS = 42;
    final static private int SUBSONICDOWNLOAD = 44;
    final static private int SUBSONICMENU = 43;

    /**
     * Track currently lifted by a drag, or null; set in onStartDrag and cleared in onStopDrag so
     * its row can be hidden while it moves.
     */
    private Track _draggedTrack;

    /**
     * Called by the drag list when a drag ends on a new slot; the adapter moves the track in
     * _playlist, and invalidateViews then redraws every visible row at its new position.
     */
    private DropListener _dropListener = new DropListener() {
        public void onDrop(int from, int to) {
            ((PlaylistArrayAdapter) _adapter).onDrop(from, to);
            _theList.invalidateViews();
        }
    };

    /**
     * Called by the drag list when it asks for a row to be removed; forwards the index to the
     * adapter and redraws the visible rows.
     */
    private RemoveListener _removeListener = new RemoveListener() {
        public void onRemove(int which) {
            ((PlaylistArrayAdapter) _adapter).onRemove(which);
            _theList.invalidateViews();
        }
    };

    private DragListener _dragListener = new DragListener() {

        public void onDrag(int x, int y, ListView listView) {
        }

        // Flags the picked-up track so getView draws its row invisible, leaving a gap where the
        // drag began; nothing happens while the playlist or its track list is null.
        public void onStartDrag(int itemIndex, int maxcount) {
            if (_playlist != null) {
                ArrayList<Track> tracks = _playlist.getTracks();
                if (tracks != null) {
                    Track track = tracks.get(itemIndex);
                    track.setIsBeingDragged(true);
                    _draggedTrack = track;
                }
            }
        }

        // Clears the drag flag and notifies the adapter so the hidden row is drawn again; a stop
        // without a matching start finds _draggedTrack null and does nothing.
        public void onStopDrag(int itemIndex, int maxcount) {
            if (_draggedTrack != null) {
                _draggedTrack.setIsBeingDragged(false);
                _draggedTrack = null;
                _adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Shuffle and YouTube transport buttons, looked up in _getTransportViews and given click
     * handlers in _initialize.
     */
    private ImageView _t_shuffle;
    private ImageView _t_youtube;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the base class and MonoApp are set up first, then the drag state is
        // reset, and only then does _init get the saved state and the sliding menu layout.
        super.onCreate(savedInstanceState);
        MonoApp.initActivity(this);
        _draggedTrack = null;
        _init(savedInstanceState, R.layout.slidingmenuplaylist);
    }

    @Override
    protected void _initialize() {
        // Builds the whole screen: the header, the Billboard date picker or the clipboard trash
        // button, the drag-and-drop list with its adapter, key handling for remote keyboards, and
        // the transport buttons.
        setContentView(R.layout.playlist3);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        MonoContext.configActionBar(this, "Playlist");

        TextView artist = (TextView) findViewById(R.id.artist);
        // The header shows the playlist type as HTML; when _playlist is null it keeps the layout's
        // text, but the padding is still applied.
        if (_playlist != null) artist.setText(_playlist.getListTypeHtml());
        artist.setPadding(3, 2, 2, 2);

        if (_playlist != null) {
            // One formatter serves both reading the date label and writing picked dates, so the
            // label must always hold text in yyyy-MM-dd form.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);

            ImageView trash = (ImageView) findViewById(R.id.trash);
            final TextView _t_date = (TextView) findViewById(R.id.billboarddate);

            // Only weekly Billboard charts get a date picker; year-end and greatest-hits Billboard
            // lists fall through to the else branch with the date label hidden.
            if (_playlist.isBillboardPlaylist() && !_playlist.isBillboardYearEndPlaylist() && !_playlist.isBillboardGreatestPlaylist()) {
                trash.setVisibility(View.INVISIBLE);
                _t_date.setVisibility(View.VISIBLE);
                // cal is shared by the click handler and the date listener below: the handler
                // resets it to the label's date and the listener overwrites its fields, while
                // today is fixed once per _initialize and caps the picker.
                final Calendar cal = Calendar.getInstance();
                final Date today = cal.getTime();

                final String plDate = _playlist.getBillboardDate();
                // A chart without a stored date shows today's date, so the picker still has a
                // parsable starting value.
                if (plDate == null || plDate.isEmpty()) {
                    _t_date.setText(sdf.format(today));
                } else {
                    _t_date.setText(plDate);
                }

                _t_date.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

                            // Month is zero-based here, so picking July 4 2019 gives year 2019,
                            // month 6, day 4, which the formatter turns into "2019-07-04" for the
                            // BillboardFetcher of this list type and name.
                            public void onDateSet(DatePicker view, int year, int month, int date) {
                                cal.set(Calendar.YEAR, year);
                                cal.set(Calendar.MONTH, month);
                                cal.set(Calendar.DAY_OF_MONTH, date);
                                Date newdate = cal.getTime();
                                String s = sdf.format(newdate);
                                new BillboardFetcher(_playlist.getListType(), _playlist.getName(), s).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                            }
                        };

                        // The picker opens at the date now shown in the label; if the text does
                        // not parse, the exception is printed and no dialog appears.
                        try {
                            Date d = sdf.parse(_t_date.getText().toString());
                            cal.setTime(d);
                            DatePickerDialog dp = new DatePickerDialog(MonoPlaylistActivity.this, listener, cal.get(Calendar.YEAR),
                                    cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                            // today was captured when the screen was built, so dates after that
                            // moment cannot be chosen.
                            dp.getDatePicker().setMaxDate(today.getTime());
                            dp.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // Outside weekly Billboard charts the date label is hidden; only the clipboard
                // playlist keeps the trash button, and clearing it goes through the confirmation
                // in _doTrash.
                _t_date.setVisibility(View.INVISIBLE);
                if (_playlist.isClipboardPlaylist()) {
                    trash.setOnClickListener(null);
                    trash.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            _doTrash();
                        }
                    });
                } else {
                    trash.setVisibility(View.INVISIBLE);
                }
            }
        }

        // A null playlist gives the adapter a null list, which getCount treats as zero rows.
        ArrayList<Track> tracks = null;
        if (_playlist != null) {
            tracks = _playlist.getTracks();
        }
        _adapter = new PlaylistArrayAdapter(this, tracks);
        DragNDropListView tempList = (DragNDropListView) this.findViewById(R.id.thelist);
        _theList = tempList;
        _theList.setAdapter(_adapter);
        tempList.setDropListener(_dropListener);
        tempList.setRemoveListener(_removeListener);
        tempList.setDragListener(_dragListener);
        // The same dp offset is used by the cover touch listener in getView, so both agree on
        // where the left edge strip ends.
        tempList.setXOffset(MonoApp.convertDpToPixels(XOFFSET));

        // handle remote keyboard
        tempList.setOnKeyListener(new View.OnKeyListener() {
            // Only key-down events are acted on; key-up and repeat actions of other types fall
            // through to false.
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_SPACE:
                        case KeyEvent.KEYCODE_ENTER:
                            remotePlayPause();
                            return true;
                        // Right steps to the next track and consumes the key; left steps back but
                        // reports the key as unhandled.
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            remoteNext();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            remotePrev();
                            return false;
                        // Down switches the playing track to another version from its own source,
                        // SoundCloud or YouTube; with nothing playing or any other source the key
                        // is left unhandled.
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            if (_playingTrack == null) return false;
                            if (_playingTrack.getSource().equals("SoundCloud")) {
                                _nextVersionSoundCloud(_playingTrack);
                                return true;
                            }
                            if ("YouTube".equals(_playingTrack.getSource())) {
                                _nextVersionYouTube();
                                return true;
                            }
                            return false;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            return false;
                        default:
                            return false;
                    }
                }
                return false;
            }
        });

        // Must run before the listeners below, because it fills _t_shuffle and _t_youtube.
        _getTransportViews();

        _t_shuffle.setOnClickListener(null);
        _t_shuffle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _doShuffle();
            }
        });

        _t_youtube.setOnClickListener(null);
        _t_youtube.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _showYouTube();
            }
        });

        // Registers the list for long-press context menus, which onContextItemSelected handles
        // using the Track tag on the row's text view.
        this.registerForContextMenu(_theList);
        _theList.setItemsCanFocus(false);
    }

    /**
     * Package-level entry point that routes to the confirmation dialog below.
     */
    void copyToMainPlaylist() {
        _copyToMainPlaylist();
    }

    /**
     * Asks first; only on Yes is the whole playlist handed to MonoApp.appendToMainPlaylist and a
     * toast shown.
     */
    private void _copyToMainPlaylist() {
        new AlertDialog.Builder(this)
                .setMessage("Append Playlist to Clipboard?").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MonoApp.appendToMainPlaylist(_playlist);
                        MonoContext.toastThis(MonoPlaylistActivity.this, "Playlist Appended to Clipboard", Toast.LENGTH_SHORT);
                    }
                })
                .setNegativeButton("No", null).show();
    }

    /**
     * On Yes this empties both MonoApp.mainPlaylist and the shown playlist, then forgets the
     * playing track so no row stays marked as playing.
     */
    private void _doTrash() {
        new AlertDialog.Builder(this)
                .setMessage("Clear Playlist Clipboard?").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MonoApp.mainPlaylist.clear();
                        if (_playlist != null) {
                            _playlist.clear();
                        }
                        _playingTrack = null;
                        _adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton("No", null).show();
    }

    /**
     * Fills the transport view fields used by this class and the base class; it has to run after
     * setContentView so findViewById finds them.
     */
    private void _getTransportViews() {
        _t_play = (ImageView) findViewById(R.id.t_play);
        _t_prev = (ImageView) findViewById(R.id.t_prev);
        _t_next = (ImageView) findViewById(R.id.t_next);
        _t_shuffle = (ImageView) findViewById(R.id.t_shuffle);
        _t_youtube = (ImageView) findViewById(R.id.t_youtube);
        _t_progress = (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home intent carries an empty artist extra rather than none.
                Intent i = new Intent(this, MonoHomeActivity.class);
                i.putExtra("artist", "");
                startActivity(i);
                break;
            case R.id.item_playlistdb:
                i = new Intent(this, MonoPlaylistTabActivity.class);
                startActivity(i);
                break;
            case R.id.item_shuffle:
                _doShuffle();
                break;
            case R.id.item_musicconfig:
                i = new Intent(this, MonoMusicConfigActivity.class);
                startActivity(i);
                break;
            case R.id.item_share:
                _doShare();
                break;
            case R.id.item_showplaylist:
                _showPlaylistActionMenu(this, findViewById(R.id.item_showplaylist));
                break;
            case R.id.item_overflow:
                _showOverflowMenu(this, findViewById(R.id.item_overflow));
                break;
        }
        return (true);
    }

    /**
     * Popup for whole-playlist actions, anchored to the action bar item; switching playlists,
     * copying, saving and opening the saved-playlist tabs each map to one item id.
     */
    private void _showPlaylistActionMenu(final Activity activity, View anchor) {
        PopupMenu poppy = new PopupMenu(activity, anchor);
        MenuInflater inflater = poppy.getMenuInflater();
        inflater.inflate(R.menu.playlistactionmenu, poppy.getMenu());
        MonoApp.setForceShowIcon(poppy);

        poppy.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.plaction_playing:
                        MonoApp.showPlayingPlaylist(MonoPlaylistActivity.this);
                        break;
                    case R.id.plaction_tolast:
                        MonoApp.showLastPlaylist(MonoPlaylistActivity.this);
                        break;
                    case R.id.plaction_tomain:
                        MonoApp.showPlaylistClipboard(MonoPlaylistActivity.this);
                        break;
                    case R.id.plaction_copy:
                        _copyToMainPlaylist();
                        break;
                    case R.id.plaction_save:
                        _savePlaylist();
                        break;
                    case R.id.plaction_showlists:
                        startActivity(new Intent(activity, MonoPlaylistTabActivity.class));
                        break;
                }
                return (true);
            }
        });

        poppy.setOnDismissListener(new PopupMenu.OnDismissListener() {
            public void onDismiss(PopupMenu menu) {
            }
        });
        poppy.show();
    }

    /**
     * Package-level entry point for the share action.
     */
    void doShare() {
        _doShare();
    }

    @Override
    protected void _doShare() {
        if (_playlist != null) {
            Track track = _playlist.getTrackAtPos(0);
            if (track == null) {
                MonoContext.toastThis(this, "Playlist is empty", Toast.LENGTH_SHORT);
                return;
            }

            String theList = _getPlaylistAsText();

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // If the clipboard service is unavailable the copy is skipped but sharing still goes
            // ahead.
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("Playlist", theList);
                clipboard.setPrimaryClip(clip);
            }

            String subject = "Playlist posted from Mono\n";

            MonoApp.share(this, subject, theList, track.getLargeImageURL());
        }
    }

    private String _getPlaylistAsText() {
        // Returns null when there is no playlist; otherwise a header of name, alias, link and a
        // dashed line, then one line per track.
        String theList = null;

        if (_playlist != null) {
            theList = "Mono Playlist '" + _playlist.getName() + "'\n"
                    + "posted by '" + MonoApp.getAlias() + "' from Mono\n\n"
                    + "http://musicapp.example\n"
                    + "-------\n";
            ArrayList<Track> trackList = _playlist.getTracks();
            // Numbering starts at 1 and is padded to two digits, so tracks read "01. Artist -
            // Title" up to "99", and the hundredth becomes "100" because %02d only sets a minimum
            // width.
            int i = 1;
            for (Track track : trackList) {
                theList += String.format("%02d", i++) + ". " + track.getArtist() + " - " + track.getTitle() + "\n";
            }
        }
        return theList;
    }

    /**
     * Flashes the YouTube button's blurred image and restores it after 2000 ms through a Timer
     * task, pauses local playback, then fetches videos for the playing track or, with none
     * playing, the first track.
     */
    private void _showYouTube() {
        _t_youtube.setImageResource(R.drawable.youtubematblur);
        Timer timer = new Timer();
        timer.schedule(new UpdateButtonImage(this, _t_youtube, R.drawable.youtubemat), 2000);
        TrackPlayer.pause();
        if (_playlist != null && _playlist.getTracks() != null && _playlist.getTracks().size() > 0) {
            // _youtubereq records that this fetch is for the player view, as opposed to the popup
            // or list requests made from the row menu.
            _youtubereq = YOUTUBEREQTYPE.PLAYER;
            BusySpin.start(this);
            Track track = _playingTrack;
            if (track == null) {
                track = _playlist.getTracks().get(0);
            }
            if (track != null) {
                try {
                    VideoFetcherV3 vf = new VideoFetcherV3(track, null, this);
                    vf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                } catch (RejectedExecutionException ex) {
                    BusySpin.stop();
                }
            }
        }
    }

    /**
     * Applies a Top, Bottom or Delete menu choice to _playlist; any other operation value changes
     * nothing but still schedules the delayed notify.
     */
    private void _updateList(Track track, int operation) {
        if (_playlist != null) {
            switch (operation) {
                case TOP:
                    _playlist.toTop(track, _theList);
                    break;
                case BOTTOM:
                    _playlist.toBottom(track, _theList);
                    break;
                case DELETE:
                    _playlist.deleteTrack(track);
                    break;
            }
            // The adapter refresh goes through DelayedListNotify with a value of 200 instead of an
            // immediate notifyDataSetChanged.
            new DelayedListNotify(this, _adapter, 200);
        }
    }

    /**
     * Package-level entry point for the save dialog.
     */
    void savePlaylist() {
        _savePlaylist();
    }

    private void _doShuffle() {
        // The button shows its highlighted image right away and a Timer puts the normal image back
        // after 600 ms, even when there is no playlist to shuffle.
        _t_shuffle.setImageResource(R.drawable.shuffle2_h);
        Timer timer = new Timer();
        timer.schedule(new UpdateButtonImage(this, _t_shuffle, R.drawable.shuffle2), 600);

        if (_playlist == null) return;
        _playlist.shuffle();
        _adapter.notifyDataSetChanged();
        // After shuffling the list scrolls back to the first row.
        _theList.setSelection(0);
    }

    private void _savePlaylist() {
        // Builds a dialog with name, tags and a PUBLIC checkbox prefilled from the playlist, and
        // on Ok passes the edited values to _doThePlaylistSave; Cancel discards them.
        if (_playlist == null) return;

        final EditText pl_name = new EditText(this);
        pl_name.setHint("Playlist name");
        pl_name.setImeOptions(EditorInfo.IME_ACTION_DONE);
        pl_name.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        final EditText pl_tags = new EditText(this);
        pl_tags.setHint("Enter #tags");
        pl_tags.setImeOptions(EditorInfo.IME_ACTION_DONE);
        pl_tags.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        final CheckBox isPublic = new CheckBox(this);
        isPublic.setChecked(false);
        isPublic.setText("PUBLIC");

        pl_name.setText(_playlist.getName());
        pl_tags.setText(_playlist.getTags());
        isPublic.setChecked(_playlist.isPublic());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(pl_name);
        layout.addView(pl_tags);
        layout.addView(isPublic);

        new AlertDialog.Builder(this).setTitle("Save Playlist").setView(layout)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        _doThePlaylistSave(pl_name.getText().toString(), pl_tags.getText().toString(), isPublic.isChecked());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Renames and retags the local playlist, then sends it as JSON with keys user, name, tags,
     * isPublic ("1" or "0"), creationDate ("yyyy-MM-dd HH:mm") and tracks, one toJSON object per
     * track.
     */
    private void _doThePlaylistSave(String name, String tags, Boolean isPublic) {
        if (_playlist == null) return;
        try {
            final JSONObject playlist = new JSONObject();
            playlist.put("user", MonoApp.accountName());
            playlist.put("name", name);
            playlist.put("tags", tags);
            if (isPublic)
                playlist.put("isPublic", "1");
            else
                playlist.put("isPublic", "0");
            playlist.put("creationDate", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                    .format(new Date(System.currentTimeMillis())));
            final JSONArray tracks = new JSONArray();
            // The local playlist takes the new name, tags and flag before the request is sent, so
            // it keeps them even when the server call fails.
            _playlist.setName(name);
            _playlist.setTags(tags);
            _playlist.setIsPublic(isPublic);
            for (Track track : _playlist.getTracks()) {
                JSONObject trackObj = track.toJSON();
                tracks.put(trackObj);
            }

            playlist.put("tracks", tracks);
            // The request factory call runs on a new thread, and both results are posted back with
            // runOnUiThread because toasts and BusySpin must run on the UI thread.
            new Thread() {
                public void run() {
                    MyRequestFactory factory = Util.getRequestFactory(MonoPlaylistActivity.this, MyRequestFactory.class);
                    // With no request factory nothing is sent and no message is shown.
                    if (factory != null)
                        factory.MonoRequest().savePlaylist(playlist.toString()).fire(new Receiver<Boolean>() {
                            @Override
                            public void onFailure(ServerFailure error) {
                                MonoPlaylistActivity.this.runOnUiThread(new Runnable () {
                                    @Override
                                    public void run() {
                                        BusySpin.stop();
                                        MonoContext.toastThis("Check Data Connection");
                                    }
                                });
                            }

                            public void onSuccess(Boolean isSaved) {
                                MonoPlaylistActivity.this.runOnUiThread(new Runnable () {
                                    @Override
                                    public void run() {
                                        MonoContext.toastThis(Util.fromHtml("Playlist '" + name + "' saved to Mono"));
                                    }
                                });
                            }
                        });
                }
            }.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the playing track for its next candidate video and, when one exists and the client
     * service is running, casts it with its position in the track's video list.
     */
    private void _nextVersionYouTube() {
        MonoVideo video = _playingTrack.getNextVideo();
        int videoPos = _playingTrack.getVideoPos(video);
        if (video != null) {
            MonoClientService service = MonoApp.monoService();
            if (service != null) service.castYouTube(video, videoPos);
        }
    }

    /**
     * With more than one SoundCloud candidate already loaded it moves to the next one and replays
     * the track; with one or none it starts a SoundCloudTrackFetcher in PLAYNEXT mode instead.
     */
    private void _nextVersionSoundCloud(Track track) {
        if (_playingTrack.getSoundCloudTrackListSize() > 1) {
            SoundCloudTrack nextSC = _playingTrack.getNextSoundCloudTrack();
            if (nextSC != null) {
                _playingTrack.setChosenSoundCloudTrack(nextSC);
                play(_playingTrack);
            }
        } else {
            try {
                SoundCloudTrackFetcher scf = new SoundCloudTrackFetcher(track, SoundCloudTrackFetcher.SCAction.PLAYNEXT, this);
                scf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            } catch (RejectedExecutionException ex) {
                BusySpin.stop();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuItemIndex = menuItem.getItemId();
        TextViewWithContextMenuInfo.TextViewContextMenuInfo info = (TextViewWithContextMenuInfo.TextViewContextMenuInfo) menuItem.getMenuInfo();
        if (info == null) return false;
        TextViewWithContextMenuInfo view = (TextViewWithContextMenuInfo) info.targetView;
        Track track = (Track) view.getTag();
        if (track == null) return false;

        switch (menuItemIndex) {
            // These three ids are accepted but do nothing from the context menu.
            case SIMILAR:
            case TWITTER:
            case PIN_NONE:
                break;
            case PIN_FILE:
                String imageURL;
                // Track Search lists use the large cover and all other lists the extra-large one;
                // an empty or null URL shows no popup.
                if (_playlist != null && _playlist.getListType().equals("Track Search"))
                    imageURL = track.getLargeImageURL();
                else
                    imageURL = track.getXlImageURL();
                if (imageURL != null && !imageURL.isEmpty())
                    MonoContext.showImagePopup(this, imageURL);
                break;
            default:
                // Every other id is passed with the adapter to MonoContext.menuChoice.
                MonoContext.menuChoice(menuItem.getItemId(), this, track, _adapter);
        }
        return true;
    }

    @Override
    protected void _blurView() {
        View progFrame = findViewById(R.id.progressBar);
        BlurringView blurringView = (BlurringView) findViewById(R.id.blurring_view);

        final int blurRadius = 24;

        blurringView.setBlurRadius(blurRadius);
        blurringView.setDownsampleFactor(8);
        blurringView.setOverlayColor(Color.parseColor("#5F5F5F5F"));
        blurringView.setBlurredView(progFrame);
        blurringView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void _unblurView() {
        BlurringView blurringView = (BlurringView) findViewById(R.id.blurring_view);
        blurringView.invalidate();
        blurringView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void _showHelp() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(50);

        MonoShowcaseSequence sequence = new MonoShowcaseSequence(this);
        sequence.setConfig(config);

        // The third visible row is preferred, falling back to the second and then the first; an
        // empty list skips the six row steps and the tour starts at the shuffle button.
        View item = _theList.getChildAt(2);
        if (item == null) item = _theList.getChildAt(1);
        if (item == null) item = _theList.getChildAt(0);
        if (item != null) {
            sequence.addSequenceItem(item.findViewById(R.id.rowImageView), getString(R.string.monoplaylist_help_source), "Next", true, true);
            sequence.addSequenceItem(item.findViewById(R.id.rowTextView), getString(R.string.monoplaylist_help_menu), "Next", true, true);
            sequence.addSequenceItem(item.findViewById(R.id.imageButton), getString(R.string.monoplaylist_help_play), "Next", true, true);
            sequence.addSequenceItem(item.findViewById(R.id.playcount), getString(R.string.monoplaylist_help_playcount), "Next", true, true);
            sequence.addSequenceItem(item.findViewById(R.id.position), getString(R.string.monoplaylist_help_position), "Next", true, true);
            sequence.addSequenceItem(item.findViewById(R.id.duration), getString(R.string.monoplaylist_help_duration), "Next", true, true);
        }
        sequence.addSequenceItem(findViewById(R.id.t_shuffle), getString(R.string.monoplaylist_help_shuffle), "Next", true, true);
        sequence.addSequenceItem(findViewById(R.id.t_youtube), getString(R.string.monoplaylist_help_youtube), "Next", true, true);
        sequence.addSequenceItem(MonoApp.getHomeButtonView(this), getString(R.string.monoplaylist_help_home), "OK", false, false);
        sequence.start();
    }

    @Override
    protected int getMenuId() {
        return R.menu.playlistmenu;
    }

    /**
     * Caches a row's child views on the row's tag so recycled rows skip findViewById; the
     * listeners field is always set to null by getView.
     */
    private static class PlaylistTrackHolder {
        private ImageView _imageView;
        private ImageView _imageButton;
        private TextView _textView;
        private TextView _duration;
        private TextView _playcount;
        private TextView _listeners;
        private TextView _position;
        private RelativeLayout _row;

        PlaylistTrackHolder(TextView textView, TextView duration, TextView playcount,
                            TextView listeners, TextView position, ImageView imageView, ImageView buttonImage, RelativeLayout rl) {
            _imageView = imageView;
            _textView = textView;
            _duration = duration;
            _playcount = playcount;
            _listeners = listeners;
            _position = position;
            _imageButton = buttonImage;
            _row = rl;
        }

        public TextView getTextView() {
            return _textView;
        }

        TextView getPositionView() {
            return _position;
        }

        TextView getDurationView() {
            return _duration;
        }

        TextView getPlaycountView() {
            return _playcount;
        }

        TextView getListenersView() {
            return _listeners;
        }

        ImageView getImageView() {
            return _imageView;
        }

        ImageView getImageButtonView() {
            return _imageButton;
        }

        RelativeLayout getRelativeLayoutView() {
            return _row;
        }
    }

    /**
     * Adapter over the playlist's own track list, which it does not copy, so changes made through
     * _playlist show up after a notify; it also builds every row popup menu and carries out their
     * actions.
     */
    private class PlaylistArrayAdapter extends BaseAdapter implements RemoveListener, DropListener {

        private ArrayList<Track> _tracks;
        private LayoutInflater inflater;
        /**
         * defaultBackgroundColor is captured when a dragged row is bound and reapplied to normal
         * rows; backgroundColor is the ARGB fill given to the dragged row.
         */
        int defaultBackgroundColor;
        int backgroundColor = 0xe0103010;

        PlaylistArrayAdapter(Context context, ArrayList<Track> theList) {
            _tracks = theList;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Every row popup and submenu is built here, so all clicks go through _processMenuClick
         * and leave the row in STOPPED_COLOR, while a dismiss without a click restores the color
         * that fits the track's play state.
         */
        private PopupMenu _createPopupMenu(final View row, View anchor, final Track track) {
            PopupMenu poppy = new PopupMenu(MonoPlaylistActivity.this, anchor);
            MonoApp.setForceShowIcon(poppy);
            poppy.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    _processMenuClick(item, track, row, anchor);
                    row.setBackgroundColor(STOPPED_COLOR);
                    return true;
                }
            });

            poppy.setOnDismissListener(new PopupMenu.OnDismissListener() {
                public void onDismiss(PopupMenu menu) {
                    if (track.getState() == Track.STOPPED) {
                        row.setBackgroundColor(STOPPED_COLOR);
                    } else {
                        row.setBackgroundColor(PLAYING_COLOR);
                    }
                }
            });
            return (poppy);
        }

        /**
         * Builds the main row menu: Artist always comes first, Download only for Subsonic tracks,
         * and the source-specific player items only while the track is playing or paused.
         */
        private void _buildPopupMenu(final View anchor, final View row, final Track track) {
            PopupMenu poppy = _createPopupMenu(row, anchor, track);

            final Menu menuItems = poppy.getMenu();
            int order = 0;
            int group = 0;

            menuItems.add(group, ARTIST, order++, "Artist...").setIcon(R.drawable.mlogo48);

            if (track != null && track.isSubsonic()) {
                menuItems.add(group, SUBSONICDOWNLOAD, order++, "Download").setIcon(R.drawable.subsonic48);
            }

            if (track != null && (track.isPlaying() || track.isPaused())) {
                // A playing YouTube track gets Next Version only while casting; a playing
                // SoundCloud track always gets it.
                if (track.getSource().equals("YouTube")) {
                    if (MonoApp.isCasting())
                        menuItems.add(group, YTNEXT, order++, "Next Version").setIcon(R.drawable.sc_youtube48);
                    menuItems.add(group, YTPLAYER, order++, "Show Player").setIcon(R.drawable.sc_youtube48);
                } else if (track.getSource().equals("SoundCloud")) {
                    menuItems.add(group, SCNEXT, order++, "Next Version").setIcon(R.drawable.sc_soundcloud48);
                    menuItems.add(group, SCPLAYER, order++, "Show Player").setIcon(R.drawable.sc_soundcloud48);
                }
            }

            menuItems.add(group, PLAYNEXT, order++, "Play Next").setIcon(R.drawable.play48);
            menuItems.add(group, PINSOURCE, order++, "Pin Source...").setIcon(R.drawable.pin);
            menuItems.add(group, LASTFMSIMILARTRACKS, order++, "Similar Tracks").setIcon(R.drawable.sc_lastfm48);
            menuItems.add(group, SOUNDCLOUDRELATEDTRACKS, order++, "Related Tracks").setIcon(R.drawable.sc_soundcloud48);
            menuItems.add(group, SOUNDCLOUDMENU, order++, "SoundCloud...").setIcon(R.drawable.sc_soundcloud48);
            menuItems.add(1, YOUTUBEMENU, order++, "YouTube...").setIcon(R.drawable.sc_youtube48);
            menuItems.add(group, TOCLIP, order++, "To Clipboard").setIcon(R.drawable.clipboard);
            menuItems.add(group, SHARE, order++, "Share").setIcon(R.drawable.share48);
            menuItems.add(group, IMAGEPOPUP, order++, "Show Cover").setIcon(R.drawable.ic_action_picture);
            menuItems.add(group, TOP, order++, "Top").setIcon(R.drawable.ic_action_arrow_top);
            menuItems.add(group, BOTTOM, order++, "Bottom").setIcon(R.drawable.ic_action_arrow_bottom);
            menuItems.add(group, DELETE, order++, "Delete").setIcon(R.drawable.ic_action_cancel);
            poppy.show();
        }

        /**
         * Fetches missing YouTube details for a track's chosen video and, when they arrive, fills
         * in the track's covers and length and redraws the list.
         */
        private class YouTubeBinder implements YouTubeDataFetcherListener {

            private Track _track;
            private BaseAdapter _adapter;

            YouTubeBinder(Track track, MonoVideo video, BaseAdapter adapter) {
                _track = track;
                _adapter = adapter;
                // The fetch starts from the constructor and only for a video that has an id and
                // whose data is not yet fetched; a refused task is printed and the track stays as
                // it was.
                if (video != null && video.hasID() && !video.getDataFetched()) {
                    try {
                        YouTubeDataFetcherV3 yf = new YouTubeDataFetcherV3(video, this);
                        yf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                    } catch (RejectedExecutionException rex) {
                        rex.printStackTrace();
                    }
                }
            }

            public void YouTubeDataFetchComplete(MonoVideo video) {
                if (_track != null) {
                    String s = _track.getMediumImageURL();
                    // Covers are replaced only when the track has none or shows the app logo, and
                    // then all three sizes take the video's medium image; the length is updated in
                    // every case.
                    if (s == null || s.isEmpty() || s.equals(MonoApp.logo)) {
                        s = video.getMediumImageURL();
                        _track.setLargeImageURL(s);
                        _track.setMediumImageURL(s);
                        _track.setSmallImageURL(s);
                    }
                    _track.setLength(video.getDurationInt());
                    _adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * A null track list counts as empty.
         */
        public int getCount() {
            if (_tracks != null) {
                return (_tracks.size());
            } else {
                return (0);
            }
        }

        public Object getItem(int position) {
            if (_tracks != null) {
                return (_tracks.get(position));
            } else {
                return (null);
            }
        }

        /**
         * Ids are just positions, so they change whenever tracks move.
         */
        public long getItemId(int position) {
            return (position);
        }

        /**
         * Binds one row, reusing the cached views of a recycled row; the tags set below let click
         * handlers find the current track at click time.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Track track = (Track) getItem(position);
            TextView textView;
            TextView duration;
            TextView playcount;
            TextView pos;
            ImageView imView;
            ImageView buttonImage;
            RelativeLayout row;
            View view;

            if (convertView == null) {
                view = inflater.inflate(R.layout.playlistrow3, null);
                textView = (TextView) view.findViewById(R.id.rowTextView);
                textView.setPadding(4, 0, 1, 2);
                duration = (TextView) view.findViewById(R.id.duration);
                playcount = (TextView) view.findViewById(R.id.playcount);
                pos = (TextView) view.findViewById(R.id.position);
                imView = (ImageView) view.findViewById(R.id.rowImageView);
                buttonImage = (ImageView) view.findViewById(R.id.imageButton);
                row = (RelativeLayout) view.findViewById(R.id.row);
                PlaylistTrackHolder vh = new PlaylistTrackHolder(textView, duration, playcount, null, pos, imView, buttonImage, row);
                view.setTag(vh);
            } else {
                view = convertView;
                PlaylistTrackHolder holder = (PlaylistTrackHolder) view.getTag();
                textView = holder.getTextView();
                duration = holder.getDurationView();
                playcount = holder.getPlaycountView();
                pos = holder.getPositionView();
                imView = holder.getImageView();
                buttonImage = holder.getImageButtonView();
                row = holder.getRelativeLayoutView();
            }

            // If the layout lacks any of the seven views the row is returned unbound.
            if (textView != null && duration != null && playcount != null && pos != null && imView != null && buttonImage != null && row != null) {
                // The play button is tagged with the text view, which in turn holds the track, so
                // the button reaches the track in two steps.
                buttonImage.setTag(textView);
                textView.setTag(track);
                _setTrackBackground(track, buttonImage, row);
                imView.setTag(track);

                // Tapping the title highlights the row and opens the main track menu anchored to
                // the title.
                textView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Track track = (Track) v.getTag();
                        View row = (View) v.getParent();
                        row.setBackgroundColor(HIGHLIGHT_COLOR);
                        _buildPopupMenu(v, row, track);
                    }
                });
                buttonImage.setOnClickListener(null);
                buttonImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        TextView tv = (TextView) v.getTag();
                        Track track = (Track) tv.getTag();
                        _rowClick(track);
                    }
                });
                imView.setOnTouchListener(null);
                // Touches left of the XOFFSET strip, or any action other than a press, return
                // false so the drag list still gets them; a press at or right of the strip toggles
                // playback of the row's track.
                imView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getX() < MonoApp.convertDpToPixels(XOFFSET) ||
                                event.getAction() != MotionEvent.ACTION_DOWN)
                            return false;
                        Track track = (Track) v.getTag();
                        _rowClick(track);
                        return true;
                    }
                });

                if (track != null) {
                    MonoApp.displayImageRounded(track.getMediumImageURL(), imView);

                    // Track Search rows show the search text and leave the playcount view as it
                    // is; all other lists show the playlist text and the playcount.
                    if (_playlist != null && _playlist.getListType().equals("Track Search")) {
                        textView.setText(track.getTrackSearchDisplayText());
                    } else {
                        textView.setText(track.getPlaylistDisplayText());
                        playcount.setText(track.getPlayCount());
                    }
                    pos.setText(track.getPositionText());
                    duration.setText(track.getRemTimeString());

                    // The track being dragged is drawn invisible with the drag color behind it,
                    // and every other row is shown with defaultBackgroundColor.
                    if (track.isBeingDragged()) {
                        view.setVisibility(View.INVISIBLE);
                        defaultBackgroundColor = view.getDrawingCacheBackgroundColor();
                        view.setBackgroundColor(backgroundColor);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        view.setBackgroundColor(defaultBackgroundColor);
                    }
                    MonoVideo video = track.getChosenVideo();
                    // Rows of YouTube tracks whose chosen video has no details yet start a
                    // YouTubeBinder; this happens on every bind until the data is marked fetched.
                    if (video != null && track.getSource().equals("YouTube") && !video.getDataFetched()) {
                        new YouTubeBinder(track, video, this);
                    }
                }
            }
            return (view);
        }

        /**
         * Cycles the whole list: a playing track pauses it, a paused track resumes it, and any
         * other state resets the loop count and plays from this track; the list is redrawn
         * afterwards so row states update.
         */
        private void _rowClick(Track track) {
            if (track != null) {
                if (track.getState() == Track.PLAYING) {
                    _pauseList();
                } else if (track.getState() == Track.PAUSED) {
                    _resumeList();
                } else {
                    MonoMusicConfigActivity.resetLoopCount();
                    _play(track, MonoPlaylistActivity.this, true);
                }
                _adapter.notifyDataSetChanged();
            }
        }

        /**
         * Carries out one clicked menu item for a track, whether from the main menu or a submenu;
         * a null track does nothing.
         */
        private void _processMenuClick(MenuItem menuItem, Track track, View row, View anchor) {
            if (track == null) return;
            final MonoPlaylistActivity activity = MonoPlaylistActivity.this;

            // local actions work offline, everything else needs a connection
            int itemId = menuItem.getItemId();
            // Any id not named here, including PLAYNEXT, SHARE, PINSOURCE and the SoundCloud and
            // YouTube submenu openers, returns early when checkConnection reports false.
            if (itemId != DELETE && itemId != TOP && itemId != BOTTOM && itemId != TOCLIP && itemId != ARTIST
                    && itemId != SUBSONICDOWNLOAD && itemId != PIN_NONE && itemId != PIN_FILE && itemId != PIN_SOUNDCLOUD
                    && itemId != PIN_FANBURST && itemId != PIN_SUBSONIC && itemId != PIN_YOUTUBE
                    && !MonoApp.checkConnection(activity)) return;

            switch (menuItem.getItemId()) {
                case LYRICS:
                    MonoContext.toastThis(activity, "Lyrics disabled for\ncopyright reasons", Toast.LENGTH_SHORT);
                    break;
                case TOCLIP:
                    MonoApp.addTrackToMainPlaylist(track);
                    break;
                // Opening a submenu builds a new popup on the same anchor; its items come back
                // through this method.
                case ARTIST:
                    _createArtistSubMenu(row, anchor, track);
                    break;
                case SOUNDCLOUDMENU:
                    _createSoundCloudSubMenu(row, anchor, track);
                    break;
                case SUBSONICMENU:
                    _createSubsonicSubMenu(row, anchor, track);
                    break;
                case YOUTUBEMENU:
                    _createYouTubeSubMenu(row, anchor, track);
                    break;
                // SoundCloud search on the artist alone, with the raw artist name as the display
                // title.
                case SOUNDCLOUDARTISTTRACKSEARCH:
                    BusySpin.start(activity);
                    try {
                        String artist = track.getArtist();
                        String artistSearchKey = MonoApp.prepURLString(artist);

                        SoundCloudExploreListFetcher.SCSearchType searchType = SoundCloudExploreListFetcher.SCSearchType.SCSEARCH;
                        SoundCloudExploreListFetcher scf = new SoundCloudExploreListFetcher(MonoPlaylistActivity.this, searchType, null, "top", artistSearchKey, artist, null);
                        scf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                    } catch (RejectedExecutionException ex) {
                        BusySpin.stop();
                    }
                    break;
                // Each fetcher case below follows the same pattern: start the spinner, start an
                // AsyncTask on the thread pool, and stop the spinner only if the pool refuses the
                // task.
                case SPOTIFYTOPTRACKS:
                    BusySpin.start(activity);
                    try {
                        String artist = track.getArtist();
                        SpotifyArtistTopTracksFetcher saf = new SpotifyArtistTopTracksFetcher(MonoPlaylistActivity.this, artist);
                        saf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                    } catch (RejectedExecutionException ex) {
                        BusySpin.stop();
                    }
                    break;

                // Searches SoundCloud for the artist and title joined by a space, for example
                // "Artist Title".
                case SOUNDCLOUDTRACKS:
                    BusySpin.start(activity);
                    try {
                        String artist = track.getArtist();
                        String title = track.getTitle();
                        String artistTitleSearchKey = MonoApp.prepURLString(artist + " " + title);

                        SoundCloudExploreListFetcher.SCSearchType searchType = SoundCloudExploreListFetcher.SCSearchType.SCSEARCH;
                        SoundCloudExploreListFetcher scf = new SoundCloudExploreListFetcher(MonoPlaylistActivity.this, searchType, null, "top", artistTitleSearchKey, artist + " " + title, null);
                        scf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                    } catch (RejectedExecutionException ex) {
                        BusySpin.stop();
                    }
                    break;

                case NEWS:
                    BusySpin.start(activity);
                    try {
                        String artist = track.getArtist();
                        String mbid = track.getArtistMbid();
                        NewsFetcher bf = new NewsFetcher(MonoPlaylistActivity.this, artist, mbid);
                        bf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                    } catch (RejectedExecutionException ex) {
                        BusySpin.stop();
                    }
                    break;
                case BIOS:
                    BusySpin.start(activity);
                    try {
                        String artist = track.getArtist();
                        String mbid = track.getArtistMbid();
                        BioFetcher bf = new BioFetcher(MonoPlaylistActivity.this, artist, mbid);
                        bf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                    } catch (RejectedExecutionException ex) {
                        BusySpin.stop();
                    }
                    break;
                case FACEBOOK:
                    BusySpin.start(activity);
                    try {
                        String artist = track.getArtist();
                        String artistMbid = track.getArtistMbid();
                        FacebookFetcher bf = new FacebookFetcher(MonoPlaylistActivity.this, artist, artistMbid);
                        bf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                    } catch (RejectedExecutionException ex) {
                        BusySpin.stop();
                    }
                    break;
                case SIMILAR:
                    BusySpin.start(activity);
                    try {
                        String artist = track.getArtist();
                        String mbid = track.getArtistMbid();
                        SimilarArtistFetcher saf = new SimilarArtistFetcher(MonoPlaylistActivity.this, artist, mbid);
                        saf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                    } catch (RejectedExecutionException ex) {
                        BusySpin.stop();
                    }
                    break;
                case TWITTER:
                    BusySpin.start(activity);
                    try {
                        String artist = track.getArtist();
                        String mbid = track.getArtistMbid();
                        TwitterFetcher tf = new TwitterFetcher(MonoPlaylistActivity.this, artist, mbid);
                        tf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                    } catch (RejectedExecutionException ex) {
                        BusySpin.stop();
                    }
                    break;

                case PINSOURCE:
                    _createPinSubMenu(row, anchor, track);
                    break;

                // Pin choices set the source the track is tied to and redraw the row to show it.
                case PIN_FILE:
                    track.setPinState(Track.PINSTATE.FILE);
                    _adapter.notifyDataSetChanged();
                    break;
                case PIN_SOUNDCLOUD:
                    track.setPinState(Track.PINSTATE.SOUNDCLOUD);
                    _adapter.notifyDataSetChanged();
                    break;
                case PIN_GOOGLEMUSIC:
                    track.setPinState(Track.PINSTATE.GOOGLEMUSIC);
                    _adapter.notifyDataSetChanged();
                    break;
                case PIN_RDIO:
                    track.setPinState(Track.PINSTATE.RDIO);
                    _adapter.notifyDataSetChanged();
                    break;
                case PIN_YOUTUBE:
                    track.setPinState(Track.PINSTATE.YOUTUBE);
                    _adapter.notifyDataSetChanged();
                    break;
                case PIN_NONE:
                    track.setPinState(Track.PINSTATE.NOPIN);
                    _adapter.notifyDataSetChanged();
                    break;
                case PIN_SUBSONIC:
                    track.setPinState(Track.PINSTATE.SUBSONIC);
                    _adapter.notifyDataSetChanged();
                    break;
                case PLAYNEXT:
                    _playNext(track);
                    break;
                case SHARE:
                    _doTrackShare(track);
                    break;
                // Opens the SoundCloud user page only for a SoundCloud track that has a chosen
                // candidate; otherwise nothing happens.
                case SCUSER:
                    SoundCloudTrack st = track.getChosenSoundCloudTrack();
                    if (track.getSource().equals("SoundCloud") && st != null) {
                        Intent i = new Intent(MonoPlaylistActivity.this, MonoSoundCloudActivity.class);
                        i.putExtra("username", st.username);
                        i.putExtra("permalink", st.username);
                        startActivity(i);
                    }
                    break;
                // With more than one SoundCloud candidate the player popup opens at once;
                // otherwise the candidates are fetched first in SHOWPLAYER mode.
                case SCPLAYER:
                    if (track.getSoundCloudTrackListSize() > 1) {
                        SoundCloudPlayerFragPopup scp = new SoundCloudPlayerFragPopup();
                        scp.doShow(activity, track);
                    } else {
                        try {
                            SoundCloudTrackFetcher.SCAction scAction = SoundCloudTrackFetcher.SCAction.SHOWPLAYER;
                            SoundCloudTrackFetcher scf = new SoundCloudTrackFetcher(track, scAction, activity);
                            scf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                        } catch (RejectedExecutionException ex) {
                            BusySpin.stop();
                        }
                    }
                    break;
                // Marks the request as a popup and fetches videos for the track; unlike the List
                // case the spinner is not started here.
                case YTPLAYER:
                    _youtubereq = YOUTUBEREQTYPE.POPUP;
                    try {
                        VideoFetcherV3 vf = new VideoFetcherV3(track, null, activity);
                        vf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                    } catch (RejectedExecutionException ex) {
                        BusySpin.stop();
                    }
                    break;
                case YTLIST:
                    BusySpin.start(activity);
                    _youtubereq = YOUTUBEREQTYPE.LIST;
                    try {
                        VideoFetcherV3 vf = new VideoFetcherV3(track, null, activity);
                        vf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                    } catch (RejectedExecutionException ex) {
                        BusySpin.stop();
                    }
                    break;
                case YTNEXT:
                    activity._nextVersionYouTube();
                    break;
                case SCNEXT:
                    activity._nextVersionSoundCloud(track);
                    break;
                // Artists without an MBID use the name-only top-tracks fetcher, which is
                // constructed here but not passed to executeOnExecutor; artists with one use the
                // Last.fm fetcher keyed by MBID.
                case LASTFMTOPTRACKS:
                    String artistMbid = track.getArtistMbid();
                    BusySpin.start(activity);
                    if (artistMbid == null || artistMbid.isEmpty()) {
                        try {
                            String artist = track.getArtist();
                            new TopTracksNoMBIDFetcher(activity, artist);
                        } catch (RejectedExecutionException ex) {
                            BusySpin.stop();
                        }
                    } else {
                        try {
                            String artist = track.getArtist();
                            LastFMTopTracksFetcher tf = new LastFMTopTracksFetcher(activity, "Last.fm Artist's Top Tracks", null, artistMbid, artist);
                            tf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                        } catch (RejectedExecutionException ex) {
                            BusySpin.stop();
                        }
                    }
                    break;
                case SPOTIFYPLAYLISTS:
                    BusySpin.start(activity);
                    try {
                        String artist = track.getArtist();
                        String title = "Spotify Playlists: " + artist;
                        SpotifyPlaylistFetcher spf = new SpotifyPlaylistFetcher(activity, "search", artist, title, 0, null);
                        spf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                    } catch (RejectedExecutionException ex) {
                        BusySpin.stop();
                    }
                    break;
                case IMAGES:
                    BusySpin.start(activity);
                    try {
                        String artist = track.getArtist();
                        String mbid = track.getArtistMbid();
                        // Artist images are always requested from the GOOGLE source.
                        int imageSource = ImageListFetcher.GOOGLE;

                        ImageListFetcher maf = new ImageListFetcher(activity, artist, mbid, imageSource, null, null);
                        maf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                    } catch (RejectedExecutionException ex) {
                        BusySpin.stop();
                    }
                    break;

                case DISCOGRAPHY:
                    BusySpin.start(activity);
                    try {
                        String artist = track.getArtist();
                        new DiscographyFetcher(activity, artist, null, null, 0, 0, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                    } catch (RejectedExecutionException ex) {
                        BusySpin.stop();
                    }
                    break;
                case EVENTS:
                    BusySpin.start(activity);
                    try {
                        String artist = track.getArtist();
                        String mbid = track.getArtistMbid();
                        new EventFetcher(activity, artist, mbid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                    } catch (RejectedExecutionException ex) {
                        BusySpin.stop();
                    }
                    break;

                case LASTFMSIMILARTRACKS:
                    BusySpin.start(activity);
                    try {
                        String artist = track.getArtist();
                        String title = track.getTitle();
                        LastFmSimilarTracksFetcher lf = new LastFmSimilarTracksFetcher(activity, artist, title);
                        lf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                    } catch (RejectedExecutionException ex) {
                        BusySpin.stop();
                    }
                    break;

                // With a chosen SoundCloud track, related tracks are listed by its numeric id
                // under the title "username - title"; without one, the no-id fetcher works from
                // the track alone.
                case SOUNDCLOUDRELATEDTRACKS:
                    BusySpin.start(activity);
                    try {
                        SoundCloudTrack sct = track.getChosenSoundCloudTrack();
                        if (sct == null) {
                            new SoundCloudRelatedNoIDFetcher(activity, track);
                        } else {
                            Integer id = sct.getID();
                            String title = sct.username + " - " + sct.title;
                            SoundCloudExploreListFetcher scf = new SoundCloudExploreListFetcher(activity, SoundCloudExploreListFetcher.SCSearchType.SCTRACK, id, "top", null, title, track);
                            scf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                        }
                    } catch (RejectedExecutionException ex) {
                        BusySpin.stop();
                    }
                    break;

                case TOP:
                case BOTTOM:
                case DELETE:
                    _updateList(track, menuItem.getItemId());
                    break;
                // Adds the track to the client service's queue.
                case SUBSONICDOWNLOAD:
                    MonoClientService.qPut(track);
                    break;
                case IMAGEPOPUP:
                    String imageURL = track.getLargeImageURL();
                    if (imageURL != null && !imageURL.isEmpty())
                        MonoContext.showImagePopup(activity, imageURL);
                    break;
            }
        }

        /**
         * Artist submenu: each item maps to one fetcher case in _processMenuClick, all of them
         * subject to the connection check.
         */
        private void _createArtistSubMenu(final View row, View anchor, final Track track) {
            PopupMenu poppy = _createPopupMenu(row, anchor, track);
            final Menu menuItems = poppy.getMenu();
            int order = 0;
            int group = 0;
            menuItems.add(group, LASTFMTOPTRACKS, order++, "Last.fm Top Tracks").setIcon(R.drawable.sc_lastfm48);
            menuItems.add(group, SOUNDCLOUDARTISTTRACKSEARCH, order++, "Soundcloud Tracks").setIcon(R.drawable.sc_soundcloud48);
            menuItems.add(group, SPOTIFYTOPTRACKS, order++, "Spotify Top Tracks").setIcon(R.drawable.sc_spotify48);
            menuItems.add(group, SPOTIFYPLAYLISTS, order++, "Spotify Playlists").setIcon(R.drawable.sc_spotify48);
            menuItems.add(group, EVENTS, order++, "Concerts").setIcon(R.drawable.sc_songkick48);
            menuItems.add(group, IMAGES, order++, "Images").setIcon(R.drawable.camera48);
            menuItems.add(group, BIOS, order++, "Bio").setIcon(R.drawable.bio);
            menuItems.add(group, SIMILAR, order++, "Similar").setIcon(R.drawable.sc_lastfm48);
            menuItems.add(group, DISCOGRAPHY, order++, "Discography").setIcon(R.drawable.disc);
            menuItems.add(group, NEWS, order++, "News").setIcon(R.drawable.news);
            menuItems.add(group, TWITTER, order++, "Twitter").setIcon(R.drawable.sc_twitter48);
            menuItems.add(group, FACEBOOK, order++, "Facebook").setIcon(R.drawable.sc_facebook48);
            poppy.show();
        }

        private void _createSoundCloudSubMenu(final View row, View anchor, final Track track) {
            PopupMenu poppy = _createPopupMenu(row, anchor, track);
            Menu menuItems = poppy.getMenu();
            int order = 0;
            int group = 0;
            menuItems.add(group, SOUNDCLOUDTRACKS, order++, "Track Versions").setIcon(R.drawable.sc_soundcloud48);
            // The User item appears only for tracks whose source is SoundCloud, matching the check
            // in the SCUSER case.
            if (track.getSource().equals("SoundCloud"))
                menuItems.add(group, SCUSER, order++, "User").setIcon(R.drawable.sc_soundcloud48);
            menuItems.add(group, SCPLAYER, order++, "Player").setIcon(R.drawable.sc_soundcloud48);
            poppy.show();
        }

        private void _createSubsonicSubMenu(final View row, View anchor, final Track track) {
            PopupMenu poppy = _createPopupMenu(row, anchor, track);
            Menu menuItems = poppy.getMenu();
            menuItems.add(0, SUBSONICDOWNLOAD, 0, "Download").setIcon(R.drawable.subsonic48);
            poppy.show();
        }

        private void _createYouTubeSubMenu(final View row, View anchor, final Track track) {
            PopupMenu poppy = _createPopupMenu(row, anchor, track);
            int order = 0;
            int group = 0;
            Menu menuItems = poppy.getMenu();
            menuItems.add(group, YTPLAYER, order++, "Player").setIcon(R.drawable.sc_youtube48);
            menuItems.add(group, YTLIST, order++, "List").setIcon(R.drawable.sc_youtube48);
            poppy.show();
        }

        private void _createPinSubMenu(final View row, View anchor, final Track track) {
            PopupMenu poppy = _createPopupMenu(row, anchor, track);
            Menu menuItems = poppy.getMenu();

            int order = 0;
            int group = 0;
            menuItems.add(group, PIN_NONE, order++, "None").setIcon(R.drawable.ic_action_halt);
            menuItems.add(group, PIN_FILE, order++, "File").setIcon(R.drawable.file48);
            menuItems.add(group, PIN_YOUTUBE, order++, "YouTube").setIcon(R.drawable.sc_youtube48);
            menuItems.add(group, PIN_SOUNDCLOUD, order++, "SoundCloud").setIcon(R.drawable.sc_soundcloud48);
            menuItems.add(group, PIN_SUBSONIC, order++, "Subsonic").setIcon(R.drawable.subsonic48);
            poppy.show();
        }

        /**
         * Shares a short text naming the title, artist and app link, with the track's medium cover
         * as the image.
         */
        private void _doTrackShare(Track track) {
            if (track == null) return;
            String subject = track.getArtist() + ", " + track.getTitle() + " posted from Mono";
            String theList = "I'm checking out " + track.getTitle() + " by " + track.getArtist() + " on Mono \n";

            theList += "http://musicapp.example";

            MonoApp.share(MonoPlaylistActivity.this, subject, theList, track.getMediumImageURL());
        }

        /**
         * Dropping on the starting slot does nothing; otherwise the track moves within _playlist
         * and the list redraws.
         */
        public void onDrop(int from, int to) {
            if (from == to) return;
            if (_playlist != null)
                _playlist.moveTrack(from, to);
            _adapter.notifyDataSetChanged();
        }

        public void onRemove(int which) {
        }
    }
}
