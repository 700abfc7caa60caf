/*
 * Describes the LoginInfo entity to ObjectBox: its properties, id property, id getter and cursor
 * factory, all held in static fields and returned by the interface methods. These numbers must
 * agree with the LoginInfo block in MyObjectBox, where the entity id is 17 and the properties
 * carry ids 1, 3 and 4.
 */
package com.valtaren.enterplorer.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class LoginInfo_ implements EntityInfo<LoginInfo> {

    public static final LoginInfo_ __INSTANCE = new LoginInfo_();

    /**
     * The second argument is the property's index in __ALL_PROPERTIES (0, 1, 2) and the third is
     * its model property id. From userName on, the two differ because model property id 2 is not
     * used for LoginInfo.
     */
    public static final Property<LoginInfo> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<LoginInfo> userName = new Property<>(__INSTANCE, 1, 3, String.class, "userName");

    public static final Property<LoginInfo> password = new Property<>(__INSTANCE, 2, 4, String.class, "password");

    /**
     * Each property sits at the index equal to the ordinal given in its Property constructor.
     */
    public static final Property<LoginInfo>[] __ALL_PROPERTIES = new Property[]{
            id,
            userName,
            password
    };

    public static final Property<LoginInfo> __ID_PROPERTY = id;


    public static final Class<LoginInfo> __ENTITY_CLASS = LoginInfo.class;
    public static final CursorFactory<LoginInfo> __CURSOR_FACTORY = new LoginInfoCursor.Factory();


    @Internal
    static final LoginInfoIdGetter __ID_GETTER = new LoginInfoIdGetter();

    @Internal
    static final class LoginInfoIdGetter implements IdGetter<LoginInfo> {
        /**
         * LoginInfoCursor.getId delegates here and reads the id field directly.
         */
        public long getId(LoginInfo entity) {
            return entity.id;
        }
    }

    @Override
    public Class<LoginInfo> getEntityClass() {
        return __ENTITY_CLASS;
    }

    public String getDbName() {
        return __DB_NAME;
    }

    public Property<LoginInfo>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Property<LoginInfo> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<LoginInfo> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<LoginInfo> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    public static final String __DB_NAME = "LoginInfo";

    public static final String __ENTITY_NAME = "LoginInfo";

    public static final int __ENTITY_ID = 17;

}
