// Stand-in for ML Kit's context (own code): the container of the SDK's common components and of the
// translation and language-id components in app.translate / langid, each made on first use.
package sdkinternal;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.translate.DownloadManagerComponent;
import app.translate.ModelUtilsComponent;
import app.translate.RemoteModelManagerComponent;
import app.translate.TranslateDownloadComponent;
import app.translate.TranslateLanguageComponent;
import app.translate.TranslateManagerComponent;
import app.translate.TranslateRegistrarComponent;
import app.translate.TranslateRemoteModelComponent;
import app.translate.TranslatorClientComponent;
import app.translate.TranslatorComponent;
import components.ComponentContainer;
import components.ComponentFactory;
import components.Provider;
import langid.bundled.LanguageIdRegistrar;
import model.RemoteModelManager;
import modelinternal.ModelFileHelper;
import translation.TranslateRemoteModelManager;
import translation.TranslatorClient;

/**
 * Each initialize call builds a fresh container and replaces the shared one; get returns a stored
 * component or builds it through its registered factory and caches it, so later calls share it.
 * Unknown types throw IllegalArgumentException, and getInstance throws IllegalStateException
 * before initialize.
 */
public class MlKitContext implements ComponentContainer {
    private static MlKitContext instance;

    private final Map<Class<?>, Object> components = new HashMap<>();
    private final Map<Class<?>, ComponentFactory> factories = new HashMap<>();

    /** Called when the app starts (DictBoxApp.onCreate); it sets up the components anew. */
    public static synchronized MlKitContext initialize(Context context) {
        MlKitContext c = new MlKitContext();
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        c.components.put(Context.class, app);
        c.components.put(MlKitContext.class, c);
        c.components.put(ModelFileHelper.class, new ModelFileHelper(app));
        c.components.put(SharedPrefManager.class, new SharedPrefManager(app));
        c.components.put(ExecutorSelector.class, new ExecutorSelector());
        c.components.put(CloseGuard.Factory.class, new CloseGuard.Factory());
        c.factories.put(com.google.mlkit.nl.translate.internal.s_2.class, ModelUtilsComponent.instance);
        c.factories.put(com.google.mlkit.nl.translate.internal.y_2.class, TranslateLanguageComponent.instance);
        c.factories.put(com.google.mlkit.nl.translate.internal.r_2.class, DownloadManagerComponent.instance);
        c.factories.put(com.google.mlkit.nl.translate.internal.e_2.class, TranslateDownloadComponent.instance);
        c.factories.put(com.google.mlkit.nl.translate.internal.o_2.class, TranslateManagerComponent.instance);
        c.factories.put(com.google.mlkit.nl.translate.internal.a_2.class, TranslateRegistrarComponent.instance);
        c.factories.put(TranslateRemoteModelManager.class, RemoteModelManagerComponent.instance);
        c.factories.put(RemoteModelManager.Registration.class, TranslateRemoteModelComponent.instance);
        c.factories.put(TranslatorClient.class, TranslatorClientComponent.instance);
        c.factories.put(com.google.mlkit.nl.translate.internal.TranslatorImpl.a_2.class, TranslatorComponent.instance);
        c.factories.put(com.google.mlkit.nl.languageid.bundled.internal.a_2.class, LanguageIdRegistrar.INSTANCE);
        instance = c;
        return c;
    }

    public static synchronized MlKitContext getInstance() {
        if (instance == null)
            throw new IllegalStateException("MlKitContext is not initialized");
        return instance;
    }

    @Override
    public synchronized <T> T get(Class<T> type) {
        Object component = components.get(type);
        if (component == null && factories.containsKey(type)) {
            component = factories.get(type).createComponent(this);
            components.put(type, component);
        }
        if (component == null)
            throw new IllegalArgumentException("No component for " + type.getName());
        return type.cast(component);
    }

    @Override
    public <T> Provider<T> getProvider(final Class<T> type) {
        // Looks the component up only when called, so the provider can be handed out before its
        // factory runs.
        return () -> get(type);
    }
}
