package com.dalvifen.dictbox;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start command (README): starts the app as the launcher would and shows what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        DictBoxApp.putPreference(PrefKeys.SERVER_URL, appserver.AppServer.start());
        DictBoxApp app = (DictBoxApp) RuntimeEnvironment.getApplication();
        assertNotNull(DictBoxApp.getInstance());
        System.out.println("Started " + app.getClass().getName() + " (no launcher activity has joined yet); "
                + "files in " + DictBoxApp.getFilesPath() + ", language " + app.getLanguageCode() + ", app server " + ApiUtils.buildUrl("/"));
    }
}
