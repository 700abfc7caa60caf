/*
 * Writes SSO objects into ObjectBox through a native cursor that its Factory creates, using the
 * property ids declared in SSO_.
 */
package com.valtaren.enterplorer.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class SSOCursor extends Cursor<SSO> {
    @Internal
    static final class Factory implements CursorFactory<SSO> {
        @Override
        public Cursor<SSO> createCursor(Transaction tx, long cursorPtr, BoxStore boxStore) {
            return new SSOCursor(tx, cursorPtr, boxStore);
        }
    }

    private static final SSO_.SSOIdGetter ID_GETTER = SSO_.__ID_GETTER;

    private static final int __ID_type = SSO_.type.id;
    private static final int __ID_frequencyType = SSO_.frequencyType.id;
    private static final int __ID_interval = SSO_.interval.id;

    public SSOCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, SSO_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(SSO entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(SSO entity) {

        // All three values are primitives, so unlike string properties they are always written,
        // each with its id (4, 2, 3); the trailing 0, 0L fills an unused slot. The assigned id
        // goes back into _id, so an SSO put with _id 0 afterwards holds its stored id.
        entity._id = collect004000(cursor, entity._id, 3, __ID_interval, entity.interval, __ID_type, entity.type, __ID_frequencyType, entity.frequencyType, 0, 0L);
        return entity._id;
    }

}
