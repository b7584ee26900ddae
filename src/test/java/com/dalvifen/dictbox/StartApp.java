/*
 * Launches the app as a launcher would and reports what its first screen shows, after pointing the
 * app at a freshly started app server. It gets the launch intent from the package manager and
 * starts that activity. It then waits for first-run data loading before printing the visible texts
 * and drawing the window into a PNG file. Native graphics mode lets the drawing produce real
 * pixels.
 */
package com.dalvifen.dictbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the manifest's launcher activity as the launcher would, prints
 * the texts the screen shows and saves a picture of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Set before the activity starts, so the first run's requests go to this server.
        DictBoxApp.putPreference(PrefKeys.SERVER_URL, appserver.AppServer.start());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the launch intent, so this follows whichever activity the
        // manifest marks as the launcher.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // The first run installs the bundled dictionaries; the app server answers the app config.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && DictBoxApp.getInstance().dataLoadTask != null; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        // Twenty more idle rounds, 50 ms apart, let the work posted after loading finish.
        for (int i = 0; i < 20; i++, Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();

        View root = screen.getWindow().getDecorView();
        System.out.println("Started " + launch.getComponent().getClassName() + "; app server " + ApiUtils.buildUrl("/"));
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first and skips any view that is not VISIBLE, together with all
     * its children; a TextView with empty text prints its hint instead, and nothing prints when
     * both are empty.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
