/*
 * Base list fragment for slide-out menus. Once the host activity exists, it builds a
 * SlidingMenuAdapter, lets the subclass fill it through _populateMenu, and installs it as the list
 * adapter. Each row shows an item's icon and text. Tapping the text paints the row in the busy
 * colour and hands the item to the subclass's _processClick, which can call _resetBackground to
 * restore the normal colour half a second later.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import java.util.Timer;
import java.util.TimerTask;

abstract class SlidingMenuBase extends ListFragment
{
    Activity _activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
      View rslidingmenulayout = inflater.inflate(R.layout.slidinglist, null);

        return rslidingmenulayout;
    }

    // click processing by derived class
    protected abstract void _processClick(Activity activity, View view, SlidingMenuItem item);

    // populate menu by derived classes
    protected abstract void _populateMenu(SlidingMenuBase.SlidingMenuAdapter adapter);

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        _activity = this.getActivity();

        SlidingMenuAdapter adapter = new SlidingMenuAdapter(_activity);
        _populateMenu(adapter);

        this.setListAdapter(adapter);
    }

    /**
     * A TimerTask fires on the Timer's own thread, so the colour change is posted to the UI thread
     * through runOnUiThread.
     */
    private class DelayedColorResetRow extends TimerTask
    {
        private Activity _activity;
        View _view;
        DelayedColorResetRow(Activity activity, View view)
        {
            _activity = activity;
            _view = view;
        }

        @Override
        public void run()
        {
            _activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _view.setBackgroundColor(ContextCompat.getColor(_activity, R.color.slidingmenubg));
                }
            });
        }
    }

    /**
     * The clicked title view is swapped for its parent, the same row view the click handler
     * painted busy. Each call creates a new Timer for one 500 ms reset.
     */
    protected void _resetBackground(Activity activity, View view)
    {
        // reset the row background after a short delay
        view = (View) view.getParent();
        new java.util.Timer().schedule(new DelayedColorResetRow(activity, view), 500);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    class SlidingMenuAdapter extends ArrayAdapter<SlidingMenuItem>
    {
        private Activity _activity;

        /**
         * The context is cast, so it must be an Activity. The resource id 0 goes unused because
         * getView inflates the row layout itself.
         */
        private SlidingMenuAdapter(Context context)
        {
            super(context, 0);
            _activity = (Activity)context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.slidingrow, null);

            // getActivity is null while the fragment has no host, and in that case the background
            // is left as it is.
            if (SlidingMenuBase.this.getActivity() != null)
                 convertView.setBackgroundColor(ContextCompat.getColor(SlidingMenuBase.this.getActivity(), R.color.slidingmenubg));

            SlidingMenuItem smitem = getItem(position);

            ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
            if (smitem != null)
                icon.setImageResource(smitem.iconRes);

            TextView title = (TextView) convertView.findViewById(R.id.row_title);
            if (smitem != null)
                title.setText(smitem.tag);

            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            // Setting the tag on every call keeps a recycled row pointing at its current item,
            // which the click handler reads back.
            title.setTag(smitem);
            title.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    if (_activity != null)
                    {
                        ((View) view.getParent()).setBackgroundColor(ContextCompat.getColor(_activity, R.color.textviewbusy));
                        _processClick(_activity, view, (SlidingMenuItem)view.getTag());
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * tag is both the row text and the key that subclasses compare in _processClick; iconRes is a
     * drawable resource id.
     */
    class SlidingMenuItem
    {
        String tag;
        private int iconRes;
        SlidingMenuItem(String tag, int iconRes)
        {
            this.tag = tag;
            this.iconRes = iconRes;
        }
    }
}
