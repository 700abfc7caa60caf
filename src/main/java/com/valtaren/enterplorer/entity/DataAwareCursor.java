/*
 * Writes a DataAware into the ObjectBox store in a single collect call that both starts and
 * completes the put, since the entity has only one property. The Factory lets the store create the
 * cursor for a transaction.
 */
package com.valtaren.enterplorer.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for DataAware. Property ids are taken from DataAware_, so they follow the model.
 */
public final class DataAwareCursor extends Cursor<DataAware> {
    @Internal
    static final class Factory implements CursorFactory<DataAware> {
        @Override
        public Cursor<DataAware> createCursor(Transaction tx, long cursorPtr, BoxStore boxStore) {
            return new DataAwareCursor(tx, cursorPtr, boxStore);
        }
    }

    private static final DataAware_.DataAwareIdGetter ID_GETTER = DataAware_.__ID_GETTER;

    /**
     * The model id of enabled, taken from DataAware_, where it is 2.
     */
    private static final int __ID_enabled = DataAware_.enabled.id;

    public DataAwareCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DataAware_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(DataAware entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(DataAware entity) {
        // The boolean is written as 1 or 0 through a numeric slot.
        entity._id = collect004000(cursor, entity._id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __ID_enabled, entity.enabled ? 1 : 0, 0, 0L, 0, 0L, 0, 0L);
        // The id the store used is now in entity._id. A later put of the same object therefore
        // updates the record instead of adding a new one.
        return entity._id;
    }
}
