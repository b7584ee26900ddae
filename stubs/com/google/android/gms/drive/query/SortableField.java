// Stand-in for the Google Drive Android API's sortable fields.
package com.google.android.gms.drive.query;

public class SortableField {
    public static final SearchableField TITLE = SearchableField.TITLE;
}
