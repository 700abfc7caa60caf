/*
 * Describes the Strategy entity to ObjectBox. Each Property ties a field to its position and
 * property id. The getters give the store the entity class, its name, the id property, the id
 * getter and the cursor factory, which it needs to build a Box<Strategy>. StrategyCursor reads its
 * property ids from the constants here.
 */
package com.valtaren.enterplorer.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Metadata for Strategy. Entity id 23 and property ids 1 to 3 must match the model in
 * MyObjectBox.
 */
public final class Strategy_ implements EntityInfo<Strategy> {

    public static final Strategy_ __INSTANCE = new Strategy_();

    /**
     * Position 0, property id 1. The true flag marks it as the id, which the store assigns on put.
     */
    public static final Property<Strategy> _id = new Property<>(__INSTANCE, 0, 1, long.class, "_id", true, "_id");

    public static final Property<Strategy> activeId = new Property<>(__INSTANCE, 1, 2, String.class, "activeId");

    public static final Property<Strategy> version = new Property<>(__INSTANCE, 2, 3, int.class, "version");

    /**
     * Listed by position (0, 1, 2), the same order the Property constructors give.
     */
    public static final Property<Strategy>[] __ALL_PROPERTIES = new Property[]{
            _id,
            activeId,
            version
    };

    public static final Property<Strategy> __ID_PROPERTY = _id;


    public static final Class<Strategy> __ENTITY_CLASS = Strategy.class;
    /**
     * Used by the store to create a StrategyCursor for each transaction that touches Strategy.
     */
    public static final CursorFactory<Strategy> __CURSOR_FACTORY = new StrategyCursor.Factory();


    @Internal
    static final StrategyIdGetter __ID_GETTER = new StrategyIdGetter();

    @Internal
    static final class StrategyIdGetter implements IdGetter<Strategy> {
        /**
         * Reads the id straight from the field. It is 0 for an object that has never been put.
         */
        public long getId(Strategy entity) {
            return entity._id;
        }
    }

    @Override
    public Class<Strategy> getEntityClass() {
        return __ENTITY_CLASS;
    }

    public String getDbName() {
        return __DB_NAME;
    }

    public Property<Strategy>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Property<Strategy> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Strategy> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Strategy> getCursorFactory() {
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

    public static final String __DB_NAME = "Strategy";

    public static final String __ENTITY_NAME = "Strategy";

    /**
     * Identifies Strategy in the stored model, and it is distinct from Token's 21.
     */
    public static final int __ENTITY_ID = 23;

}
