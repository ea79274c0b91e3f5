/*
 * Exercises TaskUtil's work-calendar arithmetic: adding absolute or relative work days, counting
 * work days between dates, testing single days, and reading a calendar's first and last valid day.
 * The project-and-org overloads fall back to the org's calendar when the project has none. With
 * neither, the methods throw a KDBizException carrying a message for the user. Each test stores
 * its own calendar, so every expected date can be traced day by day on a Monday-to-Friday
 * fortnight from 4 to 17 March 2024.
 */
package kd.pccs.placs.business.utils.task;

import static kd.pccs.placs.business.HostData.APP_ID;
import static kd.pccs.placs.business.HostData.calendar;
import static kd.pccs.placs.business.HostData.date;
import static kd.pccs.placs.business.HostData.newObject;
import static kd.pccs.placs.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

import org.junit.jupiter.api.Test;

/**
 * Work-calendar arithmetic on project and org calendars saved in the store, with no default calendar.
 * 2024-03-04 is a Monday; each calendar covers two weeks, Monday to Friday being work days.
 */
class TaskUtilCalendarTest {
    /**
     * Message shown when an absolute duration would end beyond the calendar's last day.
     */
    private static final String OUT_OF_CALENDAR = "依据“绝对工期”计算，“计划完成时间”已超出日历设置范围，请修改“绝对工期”。";
    /**
     * Message shown when neither a project calendar nor a default calendar exists.
     */
    private static final String NO_CALENDAR = "未设置项目日历以及默认项目日历。";

    /**
     * Saves a project with a 14-day calendar starting on Monday 4 March. Its work days are
     * therefore 4–8 and 11–15, and its last entry is Sunday 17.
     */
    private static Object projectWithCalendar() {
        DynamicObject project = save("placs_project", "name", "P");
        calendar("2024-03-04", 14, "project", project, "isindividuation", false, "version", "v1");
        return project.getPkValue();
    }

    @Test
    void dateAfterWorkDaysSkipsRestDaysAndStopsWhereTheCalendarEnds() {
        Object projectId = projectWithCalendar();

        // Forward counts exclude the start day. Four work days after Monday 4 is Friday 8, and a
        // fifth skips the weekend to Monday 11.
        assertEquals(date("2024-03-08"), TaskUtil.getDateAfterAddDays(projectId, date("2024-03-04"), 4, APP_ID));
        assertEquals(date("2024-03-11"), TaskUtil.getDateAfterAddDays(projectId, date("2024-03-04"), 5, APP_ID));
        // Adding zero days to Saturday 9 rolls forward to the next work day.
        assertEquals(date("2024-03-11"), TaskUtil.getDateAfterAddDays(projectId, date("2024-03-09"), 0, APP_ID));
        // Backward counts include the start day, so -4 from Monday 11 covers 11, 8, 7 and 6 and
        // lands on Wednesday 6.
        assertEquals(date("2024-03-06"), TaskUtil.getDateAfterAddDays(projectId, date("2024-03-11"), -4, APP_ID));

        // Only nine work days follow Monday 4 in this calendar, so ten days run past its end.
        KDBizException e = assertThrows(KDBizException.class,
                () -> TaskUtil.getDateAfterAddDays(projectId, date("2024-03-04"), 10, APP_ID));
        assertEquals(OUT_OF_CALENDAR, e.getMessage());
    }

