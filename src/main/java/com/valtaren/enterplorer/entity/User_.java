/*
 * Describes the User entity to ObjectBox: its database and entity names, its numeric entity id,
 * each property's position and id, how to read an entity's id, and which factory makes its
 * cursors. Queries reference the Property constants, and UserCursor reads their ids when writing
 * records. The getters at the end only return static constants, so the metadata is fixed once the
 * class is loaded.
 */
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

    /**
     * Numeric id of this entity within the store's model, returned by getEntityId.
     */
    public static final int __ENTITY_ID = 24;
    public static final String __ENTITY_NAME = "User";

    public static final Class<User> __ENTITY_CLASS = User.class;

    /**
     * Every call to getCursorFactory returns this one shared factory.
     */
    public static final CursorFactory<User> __CURSOR_FACTORY = new UserCursor.Factory();
    @Internal
    static final UserIdGetter __ID_GETTER = new UserIdGetter();

    /**
     * Must be declared before the Property fields, because Java runs static initializers in text
     * order and each Property receives __INSTANCE; declared any later, they would receive null.
     */
    public final static User_ __INSTANCE = new User_();

    /**
     * Arguments are the entity info, the position in __ALL_PROPERTIES, the property id, the Java
     * type, the name, the id-property flag and the database name.
     */
    public final static Property<User> _id = new Property<>(__INSTANCE, 0, 1, long.class, "_id", true, "_id");

    public final static Property<User> userID = new Property<>(__INSTANCE, 1, 2, String.class, "userID");

    public final static Property<User> userDepartmentId = new Property<>(__INSTANCE, 2, 3, String.class, "userDepartmentId");

    public final static Property<User> userName = new Property<>(__INSTANCE, 3, 4, String.class, "userName");

    /**
     * Its id of 18 breaks the pattern of the others. Fields before it have ids one above their
     * positions (userName: position 3, id 4), and fields after it have ids equal to their
     * positions (userEmail: position 5, id 5).
     */
    public final static Property<User> password = new Property<>(__INSTANCE, 4, 18, String.class, "password");

    public final static Property<User> userEmail = new Property<>(__INSTANCE, 5, 5, String.class, "userEmail");

    public final static Property<User> userPhoneNum = new Property<>(__INSTANCE, 6, 6, String.class, "userPhoneNum");

    /**
     * The only int property; UserCursor always sends it, whereas null strings are skipped.
     */
    public final static Property<User> source = new Property<>(__INSTANCE, 7, 7, int.class, "source");

    public final static Property<User> userLoginName = new Property<>(__INSTANCE, 8, 8, String.class, "userLoginName");

    public final static Property<User> userJob = new Property<>(__INSTANCE, 9, 9, String.class, "userJob");

    public final static Property<User> userAvatar = new Property<>(__INSTANCE, 10, 10, String.class, "userAvatar");

    public final static Property<User> employeeNo = new Property<>(__INSTANCE, 11, 11, String.class, "employeeNo");

    public final static Property<User> personLevel = new Property<>(__INSTANCE, 12, 12, String.class, "personLevel");

    public final static Property<User> locality = new Property<>(__INSTANCE, 13, 13, String.class, "locality");

    public final static Property<User> telephone = new Property<>(__INSTANCE, 14, 14, String.class, "telephone");

    public final static Property<User> lastLoginTime = new Property<>(__INSTANCE, 15, 15, String.class, "lastLoginTime");

    public final static Property<User> lastUpdate = new Property<>(__INSTANCE, 16, 16, String.class, "lastUpdate");

    /**
     * Each entry's index must equal the position argument of its Property. For example, _id is at 0,
     * password at 4 and lastUpdate at 16.
     */
    public final static Property<User>[] __ALL_PROPERTIES = new Property[]{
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

    /**
     * The same object as _id, returned by getIdProperty.
     */
    public final static Property<User> __ID_PROPERTY = _id;

    // endregion

    @Internal
    static final class UserIdGetter implements IdGetter<User> {
        /**
         * Reads _id directly; UserCursor.getId delegates here.
         */
        @Override
        public long getId(User object) {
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
    public Property<User>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<User> getIdProperty() {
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
