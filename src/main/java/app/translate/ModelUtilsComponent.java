/*
 * Container factory with a single static instance; each createComponent call returns a new s_2 and
 * reads nothing from the container.
 */
package app.translate;

import com.google.mlkit.nl.translate.internal.s_2;

import components.ComponentContainer;
import components.ComponentFactory;

/** Creates the model utilities component. */
public final class ModelUtilsComponent implements ComponentFactory {

  public static final ModelUtilsComponent instance = new ModelUtilsComponent();

  private ModelUtilsComponent() {}

  @Override
  public final Object createComponent(ComponentContainer container) {
    return new s_2();
  }
}
