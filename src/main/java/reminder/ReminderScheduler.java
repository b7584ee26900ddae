package reminder;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictboxxth.R;

import java.util.Calendar;

/**
 * Word reminders: while the reminder switch (NOTIFICATION_ENABLED) is on, an alarm fires
 * NUMBERNOTIFYWORDPERDAY times a day, evenly spread over the start..end window; each alarm posts a
 * notification with the next word of the chosen list (PrefKeys.NOTIFICATION_WORD_LIST) that is not
 * in Remembered. Tapping it opens the main screen with the extras "word" and
 * "open_from_notification".
 */
public class ReminderScheduler {
    static final String CHANNEL_ID = "word_reminder";
    static final String INDEX_KEY = "reminder-word-index";
    static ReminderScheduler instance;

    public static synchronized ReminderScheduler getInstance() {
        if (instance == null) {
            instance = new ReminderScheduler();
        }
        return instance;
    }

    Context context() {
        return DictBoxApp.getInstance();
    }

    PendingIntent alarmIntent(int flags) {
        Intent intent = new Intent(context(), AlarmReceiver.class);
        return PendingIntent.getBroadcast(context(), 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Whether a reminder alarm is set. */
    public boolean isActive() {
        return alarmIntent(PendingIntent.FLAG_NO_CREATE) != null;
    }

    public void cancel() {
        PendingIntent pending = alarmIntent(PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            ((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).cancel(pending);
            pending.cancel();
        }
    }

    /** true sets the next alarm when reminders are switched on; false stops them. */
    public void setEnabled(boolean enabled) {
        if (enabled && DictBoxApp.getPreferences().optBoolean("NOTIFICATION_ENABLED", false)) {
            ((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                    nextTime(System.currentTimeMillis()), alarmIntent(PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            cancel();
        }
    }

    /** Sets the alarm again after the list or the times changed. */
    public void reschedule(boolean enabled) {
        cancel();
        setEnabled(enabled);
    }

    /** The first reminder slot after now: today's start plus k * (window / words per day). */
    long nextTime(long now) {
        int perDay = Math.max(1, DictBoxApp.getPreferences().optInt("NUMBERNOTIFYWORDPERDAY", 3));
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        int start = ApiUtils.getReminderStartHour() * 60 + ApiUtils.getReminderStartMinute();
        int end = ApiUtils.getReminderEndHour() * 60 + ApiUtils.getReminderEndMinute();
        int step = Math.max(1, (end - start) / perDay);
        for (int d = 0; d < 2; d++) {
            for (int k = 0; k < perDay; k++) {
                int minute = start + k * step;
                day.set(Calendar.HOUR_OF_DAY, minute / 60);
                day.set(Calendar.MINUTE, minute % 60);
                if (day.getTimeInMillis() > now) {
                    return day.getTimeInMillis();
                }
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return now + AlarmManager.INTERVAL_DAY;
    }

    /** The next word of the chosen list that is not remembered, or null when there is none. */
    String nextWord() {
        String listName = DictBoxApp.getPreferences().optString(PrefKeys.NOTIFICATION_WORD_LIST, "History");
        WordList list = WordListManager.getInstance().getWordList(listName);
        WordList learned = WordListManager.getInstance().learned;
        int count = list.words.size();
        int index = DictBoxApp.getPreferences().optInt(INDEX_KEY, 0);
        for (int i = 0; i < count; i++) {
            WordEntry entry = list.words.get((index + i) % count);
            if (!learned.containsWord(entry.getWord())) {
                DictBoxApp.putPreference(INDEX_KEY, (index + i + 1) % count);
                DictBoxApp.savePreferences();
                return entry.getWord();
            }
        }
        return null;
    }

    /** Posts the next word, then sets the following alarm. */
    void onAlarm(Context context) {
        String word = nextWord();
        if (word != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.word_reminder), NotificationManager.IMPORTANCE_DEFAULT));
            }
            Intent open = new Intent().setClassName(context, "com.dalvifen.dictbox.MainActivity");
            open.putExtra("word", word);
            open.putExtra("open_from_notification", true);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent content = PendingIntent.getActivity(context, word.hashCode(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            manager.notify(CHANNEL_ID, 1, new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_action_tick)
                    .setContentTitle(word)
                    .setContentText(context.getString(R.string.word_reminder))
                    .setContentIntent(content)
                    .setAutoCancel(true)
                    .build());
        }
        setEnabled(true);
    }

    /** Receives the reminder alarm. */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            getInstance().onAlarm(context);
        }
    }
}
