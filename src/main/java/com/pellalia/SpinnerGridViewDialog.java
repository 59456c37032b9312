/*
 * Shows the given strings as a four-column grid of cards in a dialog with no title bar, sized to
 * 90% of the screen width. Tapping a card waits 400 ms on a timer thread, then on the UI thread
 * passes the chosen string to the activity's setTxtIndex and dismisses the dialog. The adapter
 * reads the dialog's string array directly, so that array gives both the item count and each
 * card's label and icon. The activity given to the first constructor is used for the sizing in
 * onStart and as the grid's context in onCreate.
 */
package com.pellalia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Timer;
import java.util.TimerTask;

public class SpinnerGridViewDialog extends Dialog {

    /**
     * Host activity, used to measure the screen, as the grid's context and to receive the chosen
     * string.
     */
    private MonoHomeActivity _a;
    /**
     * Items in display order; a card's position in the grid is its index in this array.
     */
    private String[] _strings;
    private RecyclerView _gridView;
    private GridLayoutManager _layoutManager;

    public SpinnerGridViewDialog(@NonNull MonoHomeActivity a, String[] strings) {
        super(a);
        _a = a;
        _strings = strings;
    }

    /**
     * Only the first constructor sets _a and _strings, which onStart, onCreate and the adapter
     * read.
     */
    public SpinnerGridViewDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected SpinnerGridViewDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    public void onStart() {
        // The width is 90% of the display width in pixels, so 1080 px gives (int)972.0 = 972; the
        // height wraps the content.
        getWindow().setLayout((int)(getScreenWidth(_a)*.90),LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private static int getScreenWidth(Activity context){
        Point size = new Point();
        // getSize fills the Point with the display's width and height in pixels, and only x is
        // returned.
        context.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.spinner_grid_view);

        _gridView = (RecyclerView)findViewById(R.id.grid_view);
        // Four columns, with as many rows as the item count needs.
        _layoutManager = new GridLayoutManager(_a, 4);
        _gridView.setLayoutManager(_layoutManager);

        SpinnerListAdapter gridAdapter = new SpinnerListAdapter(_a);
        _gridView.setAdapter(gridAdapter);
    }

    /**
     * Binds each string of _strings to an inflated card view; the count is the array length.
     */
    private class SpinnerListAdapter extends RecyclerView.Adapter<SpinnerListAdapter.ViewHolder> {
        private Context _context;

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public LinearLayout placeHolder;
            public TextView placeName;
            public LinearLayout placeNameHolder;
            public ImageView placeImage;

            public ViewHolder(View view) {
                super(view);
                placeHolder = (LinearLayout)view.findViewById(R.id.mainHolder);
                placeName = (TextView)view.findViewById(R.id.placeName);
                placeNameHolder = (LinearLayout)view.findViewById(R.id.placeNameHolder);
                placeImage = (ImageView)view.findViewById(R.id.placeImage);
                // Only taps on the card's outer layout trigger a choice.
                placeHolder.setOnClickListener(this);
            }

            /**
             * Fades the given view from opaque to transparent over 400 ms and dismisses the dialog
             * when the fade ends.
             */
            public void fadeOutHUD(View v) {
                AlphaAnimation fade = new AlphaAnimation(1.0f, 0f);
                fade.setDuration(400);
                v.setAnimation(fade);
                v.startAnimation(fade);
                fade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        dismiss();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            @Override
            public void onClick(View v) {
                // The holder's current index in the adapter, which is also its index into
                // _strings.
                int position = getAdapterPosition();
                final String s = _strings[position];
                // The choice is applied after 400 ms on the Timer's own thread, the same length as
                // the fade above; the task then moves back to the UI thread.
                Timer tmr = new Timer();
                tmr.schedule(new DelayedSpinChoice(SpinnerGridViewDialog.this, _a, position, s), 400);
            }

            /**
             * Carries the dialog, activity, position and string, so the timer task has what it
             * needs once it runs.
             */
            private class DelayedSpinChoice extends TimerTask {
                private SpinnerGridViewDialog _d;
                private MonoHomeActivity _a;
                private int _pos;
                private String _s;

                public DelayedSpinChoice(SpinnerGridViewDialog d, MonoHomeActivity a, int pos, String s) {
                    _d = d;
                    _a = a;
                    _pos = pos;
                    _s = s;
                }

                public void run() {
                    _a.runOnUiThread(new Runnable() {
                        public void run() {
                            // A null or empty string is ignored and the dialog stays open.
                            if(_s != null && !_s.isEmpty()) {
                                // The activity gets the string before the dialog closes.
                                _a.setTxtIndex(_s);
                                _d.dismiss();
                            }
                        }
                    });
                }
            }
        }

        public SpinnerListAdapter(Context context) {
            _context = context;
        }

        @NonNull
        @Override
        public SpinnerGridViewDialog.SpinnerListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinnercardview, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull SpinnerGridViewDialog.SpinnerListAdapter.ViewHolder holder, int position) {
            String s = _strings[position];
            holder.placeName.setText(s);
            _setImage(holder.placeImage, s);
        }

        @Override
        public int getItemCount() {
            return _strings.length;
        }

        /**
         * Picks the icon from the first substring that matches, in the order below; the match is
         * case-sensitive, so a string that contains two of the names gets the earlier one's icon.
         * If nothing matches, setImageResource is not called and the view keeps the image it
         * already had.
         */
        private void _setImage(ImageView iv, String d) {
            if(iv == null) {
                return;
            }
            if (d.contains("Last.fm")) {
                iv.setImageResource(R.drawable.sc_lastfm);
            }
            else if (d.contains("SoundCloud")) {
                iv.setImageResource(R.drawable.sc_soundcloud);
            }
            else if (d.contains("Device")) {
                iv.setImageResource(R.drawable.file);
            }
            else if (d.contains("Subsonic")) {
                iv.setImageResource(R.drawable.subsonic48);
            }
            else if (d.contains("YouTube")) {
                iv.setImageResource(R.drawable.sc_youtube);
            }
            else if (d.contains("MusicBrainz")) {
                iv.setImageResource(R.drawable.mb2);
            }
            else if (d.contains("Songkick")) {
                iv.setImageResource(R.drawable.skmono);
            }
            else if (d.contains("Spotify")) {
                iv.setImageResource(R.drawable.sc_spotify);
            }
        }
    }
}
