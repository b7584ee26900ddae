package langid.bundled;

import inject.DependencyContainer;
import inject.InstanceFactory;

/**
 * Stateless singleton factory; each call builds a new bundled language-id component.
 */
public final class LanguageIdRegistrar implements InstanceFactory {
    public static final LanguageIdRegistrar INSTANCE = new LanguageIdRegistrar();

    private LanguageIdRegistrar() {
    }

    @Override
    public final Object createComponent(DependencyContainer component) {
        // Always a fresh instance, never cached here.
        return new com.google.mlkit.nl.languageid.bundled.internal.a_2();
    }
}
