// Stand-in for the host platform's UserServiceHelper: users and departments from the department
// rows ("entryentity", field "dpt") of the stored bos_user records.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class UserServiceHelper {
    private static final String USER = "bos_user";

    public static List<Long> getAllUsersOfOrg(long orgId) {
        List<Long> userIds = new ArrayList<>();
        for (DynamicObject user : DataStore.select(USER, null, null, -1)) {
            if (getUserDepartment(user.getLong("id"), false).contains(orgId)) {
                userIds.add(user.getLong("id"));
            }
        }
        return userIds;
    }

    public static List<Long> getUserDepartment(long userId, boolean includeSub) {
        List<Long> deptIds = new ArrayList<>();
        DynamicObject user = DataStore.find(USER, userId);
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                deptIds.add(row.getLong("dpt"));
            }
        }
        return deptIds;
    }

    /** The user's first department, or 0. */
    public static long getUserMainOrgId(long userId) {
        List<Long> deptIds = getUserDepartment(userId, false);
        return deptIds.isEmpty() ? 0L : deptIds.get(0);
    }
}
