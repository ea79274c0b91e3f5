/*
 * Builds entity ids by joining an app id and a name with "_" and looks up their data types, for
 * example ("placs", "task") gives "placs_task".
 */
package kd.pccs.placs.common.utils.ext;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 元数据工具
 */
public class MetaDataUtil {

    /**
     * 应用下实体的标识：appId_name
     */
    public static String getEntityId(String appId, String name) {
        return appId + "_" + name;
    }

    /**
     * 应用下实体的数据类型
     */
    public static DynamicObjectType getDT(String appId, String name) {
        return EntityMetadataCache.getDataEntityType(getEntityId(appId, name));
    }
}
