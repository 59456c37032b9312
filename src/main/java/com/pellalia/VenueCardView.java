/*
 * A CardView that adds no behaviour; it gives the venue card layout's root a named type and is
 * built only by inflation.
 */
package com.pellalia;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

// Card view at the root of the venuecardview layout: one venue in a grid
public class VenueCardView extends CardView
{
    public VenueCardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
