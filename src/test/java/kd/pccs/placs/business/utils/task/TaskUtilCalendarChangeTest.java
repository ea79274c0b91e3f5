/*
 * Checks that TaskUtil's calendar-change updates rewrite stored task dates when a project, org or
 * default calendar changes. Each test saves tasks running from Monday 4 to Wednesday 6 March with
 * three work days, then turns Tuesday 5 into a rest day, so a moved task ends on Thursday 7. The
 * call with mode 1 moves end dates, and a later call with mode 2 reads a duration of 3 for the
 * moved dates. Tasks reach an org through plan bills whose entry rows share the task's id. The
 * default calendar saved once for the class covers owners that have no calendar of their own.
 */
package kd.pccs.placs.business.utils.task;

import static kd.pccs.placs.business.HostData.APP_ID;
import static kd.pccs.placs.business.HostData.calendar;
import static kd.pccs.placs.business.HostData.date;
import static kd.pccs.placs.business.HostData.newObject;
import static kd.pccs.placs.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.enums.LogicalEnum;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Task times are recomputed after a calendar changes. Each changed calendar makes
 * Tuesday 2024-03-05 a rest day.
 */
class TaskUtilCalendarChangeTest {
    /**
     * Top org under which the test orgs are created, saved once for the class.
     */
    private static DynamicObject root;

    @BeforeAll
    static void saveTheRootOrgAndTheDefaultCalendar() {
        root = save("bos_org", "name", "Root");
        restOnTuesday(calendar("2024-03-04", 28, "isindividuation", false, "version", "default"));
    }

    /**
     * Entry 1 is the second day from the calendar's start, which is Tuesday 5 for calendars
     * starting on Monday 4. Datetype 0 makes it a rest day, and the save stores the change after
     * the tests' tasks already exist.
     */
    private static DynamicObject restOnTuesday(DynamicObject calendar) {
        calendar.getDynamicObjectCollection("dateentry").get(1).set("datetype", "0");
        return save(calendar);
    }

    /**
     * Saves a placs_task with plan dates and a duration. The more parameter carries extra field
     * pairs such as project, predecessor or status.
     */
    private static DynamicObject task(String start, String end, int duration, Object... more) {
        DynamicObject task = newObject("placs_task", more);
        task.set("planstarttime", date(start));
        task.set("planendtime", date(end));
        task.set("absoluteduration", duration);
        return save(task);
    }

    private static DynamicObject load(DynamicObject task) {
        return BusinessDataServiceHelper.loadSingle(task.getPkValue(), "placs_task");
    }

    /**
     * The entry row gets the task's key as its id, so the plan bill lists the stored task itself.
     * rowValues fill further entry fields, such as relationtask.
     */
    private static void plan(String entity, String entry, DynamicObject org, DynamicObject task, Object... rowValues) {
        DynamicObject plan = newObject(entity, "org", org, "billstatus", "A");
        DynamicObjectCollection rows = plan.getDynamicObjectCollection(entry);
        DynamicObject row = newObject(entry, rowValues);
        row.set("id", task.getPkValue());
        rows.add(row);
        save(plan);
    }

    @Test
    void projectCalendarChangeMovesEndsOrRecomputesDurations() {
        DynamicObject project = save("placs_project", "name", "P");
        DynamicObject calendar = calendar("2024-03-04", 28, "project", project, "isindividuation", false, "version", "v1");
        DynamicObject first = task("2024-03-04", "2024-03-06", 3, "project", project);
        DynamicObject next = task("2024-03-07", "2024-03-08", 2, "project", project, "pretask", first,
                "logical", LogicalEnum.FINISH_START.getValue());
        // A task with status C must be left alone, so its end stays on the 6th.
        DynamicObject audited = task("2024-03-04", "2024-03-06", 3, "project", project, "status", "C");
        restOnTuesday(calendar);

        // first now ends on Thursday 7, covering Monday, Wednesday and Thursday. next follows it
        // finish-to-start, so it starts on Friday 8, and its two work days run over the weekend to
        // Monday 11.
        TaskUtil.updateTimeWhenCalChange(project.getPkValue(), 1, APP_ID);

        assertEquals(date("2024-03-07"), load(first).getDate("planendtime"));
        assertEquals(date("2024-03-08"), load(next).getDate("planstarttime"));
        assertEquals(date("2024-03-11"), load(next).getDate("planendtime"));
        assertEquals(date("2024-03-06"), load(audited).getDate("planendtime"));

        // Mode 2 keeps the moved dates and counts 3 work days between Monday 4 and Thursday 7.
        TaskUtil.updateTimeWhenCalChange(project.getPkValue(), 2, APP_ID);
        assertEquals(new BigDecimal(3), load(first).getBigDecimal("absoluteduration"));
        assertEquals(date("2024-03-07"), load(first).getDate("planendtime"));
    }

