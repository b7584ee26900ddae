// Stand-in for the Google Drive Android API's file: a file under the local "drive" folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.nio.file.Files;

public class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;
    final DriveId id;

    DriveFile(DriveId id) {
        this.id = id;
    }

    /**
     * Reads the whole local file at once, ignoring mode and listener; any read error gives an
     * internal-error status with null contents.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
            DownloadProgressListener listener) {
        try {
            DriveContents contents = new DriveContents(Files.readAllBytes(id.file().toPath()));
            return new PendingResult<>(new DriveApi.DriveContentsResult(contents, Status.RESULT_SUCCESS));
        } catch (Exception e) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(null, new Status(CommonStatusCodes.INTERNAL_ERROR)));
        }
    }

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
