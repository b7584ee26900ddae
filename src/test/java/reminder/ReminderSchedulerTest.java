/*
 * Checks ReminderScheduler.nextTime with a window of 8:00 to 20:00 and three words a day, which
 * the expected values split into 4-hour slots at 8:00, 12:00 and 16:00.
 */
package reminder;

import static org.junit.Assert.assertEquals;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.DictBoxApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** Reminder times: the day's window split evenly by the words per day, the next slot after now. */
@RunWith(RobolectricTestRunner.class)
public class ReminderSchedulerTest {
    /**
     * clear() zeroes the seconds and milliseconds, so the expected and returned times compare
     * exactly in local time.
     */
    long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void nextReminderIsTheFirstSlotOfTheWindowAfterNow() {
        ApiUtils.setReminderStartHour(8);
        ApiUtils.setReminderStartMinute(0);
        ApiUtils.setReminderEndHour(20);
        ApiUtils.setReminderEndMinute(0);
        DictBoxApp.putPreference("NUMBERNOTIFYWORDPERDAY", 3);
        ReminderScheduler scheduler = ReminderScheduler.getInstance();

        assertEquals(at(5, 8, 0), scheduler.nextTime(at(5, 6, 30)));
        // A time exactly on a slot gives the next slot, not the same one.
        assertEquals(at(5, 12, 0), scheduler.nextTime(at(5, 8, 0)));
        assertEquals(at(5, 16, 0), scheduler.nextTime(at(5, 15, 59)));
        // 20:00 only ends the window and is no slot, so a time after the last slot gives the next
        // day's first one.
        assertEquals(at(6, 8, 0), scheduler.nextTime(at(5, 16, 0)));
    }
}
