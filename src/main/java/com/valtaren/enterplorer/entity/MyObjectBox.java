/*
 * Describes the stored schema to ObjectBox and returns a store builder. builder() first serialises
 * the model from getModel, then registers the info object of each of the eight entities the model
 * declares. The caller still builds the store from the returned builder. Each entity and property
 * is identified by a numeric id plus a long UID, and these ids must match the info classes, such
 * as 17 in LoginInfo_ and 25 in SSO_.
 */
package com.valtaren.enterplorer.entity;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

    /**
     * Each entity registered here has a matching block of the same name in getModel.
     */
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(Company_.__INSTANCE);
        builder.entity(DataAware_.__INSTANCE);
        builder.entity(LoginInfo_.__INSTANCE);
        builder.entity(SSO_.__INSTANCE);
        builder.entity(Strategy_.__INSTANCE);
        builder.entity(SWAData_.__INSTANCE);
        builder.entity(Token_.__INSTANCE);
        builder.entity(User_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // 26 is the highest entity id in the model (DataAware), and this UID is DataAware's too;
        // the other entities use 17, 18 and 21 to 25.
        modelBuilder.lastEntityId(26, 4288334063003873900L);
        // Index ids reach 5, though the only index declared in this model is id 2, on SWAData.url.
        modelBuilder.lastIndexId(5, 7131230908228381241L);
        // Zero here matches a model that declares no relations between entities.
        modelBuilder.lastRelationId(0, 0L);

        // Company
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Company");
        entityBuilder.id(22, 7151424426106614003L).lastPropertyId(7, 5832439224961540053L);
        entityBuilder.flags(1);
        // The second argument is a type code. In this model 6 goes with long ids, 9 with string
        // properties and 5 with int properties, which agrees with the field types in SSO_ and
        // LoginInfo_. Flag 1 is set only on each entity's id property.
        entityBuilder.property("_id", 6)
                .id(1, 4784847674484561953L).flags(1);
        entityBuilder.property("companyId", 9)
                .id(2, 6069501256740646217L);
        entityBuilder.property("companyName", 9)
                .id(3, 2507310964602794998L);
        // Flag 4 is set here and on every other non-id, non-string property; string properties
        // carry no flag except the indexed SWAData.url.
        entityBuilder.property("isPrivateDevelopment", 5)
                .id(4, 5396856750319685088L).flags(4);
        entityBuilder.property("edition", 5)
                .id(5, 360247442854005614L).flags(4);
        entityBuilder.property("domainName", 9)
                .id(6, 4099709322333938730L);
        entityBuilder.property("managerServer", 9)
                .id(7, 5832439224961540053L);
        entityBuilder.entityDone();

        // DataAware
        entityBuilder = modelBuilder.entity("DataAware");
        // lastPropertyId 3 is above DataAware's highest id in use (2), so lastPropertyId can
        // exceed the ids present.
        entityBuilder.id(26, 4288334063003873900L).lastPropertyId(3, 7701895834806018541L);
        entityBuilder.flags(1);
        entityBuilder.property("_id", 6)
                .id(1, 6801611798428948330L).flags(1);
        entityBuilder.property("enabled", 1)
                .id(2, 747335087125468979L).flags(4);
        entityBuilder.entityDone();

        // LoginInfo
        entityBuilder = modelBuilder.entity("LoginInfo");
        // LoginInfo keeps id 17, as in LoginInfo_.__ENTITY_ID. Its property ids skip 2, so
        // userName is 3 and password is 4.
        entityBuilder.id(17, 2021529562321367150L).lastPropertyId(4, 5085722747067694840L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6)
                .id(1, 657796395106811289L).flags(1);
        entityBuilder.property("userName", 9)
                .id(3, 1977761346364119428L);
        entityBuilder.property("password", 9)
                .id(4, 5085722747067694840L);
        entityBuilder.entityDone();

        // SSO
        entityBuilder = modelBuilder.entity("SSO");
        // SSO is entity 25 with property ids 1 to 4, the same ids that SSO_ and SSOCursor use for
        // _id, type, frequencyType and interval.
        entityBuilder.id(25, 802287943488734571L).lastPropertyId(4, 2600510462579282548L);
        entityBuilder.flags(1);
        entityBuilder.property("_id", 6)
                .id(1, 9205453682487821103L).flags(1);
        entityBuilder.property("type", 5)
                .id(2, 8342201108765475695L).flags(4);
        entityBuilder.property("frequencyType", 5)
                .id(3, 4301230412302853479L).flags(4);
        entityBuilder.property("interval", 6)
                .id(4, 2600510462579282548L).flags(4);
        entityBuilder.entityDone();

        // Strategy
        entityBuilder = modelBuilder.entity("Strategy");
        entityBuilder.id(23, 8583042069999330075L).lastPropertyId(3, 6230310562507177109L);
        entityBuilder.flags(1);
        entityBuilder.property("_id", 6)
                .id(1, 2304675367537722415L).flags(1);
        entityBuilder.property("activeId", 9)
                .id(2, 4958815573209285764L);
        entityBuilder.property("version", 5)
                .id(3, 6230310562507177109L).flags(4);
        entityBuilder.entityDone();

        // SWAData
        entityBuilder = modelBuilder.entity("SWAData");
        // Properties are listed out of id order: url 2, then type 8 and loginType 9 before ids 3
        // to 7. Ids are given explicitly, so call order does not set them. lastPropertyId 10 is
        // above the highest id used, 9.
        entityBuilder.id(18, 3991677290981066532L).lastPropertyId(10, 6573119887224256945L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6)
                .id(1, 8416997497601693864L).flags(1);
        // The only indexed property in the model: flag 8 appears together with indexId 2 and its
        // UID.
        entityBuilder.property("url", 9)
                .id(2, 6447480229936280584L).flags(8).indexId(2, 8689925735117774907L);
        entityBuilder.property("type", 5)
                .id(8, 2403542375784352928L).flags(4);
        entityBuilder.property("loginType", 5)
                .id(9, 2911376932554984583L).flags(4);
        entityBuilder.property("userNameXPath", 9)
                .id(3, 8912433065722868499L);
        entityBuilder.property("passwordXPath", 9)
                .id(4, 3833065856899578148L);
        entityBuilder.property("loginButtonXPath", 9)
                .id(5, 2235287602439872709L);
        entityBuilder.property("userName", 9)
                .id(6, 6759928384002737165L);
        entityBuilder.property("password", 9)
                .id(7, 2867006256403569843L);
        entityBuilder.entityDone();

        // Token
        entityBuilder = modelBuilder.entity("Token");
        entityBuilder.id(21, 7275265578538013502L).lastPropertyId(4, 8946572957583773775L);
        entityBuilder.flags(1);
        entityBuilder.property("_id", 6)
                .id(1, 115894893447554481L).flags(1);
        entityBuilder.property("accessToken", 9)
                .id(2, 2689263411897595198L);
        entityBuilder.property("refreshToken", 9)
                .id(3, 5757811361947574700L);
        entityBuilder.property("expiryDate", 6)
                .id(4, 8946572957583773775L).flags(4);
        entityBuilder.entityDone();

        // User
        entityBuilder = modelBuilder.entity("User");
        // password has property id 18 yet is listed between ids 4 and 5. Id 17 is unused, and
        // lastPropertyId 18 equals the highest id.
        entityBuilder.id(24, 1813423039491664464L).lastPropertyId(18, 1055023032204188843L);
        entityBuilder.flags(1);
        entityBuilder.property("_id", 6)
                .id(1, 2461009568282586117L).flags(1);
        entityBuilder.property("userID", 9)
                .id(2, 2593550415491580007L);
        entityBuilder.property("userDepartmentId", 9)
                .id(3, 4319031432013130685L);
        entityBuilder.property("userName", 9)
                .id(4, 2070792450821112572L);
        entityBuilder.property("password", 9)
                .id(18, 1055023032204188843L);
        entityBuilder.property("userEmail", 9)
                .id(5, 3734334989501170229L);
        entityBuilder.property("userPhoneNum", 9)
                .id(6, 5543140718315662335L);
        entityBuilder.property("source", 5)
                .id(7, 8421327647687619253L).flags(4);
        entityBuilder.property("userLoginName", 9)
                .id(8, 897169295473455952L);
        entityBuilder.property("userJob", 9)
                .id(9, 266954177621696873L);
        entityBuilder.property("userAvatar", 9)
                .id(10, 2377930782316648347L);
        entityBuilder.property("employeeNo", 9)
                .id(11, 2774251789506694984L);
        entityBuilder.property("personLevel", 9)
                .id(12, 2877735015324421135L);
        entityBuilder.property("locality", 9)
                .id(13, 7428066846935021834L);
        entityBuilder.property("telephone", 9)
                .id(14, 4598331386505130617L);
        entityBuilder.property("lastLoginTime", 9)
                .id(15, 3627727271408992839L);
        entityBuilder.property("lastUpdate", 9)
                .id(16, 6805829728452888757L);
        entityBuilder.entityDone();

        // Serialises everything declared above into the byte array that BoxStoreBuilder takes;
        // each entity block ends with entityDone before the next one starts.
        return modelBuilder.build();
    }
}
