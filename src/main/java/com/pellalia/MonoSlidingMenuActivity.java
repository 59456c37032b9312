/*
 * Builds a sliding side menu for its subclasses from a layout resource, and sizes the strip of
 * content left visible beside the open menu from the display width. Subclasses call
 * _createSlidingMenu with a menu layout id. That method stores the id so onRestoreInstanceState
 * can build the menu again with the same layout. onConfigurationChanged recomputes the offset once
 * the menu exists, and _homeUpPressed opens or closes it. Attached fragments are kept only as weak
 * references, so the list does not keep them alive.
 */
package com.pellalia;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.slidingmenu.SlidingMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class MonoSlidingMenuActivity extends AppCompatActivity
{
    /**
     * Stays null until _createSlidingMenu runs; onConfigurationChanged and _homeUpPressed check
     * for null, so before then they do nothing.
     */
    private SlidingMenu _slidingMenu;
    private List<WeakReference<Fragment>> _fragList = new ArrayList<WeakReference<Fragment>>();
    /**
     * The layout id from the last _createSlidingMenu call on this instance, reused when state is
     * restored.
     */
    private int _menuID;

    //**********************************************************************************************
    //*************************************** FRAGMENT EVENTS **************************************
    //**********************************************************************************************
    //
    @Override
    public void onAttachFragment(Fragment frag)
    {
        _fragList.add(new WeakReference<>(frag));
    }

    /* --------------------------------------------------------------------------------------------
	 * ------------------------------------- ON SAVE INSTANCE -------------------------------------
	 * --------------------------------------------------------------------------------------------
	 */
    @Override
    protected void onSaveInstanceState(Bundle outstate)
    {
        _removeSlidingMenu();

        // TODO dangerous?
        try
        {
            super.onSaveInstanceState(outstate);
        }
        catch (Exception ex)
        {
            String msg = ex.getMessage();
        }
    }


    /* --------------------------------------------------------------------------------------------
	 * ----------------------------------- ON RESTORE INSTANCE ------------------------------------
	 * --------------------------------------------------------------------------------------------
	 */
    @Override
    protected void onRestoreInstanceState(Bundle instate)
    {
        super.onRestoreInstanceState(instate);
        // Rebuilds the menu after the superclass restore, using the id remembered from the earlier
        // _createSlidingMenu call.
        _createSlidingMenu(_menuID);
    }

    //**********************************************************************************************
    //************************************* SLIDING MENU LOGIC *************************************
    //**********************************************************************************************
    //
    private int getBehindOffset()
    {
        int offset;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = getWindowManager();

        if (wm != null)
        {
            Display disp = wm.getDefaultDisplay();
            disp.getMetrics(metrics);
            int display_width = metrics.widthPixels;

            float width_px = 220F; // TODO dp param?
            // applyDimension with COMPLEX_UNIT_DIP multiplies by the display density, and the cast
            // to int truncates the result.
            int offset_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width_px, metrics);
            offset = display_width - offset_px;
        }
        else
        {
            // Without a window manager the width cannot be measured, so a fixed offset is read
            // from a dimension resource, already in pixels.
            offset = (int)this.getResources().getDimension(R.dimen.slidingmenu_offset);
        }

        return offset;
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);

        // The display width can change with the configuration, for example on rotation, so the
        // offset is computed again for the new width.
        if (_slidingMenu != null)
        {
            _slidingMenu.setBehindOffset(getBehindOffset());
        }
    }

    protected void _createSlidingMenu(int menuid)
    {
        _menuID = menuid;

        // create menu
        _slidingMenu = new SlidingMenu(this);

        // visuals
        _slidingMenu.setMode(0);
        _slidingMenu.setTouchModeAbove(1);
        _slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        _slidingMenu.setShadowDrawable(R.drawable.shadow);
        // Uses the same width-based calculation that onConfigurationChanged reapplies later.
        _slidingMenu.setBehindOffset(getBehindOffset());
        _slidingMenu.setFadeDegree(0.35f);

        // attach to this activity
        _slidingMenu.attachToActivity(this, 1);
        _slidingMenu.setMenu(menuid);
    }

    private void _removeSlidingMenu()
    {

    }

    // fetch state and list layout hooks for the fetchers; screens that keep such state override them
    void setFetching() {}

    void resetFetching() {}

    void arrangeList(int arrangement, int secondary) {}

    /**
     * Toggles the menu open or closed; before _createSlidingMenu has run, a home-up press has no
     * effect.
     */
    protected void _homeUpPressed()
    {
        if (_slidingMenu != null)
            _slidingMenu.toggle();
    }
}
