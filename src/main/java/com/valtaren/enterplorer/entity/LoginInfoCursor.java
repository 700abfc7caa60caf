/*
 * Writes LoginInfo objects into ObjectBox through a native cursor. LoginInfo_ hands the Factory to
 * ObjectBox so it can create cursors. The property ids are copied from LoginInfo_, so both files
 * must describe the same ids.
 */
package com.valtaren.enterplorer.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class LoginInfoCursor extends Cursor<LoginInfo> {
    @Internal
    static final class Factory implements CursorFactory<LoginInfo> {
        @Override
        public Cursor<LoginInfo> createCursor(Transaction tx, long cursorPtr, BoxStore boxStore) {
            return new LoginInfoCursor(tx, cursorPtr, boxStore);
        }
    }

    private static final LoginInfo_.LoginInfoIdGetter ID_GETTER = LoginInfo_.__ID_GETTER;

    private static final int __ID_userName = LoginInfo_.userName.id;
    private static final int __ID_password = LoginInfo_.password.id;

    public LoginInfoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, LoginInfo_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(LoginInfo entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(LoginInfo entity) {
        String userName = entity.userName;
        // A null string gets property id 0, so its slot is skipped and nothing is written for it.
        // Otherwise the id from LoginInfo_ (3 for userName, 4 for password) travels with the
        // value.
        int __id3 = userName != null ? __ID_userName : 0;
        String password = entity.password;
        int __id4 = password != null ? __ID_password : 0;

        long __assignedId = collect313311(cursor, entity.id, 3, __id3, userName, __id4, password, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Writing the returned id back means an entity put with id 0 now holds the id the store
        // assigned, so a later put of the same object updates that record.
        entity.id = __assignedId;
        return __assignedId;
    }
}
