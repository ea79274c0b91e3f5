// Stand-in for the host platform's QueryServiceHelper: flat rows from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.query(entityName, selectFields, filters);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.select(entityName, filters, null, 1).isEmpty();
    }
}
