// Stand-in for the Google Drive Android API's searchable fields.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public class SearchableField {
    public static final SearchableField TITLE = new SearchableField(true);
    public static final SearchableField MIME_TYPE = new SearchableField(false);
    final boolean title;

    SearchableField(boolean title) {
        this.title = title;
    }

    /**
     * Only title and MIME type exist in this stub.
     */
    String valueOf(Metadata metadata) {
        return title ? metadata.getTitle() : metadata.getMimeType();
    }
}
