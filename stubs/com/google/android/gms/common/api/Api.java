// Stand-in for Google Play services' Api: names a service a client may use.
package com.google.android.gms.common.api;

public final class Api<O> {
    final String name;

    public Api(String name) {
        this.name = name;
    }
}
