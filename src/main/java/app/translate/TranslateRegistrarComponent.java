/*
 * Container factory that builds an a_2 from the y_2 and o_2 instances in the container, fetched
 * when createComponent runs. RemoteModelManagerComponent and TranslatorComponent in turn request
 * that a_2.
 */
package app.translate;

import com.google.mlkit.nl.translate.internal.y_2;

import components.ComponentContainer;
import components.ComponentFactory;

/** Creates the translate registrar component. */
public final class TranslateRegistrarComponent implements ComponentFactory {

  public static final TranslateRegistrarComponent instance = new TranslateRegistrarComponent();

  private TranslateRegistrarComponent() {}

  @Override
  public final Object createComponent(ComponentContainer container) {
    return new com.google.mlkit.nl.translate.internal.a_2(
        (y_2) container.get(y_2.class),
        (com.google.mlkit.nl.translate.internal.o_2) container.get(com.google.mlkit.nl.translate.internal.o_2.class));
  }
}
