/*
 * Holds a WorkManager handle and exposes, as LiveData, the work infos carrying one fixed tag, so
 * observers can follow that background work across configuration changes.
 */
package com.dalvifen.dictbox;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.work.WorkManager;

public class DictWorkViewModel extends AndroidViewModel {
    private WorkManager workScheduler;
    private LiveData workOutput;

    public DictWorkViewModel(Application app) {
        super(app);
        workScheduler = WorkManager.getInstance(DictBoxApp.getInstance().getApplicationContext());
        try {
            // Finished work is pruned before observing; an exception is only printed, so
            // construction still continues.
            workScheduler.pruneWork();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        workOutput = workScheduler.getWorkInfosByTagLiveData("DOWNLOAD_ONLINE_SOUND_WORK_TAG_OUTPUT");
    }

    LiveData getWorkOutput() {
        return workOutput;
    }
}
