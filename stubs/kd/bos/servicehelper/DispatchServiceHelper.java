// Stand-in for the host platform's DispatchServiceHelper. Only the permission service's
// getRolesByUser is served: the role ids of the stored "perm_userrole" records (user, role) of the
// user.
package kd.bos.servicehelper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        if (!"PermissionService".equals(serviceName) || !"getRolesByUser".equals(methodName)) {
            throw new UnsupportedOperationException(serviceName + "." + methodName);
        }
        Set<String> roleIds = new HashSet<>();
        for (DynamicObject userRole : DataStore.select("perm_userrole", new QFilter[]{new QFilter("user", "=", args[0])}, null, -1)) {
            roleIds.add(userRole.getString("role"));
        }
        return roleIds;
    }
}