    @Test
    void relativeDaysCountFromTheNextWorkDay() {
        Object projectId = projectWithCalendar();

        // Relative day 1 is the first work day after the date, whether that date is a Friday or a
        // Saturday.
        assertEquals(date("2024-03-11"), TaskUtil.getDateAfterAddRelativeDays(projectId, date("2024-03-08"), 1, APP_ID));
        assertEquals(date("2024-03-11"), TaskUtil.getDateAfterAddRelativeDays(projectId, date("2024-03-09"), 1, APP_ID));
        // Zero returns the date unchanged, even when it is a rest day.
        assertEquals(date("2024-03-09"), TaskUtil.getDateAfterAddRelativeDays(projectId, date("2024-03-09"), 0, APP_ID));
        // Going back, the start counts as day 1, so counting 11, 8, 7 gives Thursday 7.
        assertEquals(date("2024-03-07"), TaskUtil.getDateAfterAddRelativeDays(projectId, date("2024-03-11"), -3, APP_ID));
        // From Thursday 14, day 1 is Friday 15, and no work day is left for day 3.
        KDBizException e = assertThrows(KDBizException.class,
                () -> TaskUtil.getDateAfterAddRelativeDays(projectId, date("2024-03-14"), 3, APP_ID));
        assertTrue(e.getMessage().endsWith("天后的日期不在工作日历范围内，请重新设置有效期。"), e.getMessage());
        e = assertThrows(KDBizException.class,
                () -> TaskUtil.getDateAfterAddRelativeDays(projectId, date("2024-03-16"), 2, APP_ID));
        // The message embeds the date's own toString and the day count.
        assertEquals("计算工期后，发现" + date("2024-03-16") + "的2天后的日期不在工作日历范围内，请重新设置有效期。", e.getMessage());
    }

    @Test
    void projectWithoutCalendarFallsBackToItsOrgCalendar() {
        DynamicObject org = save("bos_org", "name", "Org");
        calendar("2024-03-04", 14, "org", org, "isindividuation", false, "version", "v1");
        // This project has no calendar, so the project-and-org overloads use the org's calendar
        // and give the same answers the project calendar gives.
        Object bareProject = save("placs_project", "name", "Bare").getPkValue();

        assertEquals(date("2024-03-11"), TaskUtil.getDateAfterAddDays(bareProject, org.getPkValue(), date("2024-03-04"), 5, APP_ID));
        assertEquals(date("2024-03-12"), TaskUtil.getDateAfterAddRelativeDays(bareProject, org.getPkValue(), date("2024-03-08"), 2, APP_ID));
        assertEquals(date("2024-03-05"), TaskUtil.getDateAfterAddDaysByOrg(org.getPkValue(), date("2024-03-04"), 1, APP_ID));
        assertEquals(date("2024-03-08"), TaskUtil.getDateAfterAddRelativeDaysByOrg(org.getPkValue(), date("2024-03-11"), -2, APP_ID));
        // Both ends count: 4–8 is five work days, and adding Monday 11 gives 6. Swapping the dates
        // gives -6.
        assertEquals(new BigDecimal(6), TaskUtil.getAbsDurationByOrgId(org.getPkValue(), date("2024-03-04"), date("2024-03-11"), APP_ID));
        assertEquals(new BigDecimal(-6), TaskUtil.getDaysBetweenTwoDateByOrg(org.getPkValue(), date("2024-03-11"), date("2024-03-04"), APP_ID));
        // Friday 8 and Monday 11 count as two work days.
        assertEquals(new BigDecimal(2), TaskUtil.getDaysBetweenTwoDate(bareProject, org.getPkValue(), date("2024-03-08"), date("2024-03-11"), APP_ID));
        // The trailing 2 goes with an org id here, while the project checks below pass 1 with a
        // project id.
        assertTrue(TaskUtil.checkDateIsWorkDay(date("2024-03-05"), org.getPkValue(), 2, APP_ID));
        assertFalse(TaskUtil.checkDateIsWorkDay(date("2024-03-09"), org.getPkValue(), 2, APP_ID));

        // A null org is rejected with an IllegalArgumentException rather than a KDBizException.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> TaskUtil.getDateAfterAddDaysByOrg(null, date("2024-03-04"), 1, APP_ID));
        assertEquals("请填写“组织”。", e.getMessage());
        e = assertThrows(IllegalArgumentException.class,
                () -> TaskUtil.getDateAfterAddRelativeDaysByOrg(null, date("2024-03-04"), 2, APP_ID));
        assertEquals("请填写“组织”。", e.getMessage());
    }

