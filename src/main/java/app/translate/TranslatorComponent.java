/*
 * Container factory that builds the TranslatorImpl.a_2 that TranslatorFactory.create looks up from
 * MlKitContext. For a_2 it takes a provider from getProvider rather than an instance. The
 * TranslatorClient, s_2, e_2, ExecutorSelector, r_2 and CloseGuard.Factory are fetched with get
 * when createComponent runs.
 */
package app.translate;

import com.google.mlkit.nl.translate.internal.TranslatorImpl;
import com.google.mlkit.nl.translate.internal.r_2;
import com.google.mlkit.nl.translate.internal.s_2;

import components.ComponentContainer;
import components.ComponentFactory;
import sdkinternal.CloseGuard;
import sdkinternal.ExecutorSelector;
import translation.TranslatorClient;

/** Creates the factory that builds translators. */
public final class TranslatorComponent implements ComponentFactory {

  public static final TranslatorComponent instance = new TranslatorComponent();

  private TranslatorComponent() {}

  @Override
  public final Object createComponent(ComponentContainer container) {
    return new TranslatorImpl.a_2(
        container.getProvider(com.google.mlkit.nl.translate.internal.a_2.class),
        (TranslatorClient) container.get(TranslatorClient.class),
        (s_2) container.get(s_2.class),
        (com.google.mlkit.nl.translate.internal.e_2) container.get(com.google.mlkit.nl.translate.internal.e_2.class),
        (ExecutorSelector) container.get(ExecutorSelector.class),
        (r_2) container.get(r_2.class),
        (CloseGuard.Factory) container.get(CloseGuard.Factory.class));
  }
}
