// Stand-in of the host platform: entity metadata, the type naming the entity.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectType;

public class MetadataServiceHelper {

    public static DynamicObjectType getDataEntityType(String entity) {
        return new DynamicObjectType(entity);
    }
}
