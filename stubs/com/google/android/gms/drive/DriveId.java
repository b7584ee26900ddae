// Stand-in for the Google Drive Android API's id: a path under the local "drive" folder.
package com.google.android.gms.drive;

import java.io.File;

/**
 * The id is a path relative to the drive folder, with the empty path as the root.
 */
public class DriveId {
    private static final String PREFIX = "DriveId:";
    final String path;

    DriveId(String path) {
        this.path = path;
    }

    File file() {
        return path.length() == 0 ? DriveApi.getDriveFolder() : new File(DriveApi.getDriveFolder(), path);
    }

    DriveId child(String title) {
        return new DriveId(path.length() == 0 ? title : path + "/" + title);
    }

    public static DriveId decodeFromString(String s) {
        if (s == null || !s.startsWith(PREFIX))
            throw new IllegalArgumentException("Invalid DriveId: " + s);
        return new DriveId(s.substring(PREFIX.length()));
    }

    public String encodeToString() {
        return PREFIX + path;
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }
}
