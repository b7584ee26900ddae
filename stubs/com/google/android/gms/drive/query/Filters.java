// Stand-in for the Google Drive Android API's filters: a field equal to a value.
package com.google.android.gms.drive.query;

public class Filters {
    final SearchableField field;
    final String value;

    Filters(SearchableField field, String value) {
        this.field = field;
        this.value = value;
    }

    public static Filters eq(SearchableField field, String value) {
        return new Filters(field, value);
    }
}
