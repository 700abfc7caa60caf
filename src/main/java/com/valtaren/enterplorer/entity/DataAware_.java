/*
 * Describes DataAware to ObjectBox: its _id and enabled properties, the id getter, the cursor
 * factory, and the entity's name and model id. DataAwareCursor reads the model id of enabled from
 * here when it writes.
 */
package com.valtaren.enterplorer.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Metadata for DataAware. Entity id 26 and property ids 1 and 2 must match the model in
 * MyObjectBox, which keeps id 3 retired.
 */
public final class DataAware_ implements EntityInfo<DataAware> {

    public static final DataAware_ __INSTANCE = new DataAware_();

    /**
     * The arguments are position, model id, Java type and field name. true marks the id property,
     * and the last string is its database name.
     */
    public static final Property<DataAware> _id = new Property<>(__INSTANCE, 0, 1, long.class, "_id", true, "_id");

    /**
     * Position 1 and model id 2. DataAwareCursor writes this boolean as 1 or 0 through a numeric
     * slot.
     */
    public static final Property<DataAware> enabled = new Property<>(__INSTANCE, 1, 2, boolean.class, "enabled");

    /**
     * Listed in position order, 0 then 1.
     */
    public static final Property<DataAware>[] __ALL_PROPERTIES = new Property[]{
            _id,
            enabled
    };

    public static final Property<DataAware> __ID_PROPERTY = _id;


    public static final Class<DataAware> __ENTITY_CLASS = DataAware.class;
    /**
     * getCursorFactory returns this factory, and the store opens DataAware cursors with it.
     */
    public static final CursorFactory<DataAware> __CURSOR_FACTORY = new DataAwareCursor.Factory();


    @Internal
    static final DataAwareIdGetter __ID_GETTER = new DataAwareIdGetter();

    @Internal
    static final class DataAwareIdGetter implements IdGetter<DataAware> {
        /**
         * Returns the field itself, so it is 0 for an object that was never put.
         */
        public long getId(DataAware entity) {
            return entity._id;
        }
    }

    @Override
    public Class<DataAware> getEntityClass() {
        return __ENTITY_CLASS;
    }

    public String getDbName() {
        return __DB_NAME;
    }

    public Property<DataAware>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Property<DataAware> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<DataAware> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<DataAware> getCursorFactory() {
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

    public static final String __DB_NAME = "DataAware";

    public static final String __ENTITY_NAME = "DataAware";

    public static final int __ENTITY_ID = 26;

}
