package kd.bos.entity;

import kd.bos.host.Meta;
import kd.bos.host.Store;

/** Host stand-in: entity types and permission control from the metadata files. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }

    /** The metadata's "publishApps"; null when the entity names none. */
    public static PermissionControlType getPermissionControlType(String entity) {
        Meta meta = Meta.get(entity);
        if (meta == null || !meta.section("permission").containsKey("publishApps")) {
            return null;
        }
        return new PermissionControlType(meta.section("permission").getJSONArray("publishApps").toJavaList(String.class));
    }

    /** An operation of the entity from its metadata ("operations"): type and permItem; null if none. */
    public static java.util.Map<String, Object> getDataEntityOperate(String entity, String operateKey) {
        Meta meta = Meta.get(entity);
        return meta == null ? null : meta.section("operations").getJSONObject(operateKey);
    }
}
