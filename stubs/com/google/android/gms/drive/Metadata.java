// Stand-in for the Google Drive Android API's metadata of a file or folder in the local "drive" folder.
package com.google.android.gms.drive;

public class Metadata {
    public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    final DriveId id;

    Metadata(DriveId id) {
        this.id = id;
    }

    public String getTitle() {
        return id.file().getName();
    }

    public String getMimeType() {
        return isFolder() ? FOLDER_MIME_TYPE : "text/plain";
    }

    public boolean isFolder() {
        return id.file().isDirectory();
    }

    public boolean isTrashed() {
        return false;
    }

    public boolean isEditable() {
        return id.file().canWrite();
    }

    public DriveId getDriveId() {
        return id;
    }
}
