// Stand-in for the LitePal library (not served by any registry): only the members this app calls.
package org.litepal.crud;

/** Base class of entities saved in the LitePal database. */
public class LitePalSupport {

    /** The row id; 0 until the object is saved or when it was not loaded from the database. */
    long baseObjId;

    /** Inserts the object the first time, updates its row after that; true on success. */
    public boolean save() {
        return LitePalDatabase.save(this);
    }

    public boolean isSaved() {
        return baseObjId > 0;
    }

    public long getBaseObjId() {
        return baseObjId;
    }
}
