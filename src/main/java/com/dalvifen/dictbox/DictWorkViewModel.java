package com.dalvifen.dictbox;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

/**
 * Exposes the output of the online sound download work under its tag; a failure in the call made
 * at startup is logged and does not stop construction.
 */
public class DictWorkViewModel extends AndroidViewModel {
    private n0.s_2 workScheduler;
    private LiveData workOutput;

    public DictWorkViewModel(Application app) {
        super(app);
        workScheduler = n0.s_2.g(DictBoxApp.getInstance().getApplicationContext());
        try {
            workScheduler.j();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        workOutput = workScheduler.h("DOWNLOAD_ONLINE_SOUND_WORK_TAG_OUTPUT");
    }

    LiveData getWorkOutput() {
        return workOutput;
    }
}
