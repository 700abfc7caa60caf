package com.valtaren.enterplorer.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "User". Can be used for QueryBuilder and for referencing DB names.
 */
public final class User_ implements EntityInfo<User> {

    // region Constants and members (initialized immediately)

    public static final String __DB_NAME = "User";

    public static final int __ENTITY_ID = 24;
    public static final String __ENTITY_NAME = "User";

    public static final Class<User> __ENTITY_CLASS = User.class;

    public static final CursorFactory<User> __CURSOR_FACTORY = new UserCursor.Factory();
    @Internal
    static final UserIdGetter __ID_GETTER = new UserIdGetter();

    /**
     * Arguments are the position in __ALL_PROPERTIES, the property id, the Java type, the name,
     * the id-property flag and the database name.
     */
    public final static Property _id = new Property(0, 1, long.class, "_id", true, "_id");

    public final static Property userID = new Property(1, 2, String.class, "userID");

    public final static Property userDepartmentId = new Property(2, 3, String.class, "userDepartmentId");

    public final static Property userName = new Property(3, 4, String.class, "userName");

    /**
     * The property id is 18 while the position is 4. Ids don't follow field order, and UserCursor
     * passes the id, not the position.
     */
    public final static Property password = new Property(4, 18, String.class, "password");

    public final static Property userEmail = new Property(5, 5, String.class, "userEmail");

    public final static Property userPhoneNum = new Property(6, 6, String.class, "userPhoneNum");

    /**
     * This is the only int property, so UserCursor writes it through an int slot rather than a
     * string slot.
     */
    public final static Property source = new Property(7, 7, int.class, "source");

    public final static Property userLoginName = new Property(8, 8, String.class, "userLoginName");

    public final static Property userJob = new Property(9, 9, String.class, "userJob");

    public final static Property userAvatar = new Property(10, 10, String.class, "userAvatar");

    public final static Property employeeNo = new Property(11, 11, String.class, "employeeNo");

    public final static Property personLevel = new Property(12, 12, String.class, "personLevel");

    public final static Property locality = new Property(13, 13, String.class, "locality");

    public final static Property telephone = new Property(14, 14, String.class, "telephone");

    public final static Property lastLoginTime = new Property(15, 15, String.class, "lastLoginTime");

    public final static Property lastUpdate = new Property(16, 16, String.class, "lastUpdate");

    /**
     * Each entry's index must equal the first Property argument. For example, _id is at 0,
     * password at 4 and lastUpdate at 16.
     */
    public final static Property[] __ALL_PROPERTIES = new Property[]{
            _id,
            userID,
            userDepartmentId,
            userName,
            password,
            userEmail,
            userPhoneNum,
            source,
            userLoginName,
            userJob,
            userAvatar,
            employeeNo,
            personLevel,
            locality,
            telephone,
            lastLoginTime,
            lastUpdate
    };

    public final static Property __ID_PROPERTY = _id;

    /**
     * The shared instance that UserCursor passes to its superclass.
     */
    public final static User_ __INSTANCE = new User_();

    // endregion

    @Internal
    static final class UserIdGetter implements IdGetter<User> {
        @Override
        public long getId(User object) {
            // Reads the field directly. It stays 0 until UserCursor.put stores the entity and
            // writes the assigned id back.
            return object._id;
        }
    }

    @Override
    public Class<User> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<User> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<User> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

}
