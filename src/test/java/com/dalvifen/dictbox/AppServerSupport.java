package com.dalvifen.dictbox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import appserver.AppServer;

/** For tests that talk to the stand-in server: start it, point the app at it, wait for answers. */
public class AppServerSupport {
    public static String startServer() throws Exception {
        String url = AppServer.start();
        DictBoxApp.putPreference(PrefKeys.SERVER_URL, url);
        return url;
    }

    /** Starts the app from the launcher (first-run install, the server's app settings), the server on 127.0.0.1. */
    public static MainActivity launchApp() throws Exception {
        startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> DictBoxApp.getInstance().dataLoadTask == null && DictBoxApp.getPreferences().has(PrefKeys.SETTINGS));
        return main;
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
        }
        fail("timed out");
    }

    /** Presses a list row and lets go over row toRow (a drag), or further right on it (a swipe). */
    public static void drag(ListView list, int fromRow, int toRow, boolean swipe) {
        shadowOf(Looper.getMainLooper()).idle();
        View from = list.getChildAt(fromRow - list.getFirstVisiblePosition());
        View to = list.getChildAt(toRow - list.getFirstVisiblePosition());
        float x = list.getWidth() * 0.3f;
        touch(list, MotionEvent.ACTION_DOWN, x, from.getTop() + from.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_UP, swipe ? list.getWidth() * 0.95f : x, to.getTop() + to.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
