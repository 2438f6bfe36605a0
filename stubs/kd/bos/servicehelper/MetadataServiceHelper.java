// Stand-in for the host platform: entity metadata lookup.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

public class MetadataServiceHelper {
    public static EntityType getDataEntityType(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }
}
