package app.translate;

import com.google.mlkit.nl.translate.internal.TranslatorImpl;

import sdkinternal.MlKitContext;

/**
 * Creates {@link Translator} instances.
 */

public abstract class TranslatorFactory {

  /**
   * Creates a {@link Translator} using the given Options.
   *
   * @param options the translator options to be used by the created translator.
   * @return A newly created {@link Translator}.
   */
  public static Translator create(TranslatorOptions options) {
    // Resolves the TranslatorImpl.a_2 instance from the global MlKitContext and passes the options
    // to it unchanged.
    return ((TranslatorImpl.a_2) MlKitContext.getInstance().get(TranslatorImpl.a_2.class)).a(options);
  }

}
