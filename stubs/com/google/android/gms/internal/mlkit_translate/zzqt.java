// Stand-in for an ML Kit translate internal (own code): the per-context handle the model downloader is built with.
package com.google.android.gms.internal.mlkit_translate;

import android.content.Context;

public class zzqt {
    final Context context;

    private zzqt(Context context) {
        this.context = context;
    }

    public static zzqt e(Context context) {
        return new zzqt(context);
    }
}
