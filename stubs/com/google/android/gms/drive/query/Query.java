// Stand-in for the Google Drive Android API's query: filters and an order over a folder's children.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public class Query {
    final List<Filters> filters;
    final SortOrder sortOrder;

    Query(List<Filters> filters, SortOrder sortOrder) {
        this.filters = filters;
        this.sortOrder = sortOrder;
    }

    /**
     * Each filter must equal its field's value exactly; title and MIME type are the only fields.
     */
    public boolean matches(Metadata metadata) {
        for (Filters filter : filters) {
            if (!filter.value.equals(filter.field.valueOf(metadata)))
                return false;
        }
        return true;
    }

    public void sort(List<Metadata> list) {
        if (sortOrder != null)
            list.sort((a, b) -> sortOrder.field.valueOf(a).compareTo(sortOrder.field.valueOf(b)));
    }

    public static class Builder {
        final List<Filters> filters = new ArrayList<>();
        SortOrder sortOrder;

        public Builder addFilter(Filters filter) {
            filters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            return new Query(filters, sortOrder);
        }
    }
}
