/*
 * Writes User entities into an ObjectBox store through the native cursor and reads their ids back.
 * put takes each field off the entity and sends them in four collect calls. The first call is
 * flagged PUT_FLAG_FIRST and the last PUT_FLAG_COMPLETE, so the record is finished only by the
 * final call, which also returns the stored id. The property ids it sends come from the User_
 * metadata, and User_ in turn creates this cursor through the nested Factory.
 */
package com.valtaren.enterplorer.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class UserCursor extends Cursor<User> {
    /**
     * Shared with User_, so both read the id from the same _id field.
     */
    private static final User_.UserIdGetter ID_GETTER = User_.__ID_GETTER;

    /**
     * Each constant holds the property id defined in User_, not the property's position; for
     * example, __ID_password is 18 while password sits at position 4 in __ALL_PROPERTIES.
     */
    private static final int __ID_userID = User_.userID.id;
    private static final int __ID_userDepartmentId = User_.userDepartmentId.id;
    private static final int __ID_userName = User_.userName.id;
    private static final int __ID_password = User_.password.id;
    private static final int __ID_userEmail = User_.userEmail.id;
    private static final int __ID_userPhoneNum = User_.userPhoneNum.id;
    private static final int __ID_source = User_.source.id;
    private static final int __ID_userLoginName = User_.userLoginName.id;
    private static final int __ID_userJob = User_.userJob.id;
    private static final int __ID_userAvatar = User_.userAvatar.id;
    private static final int __ID_employeeNo = User_.employeeNo.id;
    private static final int __ID_personLevel = User_.personLevel.id;
    private static final int __ID_locality = User_.locality.id;
    private static final int __ID_telephone = User_.telephone.id;
    private static final int __ID_lastLoginTime = User_.lastLoginTime.id;
    private static final int __ID_lastUpdate = User_.lastUpdate.id;

    public UserCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, User_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(User entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an entity into the box.
     */
    @Override
    public final long put(User entity) {
        String userID = entity.userID;
        // A null string sends property id 0 instead of its real id, so that slot is skipped rather
        // than stored; every string field below follows the same pattern.
        int __id1 = userID != null ? __ID_userID : 0;
        String userDepartmentId = entity.userDepartmentId;
        int __id2 = userDepartmentId != null ? __ID_userDepartmentId : 0;
        String userName = entity.userName;
        int __id3 = userName != null ? __ID_userName : 0;
        String password = entity.password;
        int __id4 = password != null ? __ID_password : 0;

        // Opens the put with PUT_FLAG_FIRST and a placeholder id of 0; the real id goes only with
        // the closing call, so the calls must stay in this order.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, userID, __id2, userDepartmentId, __id3, userName, __id4, password);

        String userEmail = entity.userEmail;
        int __id5 = userEmail != null ? __ID_userEmail : 0;
        String userPhoneNum = entity.userPhoneNum;
        int __id6 = userPhoneNum != null ? __ID_userPhoneNum : 0;
        String userLoginName = entity.userLoginName;
        int __id7 = userLoginName != null ? __ID_userLoginName : 0;
        String userJob = entity.userJob;
        int __id8 = userJob != null ? __ID_userJob : 0;

        collect400000(cursor, 0, 0,
                __id5, userEmail, __id6, userPhoneNum, __id7, userLoginName, __id8, userJob);

        String userAvatar = entity.userAvatar;
        int __id9 = userAvatar != null ? __ID_userAvatar : 0;
        String employeeNo = entity.employeeNo;
        int __id10 = employeeNo != null ? __ID_employeeNo : 0;
        String personLevel = entity.personLevel;
        int __id11 = personLevel != null ? __ID_personLevel : 0;
        String locality = entity.locality;
        int __id12 = locality != null ? __ID_locality : 0;

        collect400000(cursor, 0, 0,
                __id9, userAvatar, __id10, employeeNo, __id11, personLevel, __id12, locality);

        String telephone = entity.telephone;
        int __id13 = telephone != null ? __ID_telephone : 0;
        String lastLoginTime = entity.lastLoginTime;
        int __id14 = lastLoginTime != null ? __ID_lastLoginTime : 0;
        String lastUpdate = entity.lastUpdate;
        int __id15 = lastUpdate != null ? __ID_lastUpdate : 0;

        // Final batch: three strings, an unused byte-array slot (0, null), and the int source,
        // which is always sent with its id because a primitive cannot be null. The remaining long,
        // int, float and double slots are zeroed. Passing entity._id with PUT_FLAG_COMPLETE
        // finishes the record and returns its id.
        long __insertedId = collect313311(cursor, entity._id, PUT_FLAG_COMPLETE,
                __id13, telephone, __id14, lastLoginTime, __id15, lastUpdate,
                0, null, __ID_source, entity.source,
                0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0);
        // After the id is written back, the entity carries the id the store returned for it.
        entity._id = __insertedId;
        return __insertedId;
    }

    @Internal
    static final class Factory implements CursorFactory<User> {
        @Override
        public Cursor<User> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new UserCursor(tx, cursor, boxStore);
        }
    }
}
