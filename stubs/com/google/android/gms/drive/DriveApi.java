// Stand-in for the Google Drive Android API's entry calls, over the local "drive" folder.
package com.google.android.gms.drive;

import android.app.ActivityThread;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.util.List;

public class DriveApi {
    /** Where the local Drive keeps its files. */
    public static File getDriveFolder() {
        // The Drive is a folder named drive in the app's files directory rather than a remote
        // store.
        return new File(ActivityThread.currentApplication().getFilesDir(), "drive");
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveId("").asDriveFolder();
    }

    /**
     * Nothing is synced; success is returned at once.
     */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        // New contents carry no bytes to read; only their output stream is used.
        return new PendingResult<>(new DriveContentsResult(new DriveContents(null), Status.RESULT_SUCCESS));
    }

    public static class MetadataBufferResult implements Result {
        final List<Metadata> buffer;
        final Status status;

        MetadataBufferResult(List<Metadata> buffer, Status status) {
            this.buffer = buffer;
            this.status = status;
        }

        public List<Metadata> getMetadataBuffer() {
            return buffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public void release() {
        }
    }

    public static class DriveContentsResult implements Result {
        final DriveContents contents;
        final Status status;

        DriveContentsResult(DriveContents contents, Status status) {
            this.contents = contents;
            this.status = status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
