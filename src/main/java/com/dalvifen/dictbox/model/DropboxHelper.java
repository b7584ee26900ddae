package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.DictBoxApp;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

import dropbox.DropboxSessionManager;
import dropboxserver.DropboxServer;

/**
 * The Dropbox client of the linked account, made from the stored token when first needed. Its
 * requests go to the Dropbox stand-in (dropboxserver.DropboxServer), as Dropbox's servers can't be
 * reached here.
 */
public class DropboxHelper {
    private static DbxClientV2 client;

    public static synchronized void setToken(String token) {
        DbxRequestConfig config = DbxRequestConfig.newBuilder("DictBox").withHttpRequestor(new DropboxServer()).build();
        client = new DbxClientV2(config, token);
    }

    public static synchronized void clearToken() {
        client = null;
    }

    /** Null while no account is linked. */
    public static synchronized DbxClientV2 getClient() {
        if (client == null && DropboxSessionManager.getInstance().isLinked())
            setToken(DictBoxApp.getSettings().optString("DROPBOX_TOKEN_V2"));
        return client;
    }
}
