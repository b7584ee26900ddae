/*
 * Declares a callback with separate success and failure notifications, neither carrying any data.
 */
package com.dalvifen.dictbox;

public interface DictLoadCallback {
    void onSuccess();
    void onFailure();
}
