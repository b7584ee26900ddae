// Stand-in for ML Kit's translator (own code): translates with the word tables of the two downloaded models.
package com.google.mlkit.nl.translate.internal;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;

import app.translate.Translator;
import app.translate.TranslatorOptions;
import components.Provider;
import model.DownloadConditions;
import sdkinternal.CloseGuard;
import sdkinternal.ExecutorSelector;
import translation.TranslatorClient;

public class TranslatorImpl implements Translator {
    private final String source;
    private final String target;
    private final Provider<com.google.mlkit.nl.translate.internal.a_2> registry;
    private final TranslatorClient client;
    private final Executor executor;
    private volatile boolean closed;

    TranslatorImpl(String source, String target, Provider<com.google.mlkit.nl.translate.internal.a_2> registry,
            TranslatorClient client, Executor executor) {
        this.source = source;
        this.target = target;
        this.registry = registry;
        this.client = client;
        this.executor = executor;
    }

    @Override
    public Task<Void> downloadModel(DownloadConditions downloadCondition) {
        // The download conditions are ignored here, unlike ML Kit, which downloads a model only
        // when they are met.
        com.google.mlkit.nl.translate.internal.a_2 models = registry.get();
        return Tasks.whenAll(models.download(source), models.download(target));
    }

    @Override
    public Task<String> translate(final String text) {
        if (closed)
            return Tasks.forException(new IllegalStateException("Translator is closed"));
        return Tasks.call(executor, () -> client.translate(source, target, text));
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Makes translators for the options given. */
    public static class a_2 {
        private final Provider<com.google.mlkit.nl.translate.internal.a_2> registry;
        private final TranslatorClient client;
        private final ExecutorSelector executors;

        public a_2(Provider<com.google.mlkit.nl.translate.internal.a_2> registry, TranslatorClient client, s_2 utils,
                e_2 downloader, ExecutorSelector executors, r_2 resource, CloseGuard.Factory closeGuards) {
            this.registry = registry;
            this.client = client;
            this.executors = executors;
        }

        public Translator a(TranslatorOptions options) {
            return new TranslatorImpl(options.getSourceLanguageCode(), options.getTargetLanguageCode(), registry, client,
                    executors.getExecutorToUse(options.getExecutor()));
        }
    }
}
