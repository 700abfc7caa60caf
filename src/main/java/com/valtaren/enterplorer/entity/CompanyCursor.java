/*
 * Writes a Company into the ObjectBox store and reads its id. put sends the entity's fields to the
 * native cursor in two collect calls: the first opens the put with the four strings, and the
 * second adds the two ints and completes it. The Factory lets the store create a cursor for a
 * transaction.
 */
package com.valtaren.enterplorer.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for Company. Property ids are taken from Company_, so they follow the model.
 */
public final class CompanyCursor extends Cursor<Company> {
    @Internal
    static final class Factory implements CursorFactory<Company> {
        @Override
        public Cursor<Company> createCursor(Transaction tx, long cursorPtr, BoxStore boxStore) {
            return new CompanyCursor(tx, cursorPtr, boxStore);
        }
    }

    private static final Company_.CompanyIdGetter ID_GETTER = Company_.__ID_GETTER;

    private static final int __ID_companyId = Company_.companyId.id;
    private static final int __ID_companyName = Company_.companyName.id;
    private static final int __ID_isPrivateDevelopment = Company_.isPrivateDevelopment.id;
    private static final int __ID_edition = Company_.edition.id;
    private static final int __ID_domainName = Company_.domainName.id;
    private static final int __ID_managerServer = Company_.managerServer.id;

    public CompanyCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Company_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Company entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(Company entity) {
        String companyId = entity.companyId;
        // A null string is passed with property id 0, so its slot is skipped rather than written.
        int __id2 = companyId != null ? __ID_companyId : 0;
        String companyName = entity.companyName;
        int __id3 = companyName != null ? __ID_companyName : 0;
        String domainName = entity.domainName;
        int __id4 = domainName != null ? __ID_domainName : 0;
        String managerServer = entity.managerServer;
        int __id5 = managerServer != null ? __ID_managerServer : 0;

        // The four strings go first; the put is completed with the two ints, which also returns the
        // assigned id.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id2, companyId, __id3, companyName, __id4, domainName, __id5, managerServer);

        // An entity._id of 0 makes the store assign a new id, while a non-zero id overwrites that
        // record. The unused slots go with id 0.
        entity._id = collect004000(cursor, entity._id, PUT_FLAG_COMPLETE,
                __ID_isPrivateDevelopment, entity.isPrivateDevelopment, __ID_edition, entity.edition,
                0, 0L, 0, 0L);
        // The same id is now in entity._id, so a later put of this object updates the record
        // instead of adding one.
        return entity._id;
    }
}
