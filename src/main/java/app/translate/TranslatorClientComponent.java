/*
 * Container factory that creates a TranslatorClient from the container's e_2, ModelFileHelper and
 * s_2 entries. TranslatorComponent then fetches this client, and the private constructor leaves
 * the static instance as the only one.
 */
package app.translate;

import com.google.mlkit.nl.translate.internal.s_2;

import components.ComponentContainer;
import components.ComponentFactory;
import modelinternal.ModelFileHelper;
import translation.TranslatorClient;

/** Creates the translator client. */
public final class TranslatorClientComponent implements ComponentFactory {

  public static final TranslatorClientComponent instance = new TranslatorClientComponent();

  private TranslatorClientComponent() {}

  @Override
  public final Object createComponent(ComponentContainer container) {
    return new TranslatorClient(
        (com.google.mlkit.nl.translate.internal.e_2) container.get(com.google.mlkit.nl.translate.internal.e_2.class),
        (ModelFileHelper) container.get(ModelFileHelper.class),
        (s_2) container.get(s_2.class));
  }
}
