/*
 * Writes an SWAData into the ObjectBox store. put spreads the entity's six strings and two ints
 * over two native collect calls. The first opens the put with url and the three XPaths, and the
 * second adds userName, password, type and loginType and completes it. Property ids come from
 * SWAData_, so the model's out-of-order ids for type and loginType need no handling here.
 */
package com.valtaren.enterplorer.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for SWAData. Property ids are taken from SWAData_, so they follow the model.
 */
public final class SWADataCursor extends Cursor<SWAData> {
    @Internal
    static final class Factory implements CursorFactory<SWAData> {
        @Override
        public Cursor<SWAData> createCursor(Transaction tx, long cursorPtr, BoxStore boxStore) {
            return new SWADataCursor(tx, cursorPtr, boxStore);
        }
    }

    private static final SWAData_.SWADataIdGetter ID_GETTER = SWAData_.__ID_GETTER;

    private static final int __ID_url = SWAData_.url.id;
    private static final int __ID_type = SWAData_.type.id;
    private static final int __ID_loginType = SWAData_.loginType.id;
    private static final int __ID_userNameXPath = SWAData_.userNameXPath.id;
    private static final int __ID_passwordXPath = SWAData_.passwordXPath.id;
    private static final int __ID_loginButtonXPath = SWAData_.loginButtonXPath.id;
    private static final int __ID_userName = SWAData_.userName.id;
    private static final int __ID_password = SWAData_.password.id;

    public SWADataCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, SWAData_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(SWAData entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(SWAData entity) {
        String url = entity.url;
        // A null string gets property id 0, which leaves its slot unwritten.
        int __id1 = url != null ? __ID_url : 0;
        String userNameXPath = entity.userNameXPath;
        int __id2 = userNameXPath != null ? __ID_userNameXPath : 0;
        String passwordXPath = entity.passwordXPath;
        int __id3 = passwordXPath != null ? __ID_passwordXPath : 0;
        String loginButtonXPath = entity.loginButtonXPath;
        int __id4 = loginButtonXPath != null ? __ID_loginButtonXPath : 0;

        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, url, __id2, userNameXPath, __id3, passwordXPath, __id4, loginButtonXPath);

        // userName and password take two of the second call's three string slots, and the third
        // string slot and the byte-array slot go with id 0. type and loginType travel in two of
        // its long slots.
        String userName = entity.userName;
        int __id5 = userName != null ? __ID_userName : 0;
        String password = entity.password;
        int __id6 = password != null ? __ID_password : 0;

        // The last call carries the two ints and completes the put, returning the assigned id.
        entity.id = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
                __id5, userName, __id6, password, 0, null,
                0, null, __ID_type, entity.type, __ID_loginType, entity.loginType,
                0, 0L, 0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0);
        // entity.id now holds the id the store used, a new one if it was 0 before the put.
        return entity.id;
    }
}
