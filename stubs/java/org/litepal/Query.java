// Stand-in for the LitePal library (not served by any registry): only the members this app calls.
package org.litepal;

import org.litepal.crud.LitePalDatabase;

import java.util.List;

/** A query made by LitePal.limit(): a number of rows, skipping the first offset rows. */
public final class Query {

    private final int limit;
    private int offset;

    Query(int limit) {
        this.limit = limit;
    }

    public Query offset(int value) {
        this.offset = value;
        return this;
    }

    /** The rows by id ascending. */
    public <T> List<T> find(Class<T> modelClass) {
        return LitePalDatabase.find(modelClass, limit, offset);
    }
}
