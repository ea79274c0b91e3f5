/*
 * Checks how TaskUtil sets completionstatus from plan dates, actual end, progress and reports.
 * Every date is an offset in days from now, so outcomes depend only on these offsets. The id-set
 * update and the two automatic updates are read back from the store. updateTaskStatusByPlanTime is
 * checked on the passed objects. A start on today counts as started, while an end on today is not
 * yet overdue.
 */
package kd.pccs.placs.business.utils.task;

import static kd.pccs.placs.business.HostData.APP_ID;
import static kd.pccs.placs.business.HostData.newObject;
import static kd.pccs.placs.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.utils.DateUtil;

import org.junit.jupiter.api.Test;

/**
 * Task status follows dates, progress and approved reports. Dates are relative to today.
 */
class TaskUtilStatusTest {
    private static final String UNSTART = CompletionStatusEnum.UNSTART.getValue();
    private static final String PROGRESSING = CompletionStatusEnum.PROGRESSING.getValue();
    private static final String OVERDUE = CompletionStatusEnum.OVERDUE.getValue();
    private static final String ESTIMATEDELAY = CompletionStatusEnum.ESTIMATEDELAY.getValue();

    private static Date day(int fromToday) {
        return DateUtil.getDateAfterAddDays(new Date(), fromToday);
    }

    /**
     * Status and plan dates are set after the extra pairs, so they override those keys.
     */
    private static DynamicObject task(String status, int start, int end, Object... more) {
        DynamicObject task = newObject("placs_task", more);
        task.set("completionstatus", status);
        task.set("planstarttime", day(start));
        task.set("planendtime", day(end));
        return save(task);
    }

    private static String storedStatus(DynamicObject task) {
        return BusinessDataServiceHelper.loadSingle(task.getPkValue(), "placs_task").getString("completionstatus");
    }

    @Test
    void statusOfTheGivenTasksFollowsTheirDatesAndIsSaved() {
        DynamicObject startsToday = task(UNSTART, 0, 3);
        DynamicObject startsTomorrow = task(UNSTART, 1, 3);
        DynamicObject endedYesterday = task(PROGRESSING, -5, -1);
        DynamicObject notAsked = task(UNSTART, -1, 3);

        // notAsked also started yesterday but is not in the set, so it stays unstarted.
        TaskUtil.updateTaskStatusByIdSet(Set.of(startsToday.getPkValue(), startsTomorrow.getPkValue(), endedYesterday.getPkValue()), APP_ID);

        assertEquals(PROGRESSING, storedStatus(startsToday));
        assertEquals(UNSTART, storedStatus(startsTomorrow));
        assertEquals(OVERDUE, storedStatus(endedYesterday));
        assertEquals(UNSTART, storedStatus(notAsked));
    }

    @Test
    void unstartedTasksWhoseStartHasComeAreInProgress() {
        DynamicObject startsToday = task(UNSTART, 0, 3);
        DynamicObject startsTomorrow = task(UNSTART, 1, 3);

        TaskUtil.autoUpdateUnStartToInProcess(APP_ID);

        assertEquals(PROGRESSING, storedStatus(startsToday));
        assertEquals(UNSTART, storedStatus(startsTomorrow));
    }

    @Test
    void runningTasksWhoseEndHasPassedAreOverdue() {
        DynamicObject endedYesterday = task(PROGRESSING, -5, -1);
        // ESTIMATEDELAY tasks past their end turn overdue just as in-progress ones do.
        DynamicObject delayedEndedYesterday = task(ESTIMATEDELAY, -5, -1);
        DynamicObject endsToday = task(PROGRESSING, -5, 0);

        TaskUtil.autoUpdateInProcessToOverdue(APP_ID);

        assertEquals(OVERDUE, storedStatus(endedYesterday));
        assertEquals(OVERDUE, storedStatus(delayedEndedYesterday));
        assertEquals(PROGRESSING, storedStatus(endsToday));
    }

    @Test
    void statusIsDerivedFromDatesProgressAndTheLatestApprovedReport() {
        // A real end a day after the plan end makes the task an overdue completion whatever it
        // held before. In onTimeFinish the real end equals the plan end, which counts as on time.
        DynamicObject lateFinish = task(CompletionStatusEnum.ONTIMECOMPLETE.getValue(), -5, -2, "realendtime", day(-1));
        DynamicObject onTimeFinish = task(CompletionStatusEnum.OVERDUECOMPLETE.getValue(), -5, -2, "realendtime", day(-2));
        DynamicObject reportedLate = task(PROGRESSING, -5, 2, "percent", new BigDecimal(50));
        DynamicObject reportedLatePastEnd = task(PROGRESSING, -5, -1, "percent", new BigDecimal(50));
        DynamicObject reportedOnTime = task(ESTIMATEDELAY, -5, 2, "percent", new BigDecimal(50));
        // A start two days away makes the task unstarted again, though it was stored as overdue.
        DynamicObject movedLater = task(OVERDUE, 2, 4);
        // Only the report flagged latest counts. Its completion three days out passes the plan end
        // two days out and estimates a delay, while the older report at one day is ignored.
        save("placs_taskreport", "task", reportedLate, "latest", true, "billstatus", "C", "completetime", day(3));
        save("placs_taskreport", "task", reportedLate, "latest", false, "billstatus", "C", "completetime", day(1));
        // With the plan end already past, overdue wins over the delay the report predicts.
        save("placs_taskreport", "task", reportedLatePastEnd, "latest", true, "billstatus", "C", "completetime", day(1));
        // The billstatus C report ends on the plan end day, so the task is back in progress. The
        // billstatus A report at five days is not used.
        save("placs_taskreport", "task", reportedOnTime, "latest", true, "billstatus", "C", "completetime", day(2));
        save("placs_taskreport", "task", reportedOnTime, "latest", true, "billstatus", "A", "completetime", day(5));
        DynamicObject[] tasks = {lateFinish, onTimeFinish, reportedLate, reportedLatePastEnd, reportedOnTime, movedLater};

        TaskUtil.updateTaskStatusByPlanTime(tasks, APP_ID);

        assertEquals(CompletionStatusEnum.OVERDUECOMPLETE.getValue(), lateFinish.getString("completionstatus"));
        assertEquals(CompletionStatusEnum.ONTIMECOMPLETE.getValue(), onTimeFinish.getString("completionstatus"));
        assertEquals(ESTIMATEDELAY, reportedLate.getString("completionstatus"));
        assertEquals(OVERDUE, reportedLatePastEnd.getString("completionstatus"));
        assertEquals(PROGRESSING, reportedOnTime.getString("completionstatus"));
        assertEquals(UNSTART, movedLater.getString("completionstatus"));
    }
}
