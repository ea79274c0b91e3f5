/*
 * Checks how TaskUtil picks calendars when a default version exists. A project's individualised
 * calendar is laid over the default, and a project without one still uses the default for date
 * arithmetic. An organisation takes the calendar of its nearest superior that has one. The
 * first-day and end-day lookups return whole-month bounds.
 */
package kd.pccs.placs.business.utils.task;

import static kd.pccs.placs.business.HostData.APP_ID;
import static kd.pccs.placs.business.HostData.calendar;
import static kd.pccs.placs.business.HostData.date;
import static kd.pccs.placs.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Which calendars apply, and the plan head bounds, when a default calendar exists.
 */
class TaskUtilDefaultCalendarTest {
    private static DynamicObject defaultCalendar;

    @BeforeAll
    static void saveTheDefaultCalendar() {
        defaultCalendar = calendar("2024-03-04", 14, "isindividuation", false, "version", "default",
                "expiringyearfrom", 2024, "expiringmonthfrom", 3, "expiringyearto", 2024, "expiringmonthto", 4);
    }

    @Test
    void individualisedProjectCalendarOverridesTheDefaultVersion() {
        DynamicObject project = save("placs_project", "name", "P");
        // The project makes Saturday 2024-03-09 a work day and Monday 2024-03-11 a rest day.
        DynamicObject individual = calendar("2024-03-09", 3, "project", project, "isindividuation", true, "version", "v1");
        individual.getDynamicObjectCollection("dateentry").get(0).set("datetype", "1");
        individual.getDynamicObjectCollection("dateentry").get(2).set("datetype", "0");
        save(individual);

        List<DynamicObject> calendars = TaskUtil.getCalendarListByProject(project.getPkValue(), APP_ID);
        assertEquals(List.of(individual.getPkValue(), defaultCalendar.getPkValue()), List.of(calendars.get(0).getPkValue(), calendars.get(1).getPkValue()));
        // The three project rows fall on dates the default already holds, so the merge gives 14
        // days rather than 17.
        assertEquals(14, TaskUtil.getCalendarDetailList(calendars).size());
        // From Friday the 8th, the working Saturday is the first added day. Sunday and the resting
        // Monday are skipped, and Tuesday the 12th is the second.
        assertEquals(date("2024-03-12"), TaskUtil.getDateAfterAddDays(project.getPkValue(), date("2024-03-08"), 2, APP_ID));
        // The result is the 1st of the month, not the 4th where the rows begin.
        assertEquals(date("2024-03-01"), TaskUtil.getFirstDayByProject(project.getPkValue(), APP_ID).getTime());

        // A project with no calendar of its own uses the default version alone.
        Object bareProject = save("placs_project", "name", "Bare").getPkValue();
        // The list is empty, yet the next call still counts on the default: Friday plus one work
        // day is Monday the 11th.
        assertEquals(0, TaskUtil.getCalendarListByProject(bareProject, APP_ID).size());
        assertEquals(date("2024-03-11"), TaskUtil.getDateAfterAddDays(bareProject, date("2024-03-08"), 1, APP_ID));
    }

    @Test
    void orgWithoutCalendarUsesItsNearestSuperiorsThenTheDefault() {
        DynamicObject top = save("bos_org", "name", "Top");
        DynamicObject middle = save("bos_org", "name", "Middle", "parent", top);
        DynamicObject bottom = save("bos_org", "name", "Bottom", "parent", middle);
        DynamicObject middleCalendar = calendar("2024-03-04", 7, "org", middle, "isindividuation", false, "version", "v1",
                "expiringyearfrom", 2024, "expiringmonthfrom", 3, "expiringyearto", 2024, "expiringmonthto", 3);

        // Bottom has no calendar, so the lookup climbs to middle. Top has nothing above it, so it
        // gets the default.
        assertEquals(middleCalendar.getPkValue(), TaskUtil.getCalListByOrg(bottom.getPkValue(), APP_ID).get(0).getPkValue());
        assertEquals(defaultCalendar.getPkValue(), TaskUtil.getCalListByOrg(top.getPkValue(), APP_ID).get(0).getPkValue());
        // The end day is the last day of middle's validity month, not the last of its seven rows.
        assertEquals(date("2024-03-31"), TaskUtil.getEndDayByOrg(bottom.getPkValue(), APP_ID).getTime());
        assertEquals(date("2024-03-01"), TaskUtil.getFirstDayByOrg(bottom.getPkValue(), APP_ID).getTime());
    }
}
