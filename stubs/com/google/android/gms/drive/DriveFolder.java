// Stand-in for the Google Drive Android API's folder: a folder under the local "drive" folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DriveFolder {
    final DriveId id;

    DriveFolder(DriveId id) {
        this.id = id;
    }

    public DriveId getDriveId() {
        return id;
    }

    /** The children that pass every filter of the query, in its order. */
    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        List<Metadata> found = new ArrayList<>();
        File[] files = id.file().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            Metadata metadata = new Metadata(id.child(files[i].getName()));
            if (query.matches(metadata))
                found.add(metadata);
        }
        query.sort(found);
        return new PendingResult<>(new DriveApi.MetadataBufferResult(found, Status.RESULT_SUCCESS));
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        DriveId child = id.child(changeSet.title);
        // Counts as success when the folder already exists.
        boolean made = child.file().mkdirs() || child.file().isDirectory();
        return new PendingResult<>(new DriveFolderResult(child.asDriveFolder(), status(made)));
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
            DriveContents contents) {
        DriveId child = id.child(changeSet.title);
        boolean written;
        try {
            id.file().mkdirs();
            // A second file with the same title overwrites the first, whereas Drive keeps both as
            // separate files.
            Files.write(child.file().toPath(), contents.written());
            written = true;
        } catch (Exception e) {
            written = false;
        }
        return new PendingResult<>(new DriveFileResult(child.asDriveFile(), status(written)));
    }

    private static Status status(boolean ok) {
        return ok ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.INTERNAL_ERROR);
    }

    public static class DriveFolderResult implements Result {
        final DriveFolder folder;
        final Status status;

        DriveFolderResult(DriveFolder folder, Status status) {
            this.folder = folder;
            this.status = status;
        }

        public DriveFolder getDriveFolder() {
            return folder;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    public static class DriveFileResult implements Result {
        final DriveFile file;
        final Status status;

        DriveFileResult(DriveFile file, Status status) {
            this.file = file;
            this.status = status;
        }

        public DriveFile getDriveFile() {
            return file;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
