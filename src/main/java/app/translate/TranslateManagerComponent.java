/*
 * Container factory that assembles an o_2 from six container entries: the MlKitContext, the
 * Android Context, the s_2, the e_2, the ModelFileHelper and the SharedPrefManager. Each one is
 * fetched with get at the moment createComponent runs, and the factory is reached through its
 * single static instance.
 */
package app.translate;

import android.content.Context;

import com.google.mlkit.nl.translate.internal.s_2;

import components.ComponentContainer;
import components.ComponentFactory;
import modelinternal.ModelFileHelper;
import sdkinternal.MlKitContext;
import sdkinternal.SharedPrefManager;

/** Creates the translate manager component. */
public final class TranslateManagerComponent implements ComponentFactory {

  public static final TranslateManagerComponent instance = new TranslateManagerComponent();

  private TranslateManagerComponent() {}

  @Override
  public final Object createComponent(ComponentContainer container) {
    return new com.google.mlkit.nl.translate.internal.o_2(
        (MlKitContext) container.get(MlKitContext.class),
        (Context) container.get(Context.class),
        (s_2) container.get(s_2.class),
        (com.google.mlkit.nl.translate.internal.e_2) container.get(com.google.mlkit.nl.translate.internal.e_2.class),
        (ModelFileHelper) container.get(ModelFileHelper.class),
        (SharedPrefManager) container.get(SharedPrefManager.class));
  }
}
