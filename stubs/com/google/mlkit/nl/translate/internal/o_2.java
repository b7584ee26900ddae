// Stand-in for an ML Kit translate internal (own code): the model files on the device: download, list, delete.
package com.google.mlkit.nl.translate.internal;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import modelinternal.ModelFileHelper;
import sdkinternal.ExecutorSelector;
import sdkinternal.MlKitContext;
import sdkinternal.SharedPrefManager;

public class o_2 {
    private final Executor executor;
    private final e_2 downloader;
    private final ModelFileHelper files;

    public o_2(MlKitContext mlKitContext, Context context, s_2 utils, e_2 downloader, ModelFileHelper files,
            SharedPrefManager prefs) {
        this.executor = mlKitContext.get(ExecutorSelector.class).getExecutorToUse(null);
        this.downloader = downloader;
        this.files = files;
    }

    public Task<Void> download(final String modelName) {
        return Tasks.call(executor, () -> {
            if (!files.getModelFile(modelName).isFile())
                downloader.download(modelName);
            return null;
        });
    }

    public Task<Void> delete(final String modelName) {
        return Tasks.call(executor, () -> {
            File file = files.getModelFile(modelName);
            if (file.exists() && !file.delete())
                throw new IOException("Can't delete " + file);
            return null;
        });
    }

    public Task<Set<String>> getDownloadedModelNames() {
        return Tasks.call(executor, () -> {
            Set<String> names = new HashSet<>();
            File[] models = files.getModelDir().listFiles();
            for (int i = 0; models != null && i < models.length; i++) {
                String name = models[i].getName();
                if (name.endsWith(".tsv"))
                    names.add(name.substring(0, name.length() - 4));
            }
            return names;
        });
    }
}
