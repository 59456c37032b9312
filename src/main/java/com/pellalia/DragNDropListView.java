/*
 * A ListView that lets the user drag a row by pressing near its left edge. A press with 0 < x <
 * xoffset turns on dragMode, and that press snapshots the touched row into a bitmap shown in an
 * untouchable overlay window. Move events reposition the overlay and scroll the list near its top
 * or bottom visible row. Any other action ends the drag, removes the overlay and reports the start
 * and end adapter positions to the DropListener. Touches outside drag mode get the normal ListView
 * handling.
 */
package com.pellalia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

public class DragNDropListView extends ListView {
    
    private ImageView dragView;
    /**
     * Width in pixels of the left strip where a press starts a drag; setXOffset changes it.
     */
    private int xoffset=80;  //drag can start from x=0 to x=xoffset
    private boolean dragMode;
    private int startPos;
    private int endPos;
    private int itemPos;
    private DragListener dragListener;
    private DropListener dropListener;
    /**
     * Distance subtracted from the touch y to place the overlay; it is computed on ACTION_DOWN.
     */
    private int dragPointOffset;

  public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
  }
 
  public void setXOffset(int xoffset) {
	this.xoffset=xoffset;
  }
  
  public void setDropListener(DropListener l) {
        dropListener=l;
  }

  public void setDragListener(DragListener listener) {
	    dragListener = listener;   
	  }

    public void setRemoveListener(RemoveListener l) {
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        final int action = event.getAction();
        final int x = Math.round(event.getX());
        final int y = Math.round(event.getY());
        
 
        // x > 0 excludes a press exactly on the left edge; once set, dragMode stays on for the
        // rest of the gesture.
        if (action == MotionEvent.ACTION_DOWN && x < this.xoffset && x > 0) {
            dragMode=true;
        }
        
        if (!dragMode)
            return super.onTouchEvent(event);
        
 
        switch (action) 
        {
        case MotionEvent.ACTION_DOWN:
        	startPos = pointToPosition(x, y);
            if (startPos != ListView.INVALID_POSITION) {
                    // getChildAt counts only visible rows, so the adapter position is turned into
                    // a child index.
                    itemPos=startPos- getFirstVisiblePosition();
                    final int top= this.getChildAt(itemPos).getTop();
                final int rawY= (int) event.getRawY();
                // The offset makes y - dragPointOffset equal the row's top in screen coordinates.
                // With row top 200, touch y 230 and raw y 430, the offset is 30 - 200 = -170, so
                // the overlay starts at 230 + 170 = 400, the row's screen top. Later moves keep
                // the finger at the same point in the row.
                dragPointOffset= y - top;
                dragPointOffset-=(rawY-y);
                
                startDrag(startPos, itemPos, y);
                drag(0,y);
            }
                break;
            
        case MotionEvent.ACTION_MOVE:
        	drag(0,y);
        	final int pointToPosition = pointToPosition(x,y);
            // Position 0 and INVALID_POSITION (-1) both fail this test, so no scrolling is tried
            // there.
            if(pointToPosition > 0) {
                int scrollPos=-1;
                // Touching the first visible row scrolls one row up and the last visible row one
                // row down, so the list follows a drag toward its edges.
                if(pointToPosition == getFirstVisiblePosition()){
                    scrollPos= pointToPosition - 1;
                } else if(pointToPosition == getLastVisiblePosition() &&
                        pointToPosition < getCount()){
                    scrollPos= pointToPosition + 1;
                }
                if(scrollPos >= 0){
                    try {
                        smoothScrollToPosition(scrollPos);
                    }
                    catch(Exception ignore){
                        // ignored
                    }
                }
            }
        break;
        // Up, cancel and any other action end the drag; the drop is reported only when both the
        // start and the end lie on a row.
        default:
            dragMode=false;
            endPos=pointToPosition(x, y);
            stopDrag(startPos, startPos-getFirstVisiblePosition());
            if(dropListener!=null && startPos!=ListView.INVALID_POSITION && endPos!=ListView.INVALID_POSITION)
               dropListener.onDrop(startPos, endPos);
            break;
        }
        return true;
    }

 
    /**
     * Only y follows the finger; the overlay stays at the given x, which callers pass as 0.
     */
    private void drag(int x, int y)
    {
        if (dragView!=null) {
                WindowManager.LayoutParams layoutParams=(WindowManager.LayoutParams) dragView.getLayoutParams();
                layoutParams.x=x;
                layoutParams.y=y- dragPointOffset;
                WindowManager mWindowManager = (WindowManager)getContext()
                .getSystemService(Context.WINDOW_SERVICE);
                mWindowManager.updateViewLayout(dragView, layoutParams);
        }
    }
    
    /**
     * Any overlay left from an earlier drag is removed first.
     */
    private void startDrag(int startPos, int itemPos, int y) {
        stopDrag(startPos, itemPos);
        View item=getChildAt(itemPos);
        if (item==null) return;
        item.setDrawingCacheEnabled(true);
        
        // Create a copy of the drawing cache so that it does not get recycled
        // by the framework when the list tries to clean up memory
        Bitmap bitmap=Bitmap.createBitmap(item.getDrawingCache());
            if (dragListener != null)
                dragListener.onStartDrag(startPos, itemPos);
            
        // The real row is hidden so only the floating copy appears to move.
        item.setVisibility(View.INVISIBLE);
            item.setBackgroundColor(-0x1FEFCFF0);

        item.destroyDrawingCache();
        
        
        Context context=getContext();
        ImageView v=new ImageView(context);
        v.setImageBitmap(bitmap);     

        WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
        mWindowParams.gravity = Gravity.TOP;
        mWindowParams.x=0;
        mWindowParams.y= y- dragPointOffset;

        mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // NOT_TOUCHABLE and NOT_FOCUSABLE let touches keep reaching the list, and LAYOUT_IN_SCREEN
        // places y in screen coordinates, matching the raw-y based offset.
        mWindowParams.flags= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        mWindowParams.format=PixelFormat.TRANSLUCENT;
        mWindowParams.windowAnimations=0;

        WindowManager mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);            
        mWindowManager.addView(v, mWindowParams);
        dragView=v;
    }
    
    /**
     * Tells the listener before removing the overlay, and does nothing when no overlay exists, so
     * repeated calls have no further effect.
     */
    private void stopDrag(int startPos, int itemPos) {
            if (dragView!=null) {
            if (dragListener != null)
                dragListener.onStopDrag(startPos, itemPos);
            
            dragView.setVisibility(View.GONE);
                WindowManager wm = (WindowManager)getContext()
                .getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(dragView);
                dragView.setImageDrawable(null);
                dragView=null;
        }
            
    }
}
