// Stand-in for an ML Kit translate internal (own code): the logged form of translator options (two languages).
package com.google.android.gms.internal.mlkit_translate;

public class zznx {
    public final String source;
    public final String target;

    zznx(String source, String target) {
        this.source = source;
        this.target = target;
    }
}
