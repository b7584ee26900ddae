// Stand-in for the Google Drive Android API's contents: bytes read from a file, or being written.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    final byte[] data;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    DriveContents(byte[] data) {
        this.data = data;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }

    public OutputStream getOutputStream() {
        return out;
    }

    byte[] written() {
        return out.toByteArray();
    }

    public void discard(GoogleApiClient client) {
    }
}
