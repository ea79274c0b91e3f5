/*
 * Checks WorkHoursUtils on period days, timesheet submission, split bills and who is in charge.
 * Submission and record lookup depend on the current user in RequestContext and the records that
 * user created. The people checks run on an instance and read teams, user department rows and user
 * roles.
 */
package kd.pccs.placs.business.utils.task;

import static kd.pccs.placs.business.HostData.APP_ID;
import static kd.pccs.placs.business.HostData.date;
import static kd.pccs.placs.business.HostData.newObject;
import static kd.pccs.placs.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import org.junit.jupiter.api.Test;

/**
 * Days of a period, timesheet checks and who is in charge.
 */
class WorkHoursUtilsTest {

    /**
     * Keys sit at even indexes with their values right after, and an odd-length list throws
     * ArrayIndexOutOfBoundsException. It returns the owner, so calls nest to add several rows.
     */
    private static DynamicObject withRow(DynamicObject object, String entry, Object... keysAndValues) {
        DynamicObjectCollection rows = object.getDynamicObjectCollection(entry);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        rows.add(row);
        return object;
    }

    @Test
    void daysOfAPeriodIncludeBothEnds() {
        Map<String, List<String>> days = WorkHoursUtils.getDays(date("2024-02-28"), date("2024-03-02"));
        // The range crosses the leap day and includes both ends. shortdays drops the year and
        // leading zeros.
        assertEquals(List.of("2024-02-28", "2024-02-29", "2024-03-01", "2024-03-02"), days.get("days"));
        assertEquals(List.of("2-28", "2-29", "3-1", "3-2"), days.get("shortdays"));
        // A start after the end gives an empty list.
        assertEquals(List.of(), WorkHoursUtils.getDays(date("2024-03-02"), date("2024-03-01")).get("days"));
    }

    @Test
    void weekRowCanBeSubmittedOnlyWithATempSavedRecordOfTheUserForAFilledDay() {
        DynamicObject me = save("bos_user", "name", "Me");
        DynamicObject other = save("bos_user", "name", "Other");
        RequestContext.get().setUserId(String.valueOf(me.getPkValue()));
        DynamicObject task = save("placs_task", "name", "T");
        DynamicObject otherTask = save("placs_task", "name", "T2");
        // The week of Wednesday 2024-03-06 starts on Sunday 2024-03-03, so day 3 is Tuesday 2024-03-05.
        DynamicObject record = save("placs_workhours", "workdate", date("2024-03-05"), "creator", me, "task", task, "status", "A");
        // This Tuesday record is Other's, so it does not count for Me.
        save("placs_workhours", "workdate", date("2024-03-05"), "creator", other, "task", otherTask, "status", "A");
        save("placs_workhours", "workdate", date("2024-03-06"), "creator", me, "task", otherTask, "status", "B");

        // Tuesday has eight hours, and Me has an A record for this task that day.
        assertTrue(WorkHoursUtils.canSubmit(newObject("placs_workhourslist", "task", task, "day_3_actual", new BigDecimal(8)),
                date("2024-03-06"), APP_ID));
        assertFalse(WorkHoursUtils.canSubmit(newObject("placs_workhourslist", "task", task, "day_4_effective", new BigDecimal(8)),
                date("2024-03-06"), APP_ID));
        // Neither filled day has an A record of Me for otherTask: Tuesday's belongs to Other and
        // Wednesday's has status B.
        assertFalse(WorkHoursUtils.canSubmit(newObject("placs_workhourslist", "task", otherTask, "day_3_actual", new BigDecimal(8),
                "day_4_actual", BigDecimal.ONE), date("2024-03-06"), APP_ID));
        // Zero hours are not a filled day, even with the record present.
        assertFalse(WorkHoursUtils.canSubmit(newObject("placs_workhourslist", "task", task, "day_3_actual", BigDecimal.ZERO),
                date("2024-03-06"), APP_ID));

        assertEquals(record.getPkValue(), WorkHoursUtils.getWorkhoursObj(date("2024-03-05"), task, APP_ID).getPkValue());
        // The lookup ignores status, returning the B record, but sees only the current user's
        // records, so Other's Tuesday record gives null.
        assertEquals("B", WorkHoursUtils.getWorkhoursObj(date("2024-03-06"), otherTask, APP_ID).getString("status"));
        assertNull(WorkHoursUtils.getWorkhoursObj(date("2024-03-05"), otherTask, APP_ID));
    }

