/*
 * Shows a grid of online images for the word passed in the launching intent and returns the one
 * the user taps to the caller. onCreate reads the word, gives the grid an empty adapter and a
 * click handler, and starts a search whose listener is this activity. onImagesFound later swaps in
 * an adapter over the found paths and hides the progress bar. A tap runs ImageDownloadTask with
 * the word and the tapped item; it saves the image to the word's origin path, builds a thumbnail
 * and, on success, sets RESULT_OK with the path and word and finishes. With an empty word no
 * search starts and the grid is never set up.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.adapter.ImageGridAdapter;

import com.dalvifen.dictbox.AbstractDictionary;
import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.BackgroundTask;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.ImageSearch;
import com.dalvifen.dictbox.model.GoogleImageSearch;
import com.dalvifen.dictboxxth.R;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class OnlineImagesActivity extends BaseActivity implements GoogleImageSearch.ImageSearchListener {
    ProgressBar progressView;
    String word = "";
    GridView imageGrid;

    /**
     * Makes the spinner visible before searching, because onResult and onImagesFound hide it
     * again. Results come back through this activity's listener methods, and 30 is passed as the
     * maximum count.
     */
    private void loadImages(String word) {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }

        GoogleImageSearch gis = new GoogleImageSearch(
                DictBoxApp.getInstance().getApplicationContext());
        gis.setListener(this);
        gis.setMaxCount(30);
        gis.search(word);
    }

    /**
     * Downloads one chosen image off the main thread. doInBackground hands off to downloadImage
     * and onPostExecute to onDownloadComplete, and the three fields keep the word, URL and saved
     * path of the last run for the completion step.
     */
    public class ImageDownloadTask extends BackgroundTask {
        public String resultPath;
        public String word;
        public String imageUrl;

        /**
         * Returns the local origin path on success. It returns null when any step throws, such as
         * a malformed URL, the 10000 ms connect or read timeout of copyURLToFile, or thumbnail
         * creation; the exception is only printed.
         */
        protected String downloadImage(String... urls) {
            // urls[0] is the word, urls[1] is the image url.
            word = urls[0];
            imageUrl = urls[1];
            try {
                String originPath = ImageSearch.getOriginPath(word);
                // make dir
                new File(FilenameUtils.getFullPath(originPath)).mkdir();
                // download
                FileUtils.copyURLToFile(new URL(imageUrl), new File(originPath), 10000, 10000);
                // Runs only after the copy has finished and uses the same word as the origin path.
                ImageSearch.createThumbnail(word);
                return originPath;
            } catch (Exception e) {
                e.printStackTrace();
            }


            return null;
        }

        /**
         * A null result does nothing and leaves the screen open, so the user can tap another
         * image. Otherwise the path goes back under PrefKeys.EXTRA_IMAGE_PATH and the word under
         * "word". The isFinishing check skips both setResult and finish if the screen is already
         * closing, for example when back was pressed during the download.
         */
        protected void onDownloadComplete(String result) {
            super.onPostExecute(result);
            resultPath = result;
            if (result != null) {
                if (!isFinishing()) {
                    Intent data = new Intent();
                    data.putExtra(PrefKeys.EXTRA_IMAGE_PATH, resultPath);
                    data.putExtra("word", word);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The cast relies on the task being started with a String array, as the grid click
            // handler does.
            return downloadImage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDownloadComplete((String) result);
        }
    }

    @Override
    public void onResult(String word, String imagePath, AbstractDictionary.DictionaryListener callbackObj) {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoading() {
    }

    @Override
    public void onImagesFound(String word, List paths, AbstractDictionary.DictionaryListener callbackObj) {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (isFinishing()) {
            return;
        }
        imageGrid.setAdapter(new ImageGridAdapter(this, paths));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_online_image);

        if (getIntent().getExtras() != null) {
            try {
                // Any exception here is swallowed, and the field keeps its initial empty string.
                word = getIntent().getExtras().getString("word", "");
            } catch (Exception ex) {

            }
        }

        progressView = (ProgressBar) findViewById(R.id.progressView);
        progressView.setVisibility(View.GONE);
        if (word != null && word.length() > 0) {
            setTitle(word);
            // get grid view

            imageGrid = (GridView) findViewById(R.id.gridview);
            // An empty adapter is installed first so the grid has one before any results arrive.
            imageGrid.setAdapter(new ImageGridAdapter(OnlineImagesActivity.this, new ArrayList<String>()));
            imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The word field and the adapter item at the tapped position become urls[0]
                    // and urls[1] of downloadImage.
                    ApiUtils.executeTask(new ImageDownloadTask(), new String[]{word, (String) imageGrid.getAdapter().getItem(position)});
                }
            });
            // download images


            loadImages(word);
            // The search has already been started, so without a connection this toast is shown in
            // addition to the search attempt, not instead of it.
            if (!ApiUtils.isNetworkAvailable()) {
                Toast.makeText(OnlineImagesActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