    @Test
    void orgCalendarChangeReachesChildOrgsWithoutTheirOwnCalendar() {
        DynamicObject org = save("bos_org", "name", "Org", "parent", root);
        DynamicObject childWithout = save("bos_org", "name", "Without", "parent", org);
        DynamicObject childWith = save("bos_org", "name", "With", "parent", org);
        DynamicObject orgCalendar = calendar("2024-03-04", 28, "org", org, "isindividuation", false, "version", "v1");
        // childWith gets its own calendar without the rest day, so its task must not move.
        calendar("2024-03-04", 28, "org", childWith, "isindividuation", false, "version", "v1");
        DynamicObject deptTask = task("2024-03-04", "2024-03-06", 3, "aimfinishtime", date("2024-03-07"));
        DynamicObject relatedTask = task("2024-03-04", "2024-03-06", 3);
        DynamicObject childTask = task("2024-03-04", "2024-03-06", 3);
        DynamicObject ownCalendarTask = task("2024-03-04", "2024-03-06", 3);
        plan("placs_deptplan", "taskentity", org, deptTask);
        plan("placs_personplan", "entryentity", org, relatedTask, "relationtask", relatedTask);
        plan("placs_deptplan", "taskentity", childWithout, childTask);
        plan("placs_deptplan", "taskentity", childWith, ownCalendarTask);
        restOnTuesday(orgCalendar);

        // Only plans billed to the org itself are listed, here one dept plan and one person plan.
        // Tasks of child orgs are not in this set.
        assertEquals(Set.of(deptTask.getPkValue(), relatedTask.getPkValue()), TaskUtil.getTaskIdSetByOrgId(org.getPkValue(), APP_ID));
        // The change still reaches childWithout, which has no calendar, but it does not reach
        // childWith.
        TaskUtil.updateTimeWhenOrgCalChange(org.getPkValue(), 1, APP_ID);

        assertEquals(date("2024-03-07"), load(deptTask).getDate("planendtime"));
        // The aim finish time of the 7th now equals the plan end, so the completion deviation is
        // zero.
        assertEquals(0, load(deptTask).getBigDecimal("comptimedeviation").signum());
        assertEquals(date("2024-03-07"), load(relatedTask).getDate("planendtime"));
        assertEquals(date("2024-03-07"), load(childTask).getDate("planendtime"));
        assertEquals(date("2024-03-06"), load(ownCalendarTask).getDate("planendtime"));

        TaskUtil.updateTimeWhenOrgCalChange(org.getPkValue(), 2, APP_ID);
        assertEquals(new BigDecimal(3), load(deptTask).getBigDecimal("absoluteduration"));
    }

    @Test
    void defaultCalendarChangeReachesProjectsAndOrgsWithoutTheirOwnCalendar() {
        // Neither this project nor this org has a calendar, so both fall back to the default
        // calendar saved in the class setup.
        DynamicObject bareProject = save("placs_project", "name", "Bare");
        DynamicObject projectTask = task("2024-03-04", "2024-03-06", 3, "project", bareProject);
        DynamicObject org = save("bos_org", "name", "NoCalendar", "parent", root);
        DynamicObject deptTask = task("2024-03-04", "2024-03-06", 3);
        plan("placs_deptplan", "taskentity", org, deptTask);

        TaskUtil.updateTimeWhenDefaultCalChange(1, APP_ID);

        assertEquals(date("2024-03-07"), load(projectTask).getDate("planendtime"));
        assertEquals(date("2024-03-07"), load(deptTask).getDate("planendtime"));
    }
}
