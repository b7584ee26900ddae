/*
 * Container factory that pairs DownloadRequest.class with a provider for
 * TranslateRemoteModelManager in a RemoteModelManager.Registration. It hands over a provider from
 * getProvider rather than fetching the manager itself.
 */
package app.translate;

import components.ComponentContainer;
import components.ComponentFactory;
import model.RemoteModelManager;
import translation.TranslateRemoteModelManager;

/** Registers the translation model manager for {@link DownloadRequest} models. */
public final class TranslateRemoteModelComponent implements ComponentFactory {

  public static final TranslateRemoteModelComponent instance = new TranslateRemoteModelComponent();

  private TranslateRemoteModelComponent() {}

  @Override
  public final Object createComponent(ComponentContainer container) {
    return new RemoteModelManager.Registration(DownloadRequest.class, container.getProvider(TranslateRemoteModelManager.class));
  }
}
