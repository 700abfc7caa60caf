/*
 * Writes Strategy objects into ObjectBox. The store asks Factory for a cursor in each transaction.
 * put passes activeId and version under the property ids that Strategy_ holds, then stores the id
 * the store returns on the entity, so the object and its record stay linked.
 */
package com.valtaren.enterplorer.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for Strategy. Property ids are taken from Strategy_, so they follow the model.
 */
public final class StrategyCursor extends Cursor<Strategy> {
    @Internal
    static final class Factory implements CursorFactory<Strategy> {
        @Override
        public Cursor<Strategy> createCursor(Transaction tx, long cursorPtr, BoxStore boxStore) {
            return new StrategyCursor(tx, cursorPtr, boxStore);
        }
    }

    private static final Strategy_.StrategyIdGetter ID_GETTER = Strategy_.__ID_GETTER;

    private static final int __ID_activeId = Strategy_.activeId.id;
    private static final int __ID_version = Strategy_.version.id;

    public StrategyCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Strategy_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Strategy entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(Strategy entity) {
        String activeId = entity.activeId;
        // A null activeId goes with property id 0, so no value is written for it and it reads back
        // as null.
        int __id2 = activeId != null ? __ID_activeId : 0;

        // An _id of 0 asks the store for a new id, and a non-zero _id overwrites that record.
        // Writing the result back makes a second put of the same object update it instead of
        // adding a copy.
        entity._id = collect313311(cursor, entity._id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id2, activeId, 0, null, 0, null,
                0, null, __ID_version, entity.version,
                0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0);
        return entity._id;
    }
}
