// Stand-in for the LitePal library (not served by any registry): only the members this app calls.
package org.litepal;

import android.content.Context;

import org.litepal.crud.LitePalDatabase;

import java.util.List;

/** Entry point: set up once with a context, then count and load saved entities. */
public final class LitePal {

    private LitePal() {
    }

    /** Opens the database of the application the context belongs to. */
    public static void initialize(Context context) {
        LitePalDatabase.init(context);
    }

    public static int count(Class<?> modelClass) {
        return LitePalDatabase.count(modelClass);
    }

    /** All rows of the entity's table, by id ascending. */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return LitePalDatabase.find(modelClass, -1, 0);
    }

    /** Starts a query for at most value rows. */
    public static Query limit(int value) {
        return new Query(value);
    }
}
