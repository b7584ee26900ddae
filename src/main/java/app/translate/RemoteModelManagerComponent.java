/*
 * Container factory that builds a TranslateRemoteModelManager from the a_2 and r_2 instances in
 * the container. It is reached through its single static instance, and it fetches both
 * dependencies when createComponent runs.
 */
package app.translate;

import com.google.mlkit.nl.translate.internal.r_2;

import components.ComponentContainer;
import components.ComponentFactory;
import translation.TranslateRemoteModelManager;

/** Creates the remote model manager for translation models. */
public final class RemoteModelManagerComponent implements ComponentFactory {

  public static final RemoteModelManagerComponent instance = new RemoteModelManagerComponent();

  private RemoteModelManagerComponent() {}

  @Override
  public final Object createComponent(ComponentContainer container) {
    return new TranslateRemoteModelManager(
        (com.google.mlkit.nl.translate.internal.a_2) container.get(com.google.mlkit.nl.translate.internal.a_2.class),
        (r_2) container.get(r_2.class));
  }
}
