// Stand-in for materialdaterangepicker's range TimePickerDialog (not served): two framework TimePickers and an OK button.
package com.borax12.materialdaterangepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.TextView;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd);
    }

    OnTimeSetListener listener;
    int startHour, startMinute, endHour, endMinute;
    boolean is24Hour;
    String startTitle = "Start", endTitle = "End";

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode,
                                               int hourOfDayEnd, int minuteEnd) {
        TimePickerDialog d = new TimePickerDialog();
        d.listener = listener;
        d.startHour = hourOfDay;
        d.startMinute = minute;
        d.is24Hour = is24HourMode;
        d.endHour = hourOfDayEnd;
        d.endMinute = minuteEnd;
        return d;
    }

    public void setTabIndicators(String startTitle, String endTitle) {
        this.startTitle = startTitle;
        this.endTitle = endTitle;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final RadialPickerLayout layout = new RadialPickerLayout(getActivity());
        TextView startLabel = new TextView(getActivity());
        startLabel.setText(startTitle);
        TextView endLabel = new TextView(getActivity());
        endLabel.setText(endTitle);
        layout.start.setIs24HourView(is24Hour);
        layout.start.setHour(startHour);
        layout.start.setMinute(startMinute);
        layout.end.setIs24HourView(is24Hour);
        layout.end.setHour(endHour);
        layout.end.setMinute(endMinute);
        layout.addView(startLabel);
        layout.addView(layout.start);
        layout.addView(endLabel);
        layout.addView(layout.end);
        // Start and end pickers are stacked in one view here; the library shows them as radial
        // clock faces on two tabs.
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null)
                        listener.onTimeSet(layout, layout.start.getHour(), layout.start.getMinute(),
                                layout.end.getHour(), layout.end.getMinute());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
