// Stand-in for the swipe-back activity of the SwipeBackLayout library (not served): a swipe from the tracked edge closes the screen.
package d8;

import android.app.Activity;
import android.view.MotionEvent;

public class SwipeBackActivity extends Activity {
    private final SwipeBackLayout swipeBackLayout = new SwipeBackLayout();

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (swipeBackLayout.onTouch(event, getWindow().getDecorView().getWidth())) {
            finish();
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /** Edge flags as the library numbers them; a drag from a tracked edge over a third of the width closes. */
    public static class SwipeBackLayout {
        public static final int EDGE_LEFT = 1;
        public static final int EDGE_RIGHT = 2;
        private int edges = EDGE_LEFT;
        private float startX = -1;

        public void setEdgeTrackingEnabled(int edgeFlags) {
            edges = edgeFlags;
        }

        boolean onTouch(MotionEvent event, int width) {
            float edgeSize = width / 10f;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                boolean left = (edges & EDGE_LEFT) != 0 && event.getX() <= edgeSize;
                boolean right = (edges & EDGE_RIGHT) != 0 && event.getX() >= width - edgeSize;
                startX = left || right ? event.getX() : -1;
            } else if (event.getAction() == MotionEvent.ACTION_UP && startX >= 0) {
                boolean closes = Math.abs(event.getX() - startX) > width / 3f;
                startX = -1;
                return closes;
            }
            return false;
        }
    }
}
