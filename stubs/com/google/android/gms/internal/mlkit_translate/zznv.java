// Stand-in for an ML Kit translate internal (own code): builds the logged form of translator options.
package com.google.android.gms.internal.mlkit_translate;

public class zznv {
    private String source;
    private String target;

    public zznv a(String source) {
        this.source = source;
        return this;
    }

    public zznv b(String target) {
        this.target = target;
        return this;
    }

    public zznx c() {
        return new zznx(source, target);
    }
}
