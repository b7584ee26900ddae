/*
 * Lets the user aim the camera at printed text, take a photo, and pick one of the recognized text
 * blocks to translate, bookmark or hear. onCreate wires the views and builds the CameraSource, or
 * first asks for camera permission, in which case onRequestPermissionsResult builds it once the
 * permission is granted. onResume starts the preview and draws a focus frame, and onPause and
 * onDestroy stop and release it. The snap button decodes the captured bytes, rotates them by the
 * camera's "rotation" parameter, shows the image and sends it to ML Kit text recognition, which
 * fills the horizontal word list with one entry per text block. The first block, or any block the
 * user taps, goes through translateWord. translateWord sets currentWord, records the word as the
 * activity result, shows the meaning panel and asks WordTranslator for a meaning.
 */
package com.dalvifen.dictbox.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.dalvifen.dictbox.AbstractDictionary;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.WordTranslator;
import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictbox.TtsSoundPlayer;
import com.dalvifen.dictboxxth.R;
import app.flashcard.WordListDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is the listener for camera events, taps in the word list and choices in the
 * word-list dialog, so callbacks from all three sources arrive at the methods below.
 */
@SuppressLint("InlinedApi")
public final class OcrCaptureActivity extends AppCompatActivity implements CameraSource.CameraEventListener, WordsAdapter.WordsAdapterListener, WordListDialog.WordListDialogListener {

    private static final String TAG = "OcrCaptureActivity";
    /**
     * Passed to requestPermissions; onRequestPermissionsResult returns at once for any other
     * request code.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Request code given to the Play services error dialog that startCameraSource shows when the
     * services are not available.
     */
    private static final int RC_HANDLE_GMS = 9001;

    TextView guideText;
    private CameraSource cameraSource;
    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;
    ViewGroup overlayLayout;
    FocusBox focusBox;
    private ScaleGestureDetector scaleDetector;
    private boolean flashOn = false;
    ImageView flashButton;
    ImageView previewImage;
    private RectF focusArea = new RectF(0.3f, 0.2f,  0.7f , 0.25f);

    ImageView closeMeaningButton;
    WordTranslator wordTranslator;
    TextView translationText;
    ViewGroup contentGroup;
    ImageButton bookmarkButton;
    ImageButton soundButton;
    RecyclerView wordsRecycler;
    WordsAdapter wordsAdapter;
    /**
     * This same list object is handed to WordsAdapter in onCreate, so changing it and calling
     * refresh updates the list on screen. It holds the String text of each recognized block, which
     * recognizeText casts back to String.
     */
    ArrayList detectedWords = new ArrayList<>();
    /**
     * The word most recently passed to translateWord. It stays empty until then, and
     * showBookmarkDialog does nothing while it is empty. The sound button and the dictionary
     * callbacks also read it.
     */
    String currentWord = "";
    /**
     * Replaced in onCreate by the app's language code. It is the translation target, and when it
     * equals "en" the panel shows only the word, without a meaning.
     */
    String language = "en";


