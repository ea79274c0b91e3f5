package kd.pccs.placs.business.utils.task;

import static kd.pccs.placs.business.HostData.APP_ID;
import static kd.pccs.placs.business.HostData.calendar;
import static kd.pccs.placs.business.HostData.date;
import static kd.pccs.placs.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

import org.junit.jupiter.api.Test;

/**
 * Jobs 1-4: work-calendar arithmetic on calendars saved in the store.
 */
class TaskUtilCalendarTest {

    @Test
    void dateAfterWorkDaysSkipsRestDaysAndStopsWhereTheCalendarEnds() {
        // 2024-03-04 is a Monday; the calendar covers two weeks.
        DynamicObject project = save("placs_project", "name", "P1");
        calendar("2024-03-04", 14, "project", project, "isindividuation", false, "version", "v1");

        assertEquals(date("2024-03-08"), TaskUtil.getDateAfterAddDays(project.getPkValue(), date("2024-03-04"), 4, APP_ID));
        assertEquals(date("2024-03-11"), TaskUtil.getDateAfterAddDays(project.getPkValue(), date("2024-03-04"), 5, APP_ID));
        assertEquals(date("2024-03-11"), TaskUtil.getDateAfterAddDays(project.getPkValue(), date("2024-03-09"), 0, APP_ID));
        assertEquals(date("2024-03-06"), TaskUtil.getDateAfterAddDays(project.getPkValue(), date("2024-03-11"), -4, APP_ID));

        KDBizException e = assertThrows(KDBizException.class,
                () -> TaskUtil.getDateAfterAddDays(project.getPkValue(), date("2024-03-04"), 10, APP_ID));
        assertEquals("依据“绝对工期”计算，“计划完成时间”已超出日历设置范围，请修改“绝对工期”。", e.getMessage());
    }
}
