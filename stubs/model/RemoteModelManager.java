// Stand-in for ML Kit's model manager (own code): passes each model to the manager registered for its class.
package model;

import com.google.android.gms.tasks.Task;

import java.util.Set;

import components.Provider;
import sdkinternal.MlKitContext;

public class RemoteModelManager {
    /** What a kind of model (translation here) does to download, list and delete its models. */
    public interface RemoteModelManagerInterface<T extends RemoteModel> {
        Task<Void> download(T model, DownloadConditions conditions);

        Task<Void> deleteDownloadedModel(T model);

        Task<Set<T>> getDownloadedModels();
    }

    /** Ties a model class to the provider of its manager. */
    public static class Registration {
        final Class<? extends RemoteModel> modelClass;
        final Provider<? extends RemoteModelManagerInterface> provider;

        public Registration(Class<? extends RemoteModel> modelClass, Provider<? extends RemoteModelManagerInterface> provider) {
            this.modelClass = modelClass;
            this.provider = provider;
        }
    }

    private final Registration registration;

    private RemoteModelManager(Registration registration) {
        this.registration = registration;
    }

    public static RemoteModelManager getInstance() {
        return new RemoteModelManager(MlKitContext.getInstance().get(Registration.class));
    }

    private RemoteModelManagerInterface managerFor(Class<?> modelClass) {
        if (!registration.modelClass.equals(modelClass))
            throw new IllegalArgumentException("No model manager for " + modelClass.getName());
        return registration.provider.get();
    }

    @SuppressWarnings("unchecked")
    public Task<Void> download(RemoteModel model, DownloadConditions conditions) {
        return managerFor(model.getClass()).download(model, conditions);
    }

    @SuppressWarnings("unchecked")
    public Task<Void> deleteDownloadedModel(RemoteModel model) {
        return managerFor(model.getClass()).deleteDownloadedModel(model);
    }

    @SuppressWarnings("unchecked")
    public <T extends RemoteModel> Task<Set<T>> getDownloadedModels(Class<T> modelClass) {
        return managerFor(modelClass).getDownloadedModels();
    }
}
