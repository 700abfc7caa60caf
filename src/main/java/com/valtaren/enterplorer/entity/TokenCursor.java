/*
 * Writes Token objects into ObjectBox. The Factory supplies a cursor for each transaction. put
 * passes both token strings and expiryDate under the property ids read from Token_, then puts the
 * id the store assigns back on the entity, so a later put of the same object updates that record.
 */
package com.valtaren.enterplorer.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for Token. Property ids are taken from Token_, so they follow the model.
 */
public final class TokenCursor extends Cursor<Token> {
    @Internal
    static final class Factory implements CursorFactory<Token> {
        @Override
        public Cursor<Token> createCursor(Transaction tx, long cursorPtr, BoxStore boxStore) {
            return new TokenCursor(tx, cursorPtr, boxStore);
        }
    }

    private static final Token_.TokenIdGetter ID_GETTER = Token_.__ID_GETTER;

    private static final int __ID_accessToken = Token_.accessToken.id;
    private static final int __ID_refreshToken = Token_.refreshToken.id;
    private static final int __ID_expiryDate = Token_.expiryDate.id;

    public TokenCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Token_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Token entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(Token entity) {
        String accessToken = entity.accessToken;
        // A null token string goes with property id 0 and is skipped, so it reads back as null.
        // expiryDate is a primitive long and is always written, as 0 when unset.
        int __id2 = accessToken != null ? __ID_accessToken : 0;
        String refreshToken = entity.refreshToken;
        int __id3 = refreshToken != null ? __ID_refreshToken : 0;

        // With _id 0 the store creates a new record. Otherwise it replaces the record that has
        // that id.
        entity._id = collect313311(cursor, entity._id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id2, accessToken, __id3, refreshToken, 0, null,
                0, null, __ID_expiryDate, entity.expiryDate,
                0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0);
        return entity._id;
    }
}
