// Stand-in for the DragSortListView fork the app was built with (drag to reorder, swipe to remove, confirm first); own code.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose rows are moved by pressing one and letting go over another (the drop listener
 * moves the item), and removed by a swipe across more than half the width (the confirm-remove
 * listener is asked first when there is one; removeItem then removes).
 */
public class DragSortListView extends ListView {
    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface ConfirmRemoveListener {
        void confirmRemove(int which);
    }

    /** Draws the row being dragged; the stand-in draws none. */
    public interface FloatViewManager {
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private ConfirmRemoveListener confirmRemoveListener;
    private FloatViewManager floatViewManager;
    private int downPosition = INVALID_POSITION;
    private float downX;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setConfirmRemoveListener(ConfirmRemoveListener listener) {
        confirmRemoveListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        floatViewManager = manager;
    }

    /** Removes the item at a position through the remove listener. */
    public void removeItem(int which) {
        if (removeListener != null)
            removeListener.remove(which);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
            downX = ev.getX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && downPosition != INVALID_POSITION) {
            int from = downPosition;
            downPosition = INVALID_POSITION;
            int to = pointToPosition((int) downX, (int) ev.getY());
            if (to == INVALID_POSITION)
                to = ev.getY() < 0 ? 0 : getCount() - 1;
            if (Math.abs(ev.getX() - downX) > getWidth() / 2f) {
                if (confirmRemoveListener != null)
                    confirmRemoveListener.confirmRemove(from);
                else
                    removeItem(from);
            } else if (to != from && dropListener != null) {
                dropListener.drop(from, to);
            } else {
                return super.onTouchEvent(ev);
            }
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
