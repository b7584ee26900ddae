// Stand-in for the range time picker's view (materialdaterangepicker is not served): holds the start and end pickers.
package com.borax12.materialdaterangepicker.time;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TimePicker;

public class RadialPickerLayout extends LinearLayout {
    final TimePicker start;
    final TimePicker end;

    public RadialPickerLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        start = new TimePicker(context);
        end = new TimePicker(context);
    }
}
