/*
 * Singleton ComponentFactory whose createComponent returns a new bundled ML Kit language-id
 * instance on each call; the private constructor leaves INSTANCE as the only factory.
 */
package langid.bundled;

import components.ComponentContainer;
import components.ComponentFactory;

public final class LanguageIdRegistrar implements ComponentFactory {
    public static final LanguageIdRegistrar INSTANCE = new LanguageIdRegistrar();

    private LanguageIdRegistrar() {
    }

    @Override
    public final Object createComponent(ComponentContainer container) {
        return new com.google.mlkit.nl.languageid.bundled.internal.a_2();
    }
}
