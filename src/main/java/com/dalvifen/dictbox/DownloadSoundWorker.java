package com.dalvifen.dictbox;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The download that SoundWorkScheduler enqueues: fetches a word's sound into
 * files/sounds/<lang>/<word> from the language's URL templates in the app settings, then from the
 * general template. The output repeats the input and adds SOUND_FILEPATH_KEY (the file, which the
 * observer plays, or speaks the word when it is missing) and SOUND_FILE_EXISTING_KEY (already cached).
 */
public class DownloadSoundWorker extends Worker {

    public DownloadSoundWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        String word = input.getString("SOUND_WORD_KEY");
        String lang = input.getString("SOUND_LANG_KEY");
        Data.Builder output = new Data.Builder().putAll(input);
        if (word == null || word.isEmpty() || lang == null || lang.isEmpty()) {
            return Result.success(output.build());
        }
        File dir = new File(SoundWorkScheduler.getSoundPath(lang));
        File file = new File(dir, word);
        // The word names the file, so one that leads out of the language folder is not fetched.
        if (!TtsSoundPlayer.isInsideDir(dir, file)) {
            return Result.success(output.build());
        }
        boolean existing = file.exists();
        if (!existing) {
            dir.mkdirs();
            for (String template : soundUrls(lang)) {
                try {
                    SoundWorkScheduler.downloadFile(new URL(template.replace("__WORD__", Uri.encode(word))), file, 3000, 3000);
                    break;
                } catch (Exception e) {
                    Log.w(PrefKeys.LOG_TAG, "no sound from " + template + ": " + e);
                }
            }
        }
        output.putString("SOUND_FILEPATH_KEY", file.getAbsolutePath());
        output.putBoolean("SOUND_FILE_EXISTING_KEY", existing);
        return Result.success(output.build());
    }

    /** The language's templates in order, then the general one with __LANG__ filled in. */
    private static List<String> soundUrls(String lang) {
        List<String> urls = new ArrayList<>();
        JSONObject settings = DictBoxApp.getAppSettingsJson();
        JSONObject byLang = settings.optJSONObject("sound_urls_and_langs");
        JSONArray list = byLang == null ? null : byLang.optJSONArray(lang);
        for (int i = 0; list != null && i < list.length(); i++) {
            urls.add(list.optString(i));
        }
        JSONObject general = settings.optJSONObject("general-sound-url-and-langs");
        if (general != null && general.has("url")) {
            urls.add(general.optString("url").replace("__LANG__", lang));
        }
        return urls;
    }
}
