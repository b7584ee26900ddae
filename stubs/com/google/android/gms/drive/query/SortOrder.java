// Stand-in for the Google Drive Android API's sort order: ascending by one field.
package com.google.android.gms.drive.query;

public class SortOrder {
    final SearchableField field;

    SortOrder(SearchableField field) {
        this.field = field;
    }

    public static class Builder {
        SearchableField field;

        public Builder addSortAscending(SearchableField field) {
            this.field = field;
            return this;
        }

        public SortOrder build() {
            return new SortOrder(field);
        }
    }
}
