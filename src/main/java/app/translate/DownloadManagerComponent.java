/*
 * Container factory used through its single static instance. createComponent reads the Context and
 * the ModelFileHelper from the container, builds an r_2 typed as a ModelResource, and calls pin on
 * it before returning it.
 */
package app.translate;

import android.content.Context;

import com.google.mlkit.nl.translate.internal.r_2;

import components.ComponentContainer;
import components.ComponentFactory;
import modelinternal.ModelFileHelper;
import modelinternal.ModelResource;

/** Creates the translation model resource and pins it right away. */
public final class DownloadManagerComponent implements ComponentFactory {

  public static final DownloadManagerComponent instance = new DownloadManagerComponent();

  private DownloadManagerComponent() {}

  @Override
  public final Object createComponent(ComponentContainer container) {
    ModelResource component = new r_2((Context) container.get(Context.class), (ModelFileHelper) container.get(ModelFileHelper.class));
    component.pin();
    return component;
  }
}
