/*
 * Describes the Token entity to ObjectBox. Each Property pairs a field with its position and
 * property id, and the overridden getters give the store the class, name, id property, id getter
 * and cursor factory it needs for a Box<Token>. TokenCursor copies its property ids from the
 * constants defined here, so the two never disagree.
 */
package com.valtaren.enterplorer.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Metadata for Token. Entity id 21 and property ids 1 to 4 must match the model in MyObjectBox.
 */
public final class Token_ implements EntityInfo<Token> {

    public static final Token_ __INSTANCE = new Token_();

    /**
     * Position 0, property id 1. The true flag marks this as the id property the store assigns.
     */
    public static final Property<Token> _id = new Property<>(__INSTANCE, 0, 1, long.class, "_id", true, "_id");

    public static final Property<Token> accessToken = new Property<>(__INSTANCE, 1, 2, String.class, "accessToken");

    public static final Property<Token> refreshToken = new Property<>(__INSTANCE, 2, 3, String.class, "refreshToken");

    /**
     * Stored as a long, in milliseconds as the class comment of Token says.
     */
    public static final Property<Token> expiryDate = new Property<>(__INSTANCE, 3, 4, long.class, "expiryDate");

    /**
     * In position order 0 to 3, the same as the Property constructors.
     */
    public static final Property<Token>[] __ALL_PROPERTIES = new Property[]{
            _id,
            accessToken,
            refreshToken,
            expiryDate
    };

    public static final Property<Token> __ID_PROPERTY = _id;


    public static final Class<Token> __ENTITY_CLASS = Token.class;
    /**
     * The store uses this factory to open a TokenCursor in each transaction on Token.
     */
    public static final CursorFactory<Token> __CURSOR_FACTORY = new TokenCursor.Factory();


    @Internal
    static final TokenIdGetter __ID_GETTER = new TokenIdGetter();

    @Internal
    static final class TokenIdGetter implements IdGetter<Token> {
        /**
         * Returns the field as it is: 0 before the first put, then the assigned id.
         */
        public long getId(Token entity) {
            return entity._id;
        }
    }

    @Override
    public Class<Token> getEntityClass() {
        return __ENTITY_CLASS;
    }

    public String getDbName() {
        return __DB_NAME;
    }

    public Property<Token>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Property<Token> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Token> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Token> getCursorFactory() {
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

    public static final String __DB_NAME = "Token";

    public static final String __ENTITY_NAME = "Token";

    /**
     * Identifies Token in the stored model. It differs from Strategy's 23.
     */
    public static final int __ENTITY_ID = 21;

}
