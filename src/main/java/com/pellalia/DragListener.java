/*
 * Callbacks DragNDropListView makes while a list row is dragged.
 */
package com.pellalia;

import android.widget.ListView;

interface DragListener {
  
    void onDrag(int x, int y, ListView _listView);
  
    void onStartDrag(int positionA, int positionB);
    void onStopDrag(int positionA, int positionB);

}
