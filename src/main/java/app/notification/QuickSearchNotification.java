/*
 * A lazily created singleton that posts one notification under a fixed id on a low-importance
 * channel. showNotification creates the channel if it is missing, builds a tap intent for the
 * app's launch activity and posts the notification; cancelNotification removes it by the same id.
 * isNotificationChannelBlocked reports whether app notifications or this channel are switched off.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dalvifen.dictboxxth.R;

/**
 * The quick-search entry in the notification bar: a tap opens the app to search.
 */
public class QuickSearchNotification {
	public static final String CHANNEL_ID = "quick_search";
	/**
	 * Because the id is fixed, posting again replaces the existing notification instead of adding
	 * a second one, and cancel targets that same notification.
	 */
	public static final int NOTIFICATION_ID = 1001;
	private static QuickSearchNotification instance;

	/**
	 * The method is synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized QuickSearchNotification getInstance() {
		if (instance == null) {
			instance = new QuickSearchNotification();
		}
		return instance;
	}

	private void createChannel(Context context) {
		// Channels exist only from Android 8.0 (O); earlier versions post without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = context.getSystemService(NotificationManager.class);
			// The channel is created only when absent, so repeated calls do nothing once it
			// exists.
			if (manager.getNotificationChannel(CHANNEL_ID) == null) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						context.getString(R.string.text_quick_search_notification), NotificationManager.IMPORTANCE_LOW));
			}
		}
	}

	public boolean isNotificationChannelBlocked(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return false;
		}
		// The channel is created first so the lookup on the next line finds it.
		createChannel(context);
		NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL_ID);
		// The result is blocked when app notifications are off or the user set this channel's
		// importance to none.
		return !areNotificationsEnabled(context) || channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
	}

	public boolean areNotificationsEnabled(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	/** Posts the notification; ongoing keeps it from being swiped away. */
	public void showNotification(Context context, boolean ongoing) {
		createChannel(context);
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// When the package has no launch intent, an empty intent is used instead.
		if (open == null) {
			open = new Intent();
		}
		// NEW_TASK is needed because the activity is started from a notification rather than from
		// an activity.
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// IMMUTABLE is required when targeting Android 12 and later, and UPDATE_CURRENT refreshes
		// an existing pending intent that uses request code 0.
		PendingIntent pending = PendingIntent.getActivity(context, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.product_logo_144dp)
				.setContentTitle(context.getString(R.string.text_quick_search_notification))
				.setContentText(context.getString(R.string.text_quick_search_notification_des))
				.setContentIntent(pending)
				.setOngoing(ongoing)
				.build();
		// The same id replaces any notification already shown.
		NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification);
	}

	public void cancelNotification(Context context) {
		NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
	}
}