    /**
     * Appends to the list the adapter shares, selects the first entry, refreshes and scrolls to
     * the start. recognizeText clears the list beforehand, so only the latest capture's blocks
     * appear.
     */
    private void addDetectedWords(List words) {
        detectedWords.addAll(words);
        // Selecting position 0 matches recognizeText, which translates element 0 right after this
        // call.
        wordsAdapter.selectedPosition = 0;
        wordsAdapter.refresh();
        wordsRecycler.scrollToPosition(0);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_snap_to_translate);
        this.setTitle("Camera Dict");
        preview = (CameraSourcePreview) findViewById(R.id.preview);
        graphicOverlay = (GraphicOverlay) findViewById(R.id.graphicOverlay);
        overlayLayout = (ViewGroup) findViewById(R.id.overlayLayout);
        // The overlay is made visible when a picture arrives and is hidden once recognition or
        // translation finishes; a tap dismisses it early.
        overlayLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (overlayLayout.getVisibility() == View.VISIBLE) {
                    overlayLayout.setVisibility(View.GONE);
                }
            }
        });
        overlayLayout.setVisibility(View.GONE);
        flashButton = (ImageView) findViewById(R.id.btnFlash);
        flashButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The flag and the icon change on every tap. The camera is updated only if it has
                // been built, and any exception from setFlashMode is caught and printed.
                flashOn = !flashOn;
                if (flashOn) {
                    flashButton.setImageResource(R.drawable.ic_icon_flash_on);
                } else {
                    flashButton.setImageResource(R.drawable.ic_icon_flash_off);
                }
                try {
                    if (cameraSource != null) {
                        if (flashOn) {
                            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        } else {
                            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Both extras default to false when absent. flashOn starts from UseFlash so that the first
        // tap on the flash button turns the torch off when it started on.
        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
        flashOn = useFlash;

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // With the permission granted, the camera is built only if the device reports the camera
        // feature. Otherwise a toast is shown and cameraSource stays null, so the snap, flash and
        // zoom handlers do nothing.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            boolean hasCamera = this.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA);
            if (hasCamera) {
                startCamera(autoFocus, useFlash);
            } else {
                Toast.makeText(this, "Your device doesn't have camera !", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Without the permission, cameraSource stays null until onRequestPermissionsResult
            // builds it.
            String title = getString(R.string.permission_camera_rationale);
            checkPermission(Manifest.permission.CAMERA, RC_HANDLE_CAMERA_PERM, title);
        }

        // Receives the activity's touch events through onTouchEvent and turns pinch gestures into
        // camera zoom.
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        contentGroup = (ViewGroup) findViewById(R.id.contentGroup);
        // The meaning panel, bookmark button and sound button stay hidden until the first
        // translateWord call shows them through updateBookmarkButton.
        contentGroup.setVisibility(View.GONE);
        bookmarkButton = (ImageButton) findViewById(R.id.buttonBookmarkAddRemove);

        bookmarkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showBookmarkDialog();
            }
        });
        bookmarkButton.setVisibility(View.GONE);
        soundButton = (ImageButton) findViewById(R.id.buttonSound);

        soundButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always plays currentWord with the "en" language code, whatever the language
                // field holds.
                TtsSoundPlayer.getInstance().playWord(currentWord, "en", true, false, -1L);
            }
        });
        soundButton.setVisibility(View.GONE);

        wordsRecycler = (RecyclerView) findViewById(R.id.listViewWordsDetected);
        wordsAdapter = new WordsAdapter(detectedWords, getApplicationContext());
        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        wordsRecycler.setLayoutManager(recyclerViewLayoutManager);
        wordsRecycler.setAdapter(wordsAdapter);
        wordsAdapter.setListener(this);

        translationText = (TextView) findViewById(R.id.textTranslation);

        previewImage = (ImageView) findViewById(R.id.previewImage);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabSnap);
        fab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guide text is hidden by the first snap or by the 7-second timer, whichever
                // comes first.
                hideGuide();
                if (cameraSource != null) {
                    cameraSource.takePicture(new CameraSource.ShutterCallback() {
                        @Override
                        public void onShutter() {

                        }
                    }, new CameraSource.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data) {
                            // A null byte array leaves the screen unchanged, and the overlay is
                            // not shown.
                            if (data != null) {
                                overlayLayout.setVisibility(View.VISIBLE);
                                Camera cam = cameraSource.getCamera();
                                Camera.Parameters params = cam.getParameters();
                                Matrix matrix = new Matrix();
                                // The camera's "rotation" parameter is read as text and parsed.
                                // For example, "90" makes the matrix turn the image 90 degrees
                                // clockwise, so a 4000x3000 capture becomes a 3000x4000 bitmap.
                                float rotation = Float.valueOf(params.get("rotation"));
                                matrix.postRotate(rotation);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                // Builds a rotated, filtered copy of the decoded bitmap, covering
                                // its full width and height, through the matrix.
                                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                                previewImage.setImageBitmap(rotatedBitmap);
                                // Recognition runs on the already upright bitmap, which is why
                                // recognizeText passes a rotation of 0.
                                recognizeText(rotatedBitmap);
                            }
                        }
                    });
                }
            }
        });

        // The language has to be read before the WordTranslator is created, because it becomes the
        // translator's target, with "en" as the source.
        language = DictBoxApp.getInstance().getLanguageCode();
        createRecognizer();

        wordTranslator = new WordTranslator(this, "en", language, true);

        guideText = (TextView) findViewById(R.id.tvGuide);

        closeMeaningButton = (ImageView) findViewById(R.id.buttonCloseMeaning);

        closeMeaningButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                contentGroup.setVisibility(View.GONE);
            }
        });

        // A Handler created here posts to the thread running onCreate. After 7000 ms it hides the
        // guide text, even if the user has not taken a picture.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                hideGuide();

            }
        }, 7000);

    }

    private void hideGuide() {
        if (guideText != null) {
            guideText.setVisibility(View.GONE);
        }
    }

    @NonNull
    private TextRecognizer createRecognizer() {
        return TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    }

    /**
     * Does nothing if the permission is already granted. When the platform says a rationale should
     * be shown, a dialog the user cannot cancel offers OK, which requests the permission, or No,
     * which finishes the activity. In every other case the permission is requested directly.
     */
    private void checkPermission(final String permission, final int requestCode, String rationale) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                requestPermission(permission, requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                finish();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(rationale)
                        .setPositiveButton(getString(R.string.ok), listener)
                        .setNegativeButton(getString(R.string.no), listener)
                        .setCancelable(false)
                        .show();
            } else {
                requestPermission(permission, requestCode);
            }
        }
    }

    /**
     * Runtime requests exist only from API 23. Below that, permissions are granted at install
     * time, so the earlier check has already passed.
     */
    private void requestPermission(String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[] { permission }, requestCode);
        }

    }

    /**
     * Only builds the source and does not start it. The preview starts in startCameraSource, which
     * onResume calls. It asks for a 1280x1024 preview at 2 fps, with the torch and
     * continuous-picture focus only when the matching intent extras are true, and null otherwise.
     */
    private void startCamera(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();
        CameraSource.Builder builder = new CameraSource.Builder(context, null)
                .setFacing(0)
                .setRequestedPreviewSize(1280, 1024)
                .setRequestedFps(2.0f)
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        cameraSource = builder.build();
    }

    /**
     * Fetches a recognizer client on each call; recognizeText calls it once per capture.
     */
    private TextRecognizer getTextRecognizer() {
        return TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            return;
        }
        // Reads the permission state through the app helper instead of grantResults. Once granted,
        // the camera is built here, and startCameraSource starts the preview when it next runs.
        if (DictBoxApp.getInstance().hasPermission(Manifest.permission.CAMERA)) {
            boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
            boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
            startCamera(autoFocus, useFlash);
            return;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A true result means the user denied the request without choosing never to be
                // asked again. The dialog then offers a retry or an exit.
                boolean allowRationale = shouldShowRequestPermissionRationale(
                        Manifest.permission.CAMERA);
                if (allowRationale == true) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    requestPermission(Manifest.permission.CAMERA,
                                            RC_HANDLE_CAMERA_PERM);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    finish();
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.permission_camera_rationale))
                            .setPositiveButton(getString(R.string.ok), listener)
                            .setNegativeButton(getString(R.string.no), listener)
                            .setCancelable(false)
                            .show();
                } else {
                    // Here the system will no longer show the request. The only button, in a
                    // dialog the user cannot cancel, opens this app's settings page and finishes
                    // the activity.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:

                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                    finish();

                                    break;

                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.permission_camera_rationale))
                            .setPositiveButton(getString(R.string.text_go_to_settings), listener)
                            .setCancelable(false)
                            .show();
                }
            }
        }
    }

    /**
     * onScale returns false, so the detector keeps measuring against the span at the start of the
     * gesture. The factor read in onScaleEnd is therefore cumulative: fingers spreading from 200
     * px to 400 px give 2.0, and doZoom receives that value once per gesture. onScaleBegin returns
     * true so that tracking starts at all.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (cameraSource != null) {
                cameraSource.doZoom(detector.getScaleFactor());
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume and pairs with preview.stop in onPause.
        startCameraSource();


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every touch first. The superclass handles the event only if the
        // detector reports it as unhandled.
        boolean b = scaleDetector.onTouchEvent(event);

        return b || super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the full-screen, hidden-navigation sticky immersive flags each time the window
        // gains focus.
        if (hasFocus){
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            // hide nav bar
                            |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // hide status bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    );
        }
    }

    private void startCameraSource() {

        // A missing or outdated Play services install only shows the error dialog. The camera
        // start below is still attempted.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        // cameraSource is null when permission is still pending, when the device has no camera, or
        // after an earlier start failure.
        if (cameraSource != null) {
            try {
                preview.start(cameraSource, graphicOverlay);

                if (graphicOverlay != null) {
                    Log.d("text", "re_draw_the_frame");
                    drawFocusBox();
                }

            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }

    }

    @Override
    public void onImageCaptured(Bitmap bitmap) {

    }

    /**
     * Waits 1000 ms so the views have their laid-out sizes, and gives up if any size is still
     * zero. The box sits 20 px inside the overlay's edges, plus half of any extra size the overlay
     * has over the preview. For example, an overlay of 1080x1920 over a 1080x1800 preview gives
     * offsets of 20 and 80, so the rect is (20, 80, 1060, 1840).
     */
    private void drawFocusBox() {
        graphicOverlay.postDelayed(new Runnable() {
            @Override
            public void run() {
                int graphicOverlay_width = graphicOverlay.getWidth();
                int graphicOverlay_height = graphicOverlay.getHeight();
                int preview_width = preview.getWidth();
                int preview_height = preview.getHeight();

                if (preview_width <= 0 || preview_height <= 0 || graphicOverlay_width <= 0 || graphicOverlay_height <= 0) {
                    return;
                }

                float offset = 20;

                float offsetWidth=offset;
                if (graphicOverlay_width > preview_width) {
                    offsetWidth += Math.abs(graphicOverlay_width - preview_width) / 2;
                }
                float offsetHeight=offset;
                if (graphicOverlay_height > preview_height) {
                    offsetHeight += Math.abs(graphicOverlay_height - preview_height) / 2;
                }
                float x_begin = offsetWidth;
                float y_begin = offsetHeight;
                float x_end = graphicOverlay_width - offsetWidth;
                float y_end = graphicOverlay_height - offsetHeight;

                // Clearing first keeps repeated resumes from stacking several focus boxes on the
                // overlay.
                graphicOverlay.clear();

                RectF rect = new RectF(x_begin, y_begin, x_end, y_end);
                focusBox = new FocusBox(graphicOverlay, rect);
                graphicOverlay.add(focusBox);
                focusBox.show();


            }
        }, 1000);
    }
    private void recognizeText(Bitmap bitmap) {

        InputImage inputImage = InputImage.fromBitmap(bitmap, 0);
        getTextRecognizer().process(inputImage)
                .addOnSuccessListener(new OnSuccessListener<Text>() {
                    @Override
                    public void onSuccess(Text text) {
                        // The list is cleared before adding, so it holds only this capture. Each
                        // entry is a whole block's text, which may span several words or lines.
                        detectedWords.clear();
                        List words = new ArrayList();
                        for (Text.TextBlock block : text.getTextBlocks()) {
                            words.add(block.getText());
                        }
                        addDetectedWords(words);
                        // The first block is translated automatically. When no text was found,
                        // only the overlay is hidden, and the previous meaning panel stays as it
                        // was.
                        if (detectedWords.size()>0){
                            translateWord((String) detectedWords.get(0));
                        } else {
                            overlayLayout.setVisibility(View.GONE);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                        // A failed recognition hides the overlay and leaves the previous word list
                        // and panel unchanged.
                        overlayLayout.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onDismissed(String word) {

    }

    /**
     * Called by the adapter when the user taps a detected block.
     */
    @Override
    public void onWordSelected(String word) {
        translateWord(word);
    }

    /**
     * currentWord has to be set before translate is called, because the callbacks compare their
     * word with it to discard stale results.
     */
    private void translateWord(String word) {
        currentWord = word;
        // The word being translated is the one handed back to the screen that asked for a scan.
        setResult(RESULT_OK, new Intent().putExtra(PrefKeys.EXTRA_WORD, word));
        // Shows the panel and the bookmark star for the new word before its meaning arrives.
        updateBookmarkButton();

        wordTranslator.translate(word, new AbstractDictionary.DictionaryListener() {
            @Override
            public void onResult(AbstractDictionary dictionary, String word, Object meaningObject, boolean isOnline) {

            // Only online results change the text, and only when the result is for the word still
            // current. A result for a word the user has since moved away from is dropped. Every
            // result, online or not, hides the overlay.
            if (isOnline) {
                if (currentWord != null && currentWord.equals(word)) {
                    if (meaningObject != null) {
                        String meaning = (String) meaningObject;
                        if (!language.equals("en")) {
                            translationText.setText(currentWord + " : " + meaning);
                        } else {
                            translationText.setText(currentWord);
                        }
                    }
                }
            }
            overlayLayout.setVisibility(View.GONE);
            }

            @Override
            public void onError(AbstractDictionary dictionary, String word) {
                // On error the panel shows the bare word, if it is still current, and the overlay
                // is hidden.
                if (currentWord != null && currentWord.equals(word)) {
                    translationText.setText(currentWord);
                }
                overlayLayout.setVisibility(View.GONE);
            }


        });
    }

    /**
     * Besides choosing the star icon, this shows the panel and its buttons. The filled star means
     * the word is in the bookmarks list. An empty word leaves the icon as it was.
     */
    private void updateBookmarkButton() {
        contentGroup.setVisibility(View.VISIBLE);
        bookmarkButton.setVisibility(View.VISIBLE);
        soundButton.setVisibility(View.VISIBLE);

        String word = currentWord;
        if (word != null && word.length() > 0) {
            if (WordListManager.getInstance().bookmarks.containsWord(word)) {
                bookmarkButton.setImageResource(R.drawable.ic_action_star_10);
            } else {
                bookmarkButton.setImageResource(R.drawable.ic_action_star_0_dark);
            }
        }
    }

    /**
     * Opens the word-list dialog in copy mode, titled with the current word. The user's choice
     * comes back through onWordCopied.
     */
    private void showBookmarkDialog() {
        String word = currentWord;
        if (word != null && word.length() > 0) {

            FragmentManager fm = getSupportFragmentManager();
            WordListDialog wordListDialog = new WordListDialog();
            wordListDialog.setStyle(0, R.style.CustomFragmentDialog);
            wordListDialog.copyMode = true;
            wordListDialog.bookmarksFirst = true;
            wordListDialog.setAlternateOrder(true);
            wordListDialog.setDialogTitle(currentWord);
            wordListDialog.setListener(OcrCaptureActivity.this);
            wordListDialog.show(fm, "BookmarkDialog");

        }
    }

    @Override
    public void onWordListSelected(WordListItem word) {

    }

    @Override
    public void onWordListAction(WordListItem word) {

    }

    /**
     * Each handled type toggles the word in one list: type 8 in learned, type 2 in the custom list
     * named by item.fileName, type 1 in bookmarks. A word already present is deleted. When learned
     * or bookmarks gain a word, they take its meaning from history if history has a non-empty
     * definition for it, and otherwise just log the word. Every change is saved at once. Other
     * types are ignored.
     */
    @Override
    public void onWordCopied(WordListItem item, String word) {
        switch (item.type) {
            case 8:
                if (WordListManager.getInstance().learned.containsWord(word)) {
                    WordListManager.getInstance().learned.deleteWord(word);
                    WordListManager.getInstance().learned.save(true);
                } else {
                    WordEntry model = WordListManager.getInstance().history.findByWord(word);
                    if (model != null && model.getDefinition().length() > 0) {
                        WordListManager.getInstance().learned.addOrUpdateWord(word, model.meaning, "", "", "", true, false);
                        WordListManager.getInstance().learned.save(true);
                    } else {
                        WordListManager.getInstance().learned.logWord(word);
                        WordListManager.getInstance().learned.save(true);
                    }
                }
                break;
            case 2:
                // Custom lists only log the word and never copy a meaning from history. A toast
                // reports whether the word was added or removed.
                WordList customWords = WordListManager.getInstance().getWordList(item.fileName);
                if (customWords.containsWord(word)) {
                    customWords.deleteWord(word);
                    customWords.save(true);
                    Toast.makeText(this, "Removed From " + item.name, Toast.LENGTH_SHORT).show();
                } else {
                    customWords.logWord(word);
                    customWords.save(true);
                    Toast.makeText(this, "Added To " + item.name, Toast.LENGTH_SHORT).show();
                }
                WordListManager.getInstance().saveWordList(item.fileName, customWords) ;
                break;
            case 1:
                if (WordListManager.getInstance().bookmarks.containsWord(word)) {
                    WordListManager.getInstance().bookmarks.deleteWord(word);
                    WordListManager.getInstance().bookmarks.save(true);
                } else {
                    WordEntry model = WordListManager.getInstance().history.findByWord(word);
                    if (model != null && model.getDefinition().length() > 0) {
                        WordListManager.getInstance().bookmarks.addOrUpdateWord(word, model.meaning, "", "", "", true, false);
                        WordListManager.getInstance().bookmarks.save(true);
                    } else {
                        WordListManager.getInstance().bookmarks.logWord(word);
                        WordListManager.getInstance().bookmarks.save(true);
                    }
                }
                // Only this branch refreshes the star, because the button reflects bookmark
                // membership alone.
                updateBookmarkButton();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        // onPause only stops the preview; releasing its resources happens here when the activity
        // is destroyed.
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null) {
            preview.stop();
        }
    }
}
