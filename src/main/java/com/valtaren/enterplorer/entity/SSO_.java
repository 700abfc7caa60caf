/*
 * Describes the SSO entity to ObjectBox: its four properties, id property, id getter and cursor
 * factory are static fields returned by the interface methods. Entity id 25 and property ids 1 to
 * 4 must agree with the SSO block in MyObjectBox's model and with the ids SSOCursor reads from
 * here.
 */
package com.valtaren.enterplorer.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class SSO_ implements EntityInfo<SSO> {

    public static final SSO_ __INSTANCE = new SSO_();

    /**
     * Ordinals 0 to 3 give each property's place in __ALL_PROPERTIES; the third argument is the
     * model property id, which for SSO is always the ordinal plus one.
     */
    public static final Property<SSO> _id = new Property<>(__INSTANCE, 0, 1, long.class, "_id", true, "_id");

    public static final Property<SSO> type = new Property<>(__INSTANCE, 1, 2, int.class, "type");

    public static final Property<SSO> frequencyType = new Property<>(__INSTANCE, 2, 3, int.class, "frequencyType");

    public static final Property<SSO> interval = new Property<>(__INSTANCE, 3, 4, long.class, "interval");

    public static final Property<SSO>[] __ALL_PROPERTIES = new Property[]{
            _id,
            type,
            frequencyType,
            interval
    };

    public static final Property<SSO> __ID_PROPERTY = _id;


    public static final Class<SSO> __ENTITY_CLASS = SSO.class;
    /**
     * getCursorFactory returns this single shared instance, which creates an SSOCursor for each
     * transaction.
     */
    public static final CursorFactory<SSO> __CURSOR_FACTORY = new SSOCursor.Factory();


    @Internal
    static final SSOIdGetter __ID_GETTER = new SSOIdGetter();

    @Internal
    static final class SSOIdGetter implements IdGetter<SSO> {
        /**
         * SSOCursor.getId delegates here and reads _id directly.
         */
        public long getId(SSO entity) {
            return entity._id;
        }
    }

    @Override
    public Class<SSO> getEntityClass() {
        return __ENTITY_CLASS;
    }

    public String getDbName() {
        return __DB_NAME;
    }

    public Property<SSO>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Property<SSO> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<SSO> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<SSO> getCursorFactory() {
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

    public static final String __DB_NAME = "SSO";

    public static final String __ENTITY_NAME = "SSO";

    public static final int __ENTITY_ID = 25;

}
