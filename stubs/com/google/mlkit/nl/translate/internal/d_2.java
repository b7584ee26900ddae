// Stand-in for an ML Kit translate internal (own code): the download logger the model downloader is given; it logs nothing.
package com.google.mlkit.nl.translate.internal;

import com.google.android.gms.internal.mlkit_translate.zzqt;

public class d_2 {
    final zzqt context;

    public d_2(zzqt context) {
        this.context = context;
    }
}
