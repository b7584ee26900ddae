/*
 * Container factory that builds an e_2 from container values. It passes zzqt.e applied to the
 * Context, a d_2 built from a second zzqt.e result for the same Context, the s_2 and the
 * ModelFileHelper, with null as the last argument. The Context is fetched from the container
 * twice.
 */
package app.translate;

import android.content.Context;

import com.google.android.gms.internal.mlkit_translate.zzqt;
import com.google.mlkit.nl.translate.internal.s_2;

import components.ComponentContainer;
import components.ComponentFactory;
import modelinternal.ModelFileHelper;

/** Creates the translation download component. */
public final class TranslateDownloadComponent implements ComponentFactory {

  public static final TranslateDownloadComponent instance = new TranslateDownloadComponent();

  private TranslateDownloadComponent() {}

  @Override
  public final Object createComponent(ComponentContainer container) {
    return new com.google.mlkit.nl.translate.internal.e_2(
        zzqt.e((Context) container.get(Context.class)),
            new com.google.mlkit.nl.translate.internal.d_2(zzqt.e((Context) container.get(Context.class))),
            (s_2) container.get(s_2.class),
            (ModelFileHelper) container.get(ModelFileHelper.class), null);
  }
}
