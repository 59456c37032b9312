/*
 * Plain CardView subclass with only the inflation constructor, so it can be created from XML only.
 */
package com.pellalia;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

// Card view at the root of the eventcardview layout: one event in a grid
public class EventCardView extends CardView
{
    public EventCardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
