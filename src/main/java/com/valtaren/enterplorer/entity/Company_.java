/*
 * Describes the Company entity to ObjectBox: one Property per field, the id getter, the cursor
 * factory, and the entity's name and id. The store and CompanyCursor read these statics, and the
 * cursor takes each property's model id from here when it writes.
 */
package com.valtaren.enterplorer.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Metadata for Company. Entity id 22 and property ids 1 to 7 must match the model in MyObjectBox.
 */
public final class Company_ implements EntityInfo<Company> {

    public static final Company_ __INSTANCE = new Company_();

    /**
     * The Property arguments are position, model id, Java type and field name. The trailing true
     * marks _id as the id property, and the last string is its database name.
     */
    public static final Property<Company> _id = new Property<>(__INSTANCE, 0, 1, long.class, "_id", true, "_id");

    public static final Property<Company> companyId = new Property<>(__INSTANCE, 1, 2, String.class, "companyId");

    public static final Property<Company> companyName = new Property<>(__INSTANCE, 2, 3, String.class, "companyName");

    public static final Property<Company> isPrivateDevelopment = new Property<>(__INSTANCE, 3, 4, int.class, "isPrivateDevelopment");

    public static final Property<Company> edition = new Property<>(__INSTANCE, 4, 5, int.class, "edition");

    public static final Property<Company> domainName = new Property<>(__INSTANCE, 5, 6, String.class, "domainName");

    public static final Property<Company> managerServer = new Property<>(__INSTANCE, 6, 7, String.class, "managerServer");

    /**
     * Listed in position order, 0 to 6. Here each model id is its position plus one.
     */
    public static final Property<Company>[] __ALL_PROPERTIES = new Property[]{
            _id,
            companyId,
            companyName,
            isPrivateDevelopment,
            edition,
            domainName,
            managerServer
    };

    public static final Property<Company> __ID_PROPERTY = _id;


    public static final Class<Company> __ENTITY_CLASS = Company.class;
    /**
     * getCursorFactory returns this factory, and the store opens Company cursors with it.
     */
    public static final CursorFactory<Company> __CURSOR_FACTORY = new CompanyCursor.Factory();


    @Internal
    static final CompanyIdGetter __ID_GETTER = new CompanyIdGetter();

    @Internal
    static final class CompanyIdGetter implements IdGetter<Company> {
        /**
         * Reads the field directly, so a Company that was never put reports 0.
         */
        public long getId(Company entity) {
            return entity._id;
        }
    }

    @Override
    public Class<Company> getEntityClass() {
        return __ENTITY_CLASS;
    }

    public String getDbName() {
        return __DB_NAME;
    }

    public Property<Company>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Property<Company> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Company> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Company> getCursorFactory() {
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

    /**
     * Both the database name and the entity name equal the class name.
     */
    public static final String __DB_NAME = "Company";

    public static final String __ENTITY_NAME = "Company";

    public static final int __ENTITY_ID = 22;

}
