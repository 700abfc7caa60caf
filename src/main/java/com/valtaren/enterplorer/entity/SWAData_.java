/*
 * Describes SWAData to ObjectBox: a Property for each of its nine fields, the id getter, the
 * cursor factory, and the entity's name and id. SWADataCursor reads each property's model id from
 * here, so the write side follows any change to these ids.
 */
package com.valtaren.enterplorer.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Metadata for SWAData. Entity id 18 and its property ids must match the model in MyObjectBox,
 * where type and loginType have ids 8 and 9 though they follow url.
 */
public final class SWAData_ implements EntityInfo<SWAData> {

    public static final SWAData_ __INSTANCE = new SWAData_();

    /**
     * The arguments are position, model id, Java type and field name. true and the final string
     * mark id as the id property and give its database name.
     */
    public static final Property<SWAData> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<SWAData> url = new Property<>(__INSTANCE, 1, 2, String.class, "url");

    /**
     * This is position 2 but model id 8. Positions follow field order while model ids follow the
     * model, so an id is not renumbered to match its position.
     */
    public static final Property<SWAData> type = new Property<>(__INSTANCE, 2, 8, int.class, "type");

    public static final Property<SWAData> loginType = new Property<>(__INSTANCE, 3, 9, int.class, "loginType");

    /**
     * From here on each model id is one less than its position, from 4→3 through 8→7.
     */
    public static final Property<SWAData> userNameXPath = new Property<>(__INSTANCE, 4, 3, String.class, "userNameXPath");

    public static final Property<SWAData> passwordXPath = new Property<>(__INSTANCE, 5, 4, String.class, "passwordXPath");

    public static final Property<SWAData> loginButtonXPath = new Property<>(__INSTANCE, 6, 5, String.class, "loginButtonXPath");

    public static final Property<SWAData> userName = new Property<>(__INSTANCE, 7, 6, String.class, "userName");

    public static final Property<SWAData> password = new Property<>(__INSTANCE, 8, 7, String.class, "password");

    /**
     * Listed in position order, 0 to 8, not in model id order.
     */
    public static final Property<SWAData>[] __ALL_PROPERTIES = new Property[]{
            id,
            url,
            type,
            loginType,
            userNameXPath,
            passwordXPath,
            loginButtonXPath,
            userName,
            password
    };

    public static final Property<SWAData> __ID_PROPERTY = id;


    public static final Class<SWAData> __ENTITY_CLASS = SWAData.class;
    public static final CursorFactory<SWAData> __CURSOR_FACTORY = new SWADataCursor.Factory();


    @Internal
    static final SWADataIdGetter __ID_GETTER = new SWADataIdGetter();

    @Internal
    static final class SWADataIdGetter implements IdGetter<SWAData> {
        /**
         * Returns the field itself, so it is 0 for an SWAData that was never put.
         */
        public long getId(SWAData entity) {
            return entity.id;
        }
    }

    @Override
    public Class<SWAData> getEntityClass() {
        return __ENTITY_CLASS;
    }

    public String getDbName() {
        return __DB_NAME;
    }

    public Property<SWAData>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Property<SWAData> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<SWAData> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<SWAData> getCursorFactory() {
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

    public static final String __DB_NAME = "SWAData";

    public static final String __ENTITY_NAME = "SWAData";

    public static final int __ENTITY_ID = 18;

}
