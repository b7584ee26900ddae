// Stand-in for ML Kit's translation model manager (own code): download, list and delete language models.
package translation;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.nl.translate.internal.a_2;
import com.google.mlkit.nl.translate.internal.r_2;

import java.util.HashSet;
import java.util.Set;

import app.translate.DownloadRequest;
import model.DownloadConditions;
import model.RemoteModelManager;

/**
 * Passes download, delete and listing to the language store by language code; download ignores its
 * conditions, unlike ML Kit, which honours them.
 */
public class TranslateRemoteModelManager implements RemoteModelManager.RemoteModelManagerInterface<DownloadRequest> {
    private final a_2 models;

    public TranslateRemoteModelManager(a_2 models, r_2 resource) {
        this.models = models;
    }

    @Override
    public Task<Void> download(DownloadRequest model, DownloadConditions conditions) {
        return models.download(model.getLanguage());
    }

    @Override
    public Task<Void> deleteDownloadedModel(DownloadRequest model) {
        return models.delete(model.getLanguage());
    }

    @Override
    public Task<Set<DownloadRequest>> getDownloadedModels() {
        return models.getDownloadedLanguages().continueWith(task -> {
            Set<DownloadRequest> requests = new HashSet<>();
            for (String language : task.getResult())
                requests.add(new DownloadRequest.DownloadRequestBuilder(language).build());
            return requests;
        });
    }
}
