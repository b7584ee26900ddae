// Stand-in for rjsv's CircleView (a round progress indicator): a ProgressBar showing the value; own code.
package rjsv.circularview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircleView extends ProgressBar {
    public CircleView(Context context) {
        super(context);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The progress, 0-100. */
    public void setProgressValue(float value) {
        setProgress(Math.round(value));
    }
}
