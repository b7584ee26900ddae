package com.dalvifen.dictbox.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.dalvifen.dictbox.activity.OverlayActivity;

/**
 * Runs while the word overlay is on: each time the screen goes off it opens OverlayActivity, which
 * shows a word over the lock screen when the user turns the screen on again.
 */
public class OverlayService extends Service {
	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent overlay = new Intent(context, OverlayActivity.class);
			overlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(overlay);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
