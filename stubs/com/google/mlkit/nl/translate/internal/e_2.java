// Stand-in for an ML Kit translate internal (own code): the model downloader, which fetches
// <app server>/models/translate/<model>.tsv (ApiUtils.buildUrl, the server-url setting) into the model's file.
package com.google.mlkit.nl.translate.internal;

import com.dalvifen.dictbox.ApiUtils;
import com.google.android.gms.internal.mlkit_translate.zzqt;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import modelinternal.ModelFileHelper;

public class e_2 {
    private final ModelFileHelper files;

    public e_2(zzqt context, d_2 logger, s_2 utils, ModelFileHelper files, Object unused) {
        this.files = files;
    }

    public void download(String modelName) throws IOException {
        // Models come from the app's own server here as .tsv files, not from Google's servers as
        // ML Kit's models do.
        HttpURLConnection conn = (HttpURLConnection) new URL(ApiUtils.buildUrl("/models/translate/" + modelName + ".tsv")).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Model " + modelName + ": HTTP " + conn.getResponseCode());
            File target = files.getModelFile(modelName);
            File part = new File(target.getPath() + ".part");
            try (InputStream in = conn.getInputStream()) {
                FileUtils.copyInputStreamToFile(in, part);
            }
            if (!part.renameTo(target))
                throw new IOException("Can't write " + target);
        } finally {
            conn.disconnect();
        }
    }
}
