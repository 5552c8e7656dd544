package com.dalroren.radio.al.alam;

import android.content.ContentProvider;

/**
 * A base class for a SQLite Content Provider.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Each thread sees its own value, null until that thread sets it.
     */
    private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();

}