    @Test
    void splitBillsAreFoundByTheirSourceBill() {
        DynamicObject source = save("placs_workhours_bill", "name", "source");
        DynamicObject single = save("placs_workhours_bill", "name", "single");
        single.set("oribillid", single.getPkValue().toString());
        save(single);
        DynamicObject split = save("placs_workhours_bill", "oribillid", source.getPkValue().toString());

        // Only bills whose oribillid names the source are returned, keyed by primary key. The
        // single bill names itself and is left out.
        assertEquals(Set.of(split.getPkValue()), WorkHoursUtils.getSplitBills(source.getPkValue().toString(), APP_ID).keySet());
        assertTrue(WorkHoursUtils.isSourceBill(source));
        assertFalse(WorkHoursUtils.isSourceBill(split));
        assertTrue(WorkHoursUtils.isSingleSplitBill(single));
        assertFalse(WorkHoursUtils.isSingleSplitBill(split));
    }

    @Test
    void peopleInChargeComeFromTeamsDepartmentsAndRoles() {
        DynamicObject project = save("placs_project", "name", "P");
        DynamicObject otherProject = save("placs_project", "name", "Q");
        DynamicObject d1 = save("bos_org", "name", "D1");
        DynamicObject d2 = save("bos_org", "name", "D2");
        // Manager is in charge of D1 and only a member of D2. Member belongs to D1 without charge.
        DynamicObject manager = save(withRow(withRow(newObject("bos_user", "name", "Manager"),
                "entryentity", "dpt", d1, "isincharge", true), "entryentity", "dpt", d2, "isincharge", false));
        DynamicObject member = save(withRow(newObject("bos_user", "name", "Member"), "entryentity", "dpt", d1, "isincharge", false));
        DynamicObject leader = save("bos_user", "name", "Leader");
        save(withRow(withRow(newObject("pmas_team", "project", project), "teamentry", "member", manager, "ischarge", true),
                "teamentry", "member", member, "ischarge", false));
        save(withRow(newObject("pmas_team", "project", otherProject), "teamentry", "member", leader, "ischarge", false));
        save("perm_userrole", "user", leader, "role", "117VXH+9X6P2");
        save("perm_userrole", "user", member, "role", "OTHER");
        WorkHoursUtils utils = new WorkHoursUtils();
        String managerId = manager.getPkValue().toString();
        String memberId = member.getPkValue().toString();

        assertEquals(List.of(project.getPkValue()), utils.getProjManagerProjects(managerId));
        // A user who is in charge of no team gets null, not an empty list.
        assertNull(utils.getProjManagerProjects(memberId));
        assertTrue(utils.isProjManger(managerId));
        assertTrue(utils.isProjManager(project, managerId));
        assertFalse(utils.isProjManager(otherProject, managerId));
        assertFalse(utils.isProjManager(project, memberId));
        // Only department rows with isincharge set count, so D2 is left out.
        assertEquals(List.of(d1.getPkValue()), utils.getManagerDepts(managerId));
        assertTrue(utils.isDeptManager(managerId));
        assertTrue(utils.isDeptManager(d1, managerId));
        assertFalse(utils.isDeptManager(d2, managerId));
        assertFalse(utils.isDeptManager(memberId));
        assertTrue(utils.isProjLeader(leader.getPkValue().toString()));
        assertFalse(utils.isProjLeader(memberId));
        // This holds for Leader through the role and for Manager through the team charge flag;
        // Member has neither.
        assertTrue(utils.isProjMaster(leader.getPkValue().toString()));
        assertTrue(utils.isProjMaster(managerId));
        assertFalse(utils.isProjMaster(memberId));
    }
}