    @Test
    void workDaysBetweenDatesCountBothEndsAndKeepTheDirection() {
        Object projectId = projectWithCalendar();

        assertEquals(new BigDecimal(6), TaskUtil.getAbsDuration(projectId, date("2024-03-04"), date("2024-03-11"), APP_ID));
        // A single day counts as 1, a reversed range keeps its sign, and a null start gives zero.
        assertEquals(new BigDecimal(1), TaskUtil.getDaysBetweenTwoDate(projectId, date("2024-03-05"), date("2024-03-05"), APP_ID));
        assertEquals(new BigDecimal(-2), TaskUtil.getDaysBetweenTwoDate(projectId, date("2024-03-11"), date("2024-03-08"), APP_ID));
        assertEquals(BigDecimal.ZERO, TaskUtil.getDaysBetweenTwoDate(projectId, null, date("2024-03-08"), APP_ID));
        assertTrue(TaskUtil.checkDateIsWorkDay(date("2024-03-15"), projectId, 1, APP_ID));
        assertFalse(TaskUtil.checkDateIsWorkDay(date("2024-03-16"), projectId, 1, APP_ID));
    }

    @Test
    void withoutAnyCalendarTheUserIsToldSo() {
        Object bareProject = save("placs_project", "name", "None").getPkValue();
        DynamicObject task = newObject("placs_task", "project", bareProject);

        assertEquals(NO_CALENDAR, assertThrows(KDBizException.class,
                () -> TaskUtil.getAbsDuration(bareProject, date("2024-03-04"), date("2024-03-05"), APP_ID)).getMessage());
        assertEquals(NO_CALENDAR, assertThrows(KDBizException.class,
                () -> TaskUtil.getDateAfterAddRelativeDays(bareProject, date("2024-03-04"), 1, APP_ID)).getMessage());
        assertEquals(NO_CALENDAR, assertThrows(KDBizException.class,
                () -> TaskUtil.getFirstDayByProject(bareProject, APP_ID)).getMessage());
        assertEquals(NO_CALENDAR, assertThrows(KDBizException.class,
                () -> TaskUtil.checkAfterEndTimeByHeadData(task, date("2024-03-04"), APP_ID)).getMessage());
        Object bareOrg = save("bos_org", "name", "NoCalendar").getPkValue();
        // When an org is involved, the message names the org and its parents as well as the
        // default calendar.
        assertEquals("本级和上级均未设置部门日历，也未设置默认项目日历。", assertThrows(KDBizException.class,
                () -> TaskUtil.getEndDayByProjectAndOrg(bareProject, bareOrg, APP_ID)).getMessage());
    }

    @Test
    void headBoundsAreTheFirstAndLastDayOfTheValidMonthsAtMidnight() {
        DynamicObject project = save("placs_project", "name", "Bounds");
        // The calendar has only three day entries, but its valid span is January to February 2024,
        // and the bounds follow that span. The last day is therefore 29 February, since 2024 is a
        // leap year.
        calendar("2024-01-01", 3, "project", project, "isindividuation", false, "version", "v1",
                "expiringyearfrom", 2024, "expiringmonthfrom", 1, "expiringyearto", 2024, "expiringmonthto", 2);
        DynamicObject task = newObject("placs_task", "project", project);

        // The bounds come back as Calendar objects at midnight and are compared through getTime.
        assertEquals(date("2024-01-01"), TaskUtil.getFirstDayByProject(project.getPkValue(), APP_ID).getTime());
        Calendar end = TaskUtil.getEndDayByProject(project.getPkValue(), APP_ID);
        assertEquals(date("2024-02-29"), end.getTime());
        // Both bounds are inclusive: the first and last valid days count as inside, one day beyond
        // either is outside, and a null date is not after the end.
        assertFalse(TaskUtil.checkBeforeBeginTimeByHeadData(task, date("2024-01-01"), APP_ID));
        assertTrue(TaskUtil.checkBeforeBeginTimeByHeadData(task, date("2023-12-31"), APP_ID));
        assertFalse(TaskUtil.checkAfterEndTimeByHeadData(task, date("2024-02-29"), APP_ID));
        assertTrue(TaskUtil.checkAfterEndTimeByHeadData(task, date("2024-03-01"), APP_ID));
        assertFalse(TaskUtil.checkAfterEndTimeByHeadData(task, null, APP_ID));
    }
}
