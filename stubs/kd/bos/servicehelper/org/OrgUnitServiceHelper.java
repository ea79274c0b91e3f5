// Stand-in for the host platform's OrgUnitServiceHelper: the org tree from the "parent" of the
// stored bos_org records.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgUnitServiceHelper {
    private static final String ORG = "bos_org";

    /** The superiors of an org, nearest first. */
    public static List<Long> getSuperiorOrgs(String viewType, long orgId) {
        List<Long> superiors = new ArrayList<>();
        DynamicObject org = DataStore.find(ORG, orgId);
        while (org != null && org.getLong("parent") != 0 && !superiors.contains(org.getLong("parent"))) {
            superiors.add(org.getLong("parent"));
            org = DataStore.find(ORG, org.getLong("parent"));
        }
        return superiors;
    }

    /** The orgs below the given ones, down to level levels, with the given ones when includeSelf. */
    public static List<Long> getSubOrgLimitLevel(List<Long> orgIds, int level, boolean includeSelf) {
        List<Long> result = new ArrayList<>(includeSelf ? orgIds : new ArrayList<>());
        List<Long> current = new ArrayList<>(orgIds);
        for (int i = 0; i < level && !current.isEmpty(); i++) {
            List<Long> children = new ArrayList<>();
            for (DynamicObject org : DataStore.select(ORG, null, null, -1)) {
                if (current.contains(org.getLong("parent"))) {
                    children.add(org.getLong("id"));
                }
            }
            result.addAll(children);
            current = children;
        }
        return result;
    }

    public static Long getRootOrgId() {
        for (DynamicObject org : DataStore.select(ORG, null, null, -1)) {
            if (org.getLong("parent") == 0) {
                return org.getLong("id");
            }
        }
        return null;
    }
}
