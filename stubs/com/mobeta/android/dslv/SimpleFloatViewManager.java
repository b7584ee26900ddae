// Stand-in for DragSortListView's float view manager (the look of a dragged row); own code.
package com.mobeta.android.dslv;

import android.widget.ListView;

public class SimpleFloatViewManager implements DragSortListView.FloatViewManager {
    final ListView listView;
    int backgroundColor;

    public SimpleFloatViewManager(ListView listView) {
        this.listView = listView;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }
}
