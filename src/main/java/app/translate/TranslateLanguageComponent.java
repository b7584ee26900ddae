/*
 * Container factory exposed as one static instance; each createComponent call returns a new y_2
 * without reading anything from the container.
 */
package app.translate;

import com.google.mlkit.nl.translate.internal.y_2;

import components.ComponentContainer;
import components.ComponentFactory;

/** Creates the translate language component. */
public final class TranslateLanguageComponent implements ComponentFactory {

  public static final TranslateLanguageComponent instance = new TranslateLanguageComponent();

  private TranslateLanguageComponent() {}

  @Override
  public final Object createComponent(ComponentContainer container) {
    return new y_2();
  }
}
