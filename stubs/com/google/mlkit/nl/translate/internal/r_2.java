// Stand-in for an ML Kit translate internal (own code): the translation engine's resource; the tables need no engine.
package com.google.mlkit.nl.translate.internal;

import android.content.Context;

import modelinternal.ModelFileHelper;
import modelinternal.ModelResource;

public class r_2 extends ModelResource {
    public r_2(Context context, ModelFileHelper files) {
    }
}
