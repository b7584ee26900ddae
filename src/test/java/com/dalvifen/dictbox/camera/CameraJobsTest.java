/*
 * Runs a word scan end to end inside Robolectric. page() draws words as dot-grid pixels on a
 * bitmap, and CameraSource.scene feeds that bitmap to the capture screen. The test then checks the
 * words read back, the visible content group and the result Intent. The camera permission and
 * feature are granted before the screen is built. tearDown nulls the static scene so it does not
 * reach other tests.
 */
package com.dalvifen.dictbox.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictboxxth.R;
import com.google.mlkit.vision.text.TextRecognizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** H5: a word scan, started as the main screen starts it, hands back the word read from the page. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    /** A white page with each line printed in the recogniser's dot font at the given scale. */
    static Bitmap page(int scale, String... lines) {
        // The page is 640 by 480. Lines start at x 40 and y 60, each 12 * scale pixels below the
        // last. At scale 3 the two lines start at y 60 and y 96, and each glyph is 21 pixels tall,
        // so the lines do not overlap.
        Bitmap page = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        for (int l = 0; l < lines.length; l++) {
            int x = 40, y = 60 + l * 12 * scale;
            for (char ch : lines[l].toCharArray()) {
                // Only lowercase letters can be drawn, because the glyph index is ch - 'a'; a
                // character below 'a' gives a negative index and throws.
                long glyph = TextRecognizer.GLYPHS[ch - 'a'];
                // Each glyph is a 7-row by 5-column dot grid. Each set dot becomes a
                // scale-by-scale black square, filled by walking i from 0 up to scale squared,
                // with i % scale as the column offset and i / scale as the row offset.
                for (int r = 0; r < 7; r++)
                    for (int c = 0; c < 5; c++)
                        if (TextRecognizer.dot(glyph, r, c))
                            for (int i = 0; i < scale * scale; i++)
                                page.setPixel(x + c * scale + i % scale, y + r * scale + i / scale, Color.BLACK);
                // Advances by the glyph's own width plus one blank column, all times scale.
                x += (TextRecognizer.glyphWidth(glyph) + 1) * scale;
            }
        }
        return page;
    }

    @After
    public void tearDown() {
        CameraSource.scene = null;
    }

    @Test
    public void aWordScanReturnsTheChosenWord() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        CameraSource.scene = page(3, "harbour", "voyage");

        Intent scan = new Intent(app, OcrCaptureActivity.class).putExtra("AutoFocus", true).putExtra("UseFlash", false);
        OcrCaptureActivity activity = Robolectric.buildActivity(OcrCaptureActivity.class, scan).setup().get();
        // Snapping runs recognition on the scene; idling lets the posted results reach the screen.
        activity.findViewById(R.id.fabSnap).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView words = activity.findViewById(R.id.listViewWordsDetected);
        assertEquals(2, words.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentGroup).getVisibility());
        // The first detected word is already the result before any row is tapped.
        assertEquals("harbour", shadowOf(activity).getResultIntent().getStringExtra(PrefKeys.EXTRA_WORD));

        // The RecyclerView needs a measure and layout pass before any view holder exists to click.
        words.measure(640, 200);
        words.layout(0, 0, 640, 200);
        // Tapping the second row replaces the result with that word and sets RESULT_OK.
        words.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("voyage", shadowOf(activity).getResultIntent().getStringExtra(PrefKeys.EXTRA_WORD));
    }
}
