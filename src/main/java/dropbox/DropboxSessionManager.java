package dropbox;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictboxxth.R;

/**
 * The app's link to a Dropbox account: its app key, and whether a token is stored (setting
 * DROPBOX_TOKEN_V2, written once Dropbox's sign-in returns one).
 */
public class DropboxSessionManager {
    private static DropboxSessionManager instance;

    public static synchronized DropboxSessionManager getInstance() {
        if (instance == null)
            instance = new DropboxSessionManager();
        return instance;
    }

    public String getAppKey() {
        return DictBoxApp.getInstance().getString(R.string.dropbox_app_key);
    }

    public boolean isLinked() {
        return DictBoxApp.getSettings().optString("DROPBOX_TOKEN_V2", "").length() > 0;
    }
}
