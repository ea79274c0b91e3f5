// Stand-in for the host platform's ORM: hands out new keys.
package kd.bos.orm;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(DynamicObjectType type) {
        return DataStore.newId();
    }

    public long genLongId(String entityName) {
        return DataStore.newId();
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }
}
