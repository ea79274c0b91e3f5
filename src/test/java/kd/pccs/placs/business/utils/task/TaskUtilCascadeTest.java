/*
 * Exercises the cascade rules of TaskUtil against stored tasks. Moving a task reschedules its
 * successors by their link logic, carries on along chains of successors and refits the common
 * parent around its children. Each test saves its tasks into a fresh project from project(), so no
 * two tests share a schedule. Plan-type rules use the two type records saved once before all
 * tests, and the result-document counter is checked as plain string in and out.
 */
package kd.pccs.placs.business.utils.task;

import static kd.pccs.placs.business.HostData.APP_ID;
import static kd.pccs.placs.business.HostData.calendar;
import static kd.pccs.placs.business.HostData.date;
import static kd.pccs.placs.business.HostData.newObject;
import static kd.pccs.placs.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.enums.LogicalEnum;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Moving successors and parents, clearing links of a deleted task, the
 * result-document counter. 2024-03-04 is a Monday; Monday to Friday are work days.
 */
class TaskUtilCascadeTest {
    private static DynamicObject mainType;
    /**
     * A task of this type counts as special-plan: getNearestMainPlanParentTask skips it, and it is
     * left out of parent resizing.
     */
    private static DynamicObject specialType;

    @BeforeAll
    static void saveTheTypes() {
        mainType = save("placs_majortype", "name", "主项", "plantype", "1");
        specialType = save("placs_majortype", "name", "专项", "plantype", "2");
    }

    /**
     * Gives a separate project with a 28-day calendar that is not individualised and starts on the
     * Monday. Dates up to four weeks later therefore fall on known work days.
     */
    private static DynamicObject project() {
        DynamicObject project = save("placs_project", "name", "P");
        calendar("2024-03-04", 28, "project", project, "isindividuation", false, "version", "v1");
        return project;
    }

    /**
     * The pairs in more go to newObject first, so the project and plan dates set afterwards win
     * over the same keys in more.
     */
    private static DynamicObject task(DynamicObject project, String start, String end, Object... more) {
        DynamicObject task = newObject("placs_task", more);
        task.set("project", project);
        task.set("planstarttime", date(start));
        task.set("planendtime", date(end));
        return save(task);
    }

    /**
     * Every successor is first planned for the 7th to the 8th with an absolute duration of 2.
     * After a move, its new dates come only from the logic and relativeduration given here.
     */
    private static DynamicObject successor(DynamicObject project, DynamicObject parent, DynamicObject pre, LogicalEnum logical, int relative) {
        return task(project, "2024-03-07", "2024-03-08", "parent", parent, "pretask", pre, "logical", logical.getValue(),
                "relativeduration", relative, "absoluteduration", 2);
    }

    /**
     * Rereads from the store, so asserts see what the cascade saved rather than the in-memory
     * objects the test holds.
     */
    private static DynamicObject load(DynamicObject task) {
        return BusinessDataServiceHelper.loadSingle(task.getPkValue(), "placs_task");
    }

    private static void assertDates(String start, String end, DynamicObject task) {
        DynamicObject stored = load(task);
        assertEquals(date(start), stored.getDate("planstarttime"), "start of " + stored.getString("name"));
        assertEquals(date(end), stored.getDate("planendtime"), "end of " + stored.getString("name"));
    }

    @Test
    void movedTaskMovesItsSuccessorsByTheirLogicAndFitsTheParentAroundItsChildren() {
        DynamicObject project = project();
        DynamicObject parent = task(project, "2024-03-04", "2024-03-08", "name", "parent");
        DynamicObject moved = task(project, "2024-03-04", "2024-03-06", "name", "moved", "parent", parent, "absoluteduration", 3);
        DynamicObject finishStart = successor(project, parent, moved, LogicalEnum.FINISH_START, 0);
        DynamicObject startStart = successor(project, parent, moved, LogicalEnum.START_START, 1);
        DynamicObject finishFinish = successor(project, parent, moved, LogicalEnum.FINISH_FINISH, 0);
        DynamicObject startFinish = successor(project, parent, moved, LogicalEnum.START_FINISH, 0);
        DynamicObject nextOfSuccessor = successor(project, null, finishStart, LogicalEnum.FINISH_START, 0);

        moved.set("planstarttime", date("2024-03-11"));
        moved.set("planendtime", date("2024-03-13"));
        save(moved);
        // The anchor is the moved task's end for finish links and its start for start links.
        // Adding relativeduration + 1 work days to it gives the successor's start for a start-type
        // link or its end for a finish-type link, and the absolute duration of 2 gives the other
        // end.
        TaskUtil.updateReferTaskTime(moved, APP_ID);

        assertDates("2024-03-14", "2024-03-15", finishStart);
        // Start-start with relative 1: Monday the 11th plus two work days is the 13th, ending the
        // 14th.
        assertDates("2024-03-13", "2024-03-14", startStart);
        // Finish-finish with relative 0: one work day after the 13th puts the end on the 14th, so
        // the start is the 13th. Start-finish likewise ends one day after the 11th.
        assertDates("2024-03-13", "2024-03-14", finishFinish);
        assertDates("2024-03-11", "2024-03-12", startFinish);
        // The move passes on to a successor's successor: Friday the 15th plus one work day skips
        // the weekend to Monday the 18th. This task has no parent, so it does not affect the
        // parent's range.
        assertDates("2024-03-18", "2024-03-19", nextOfSuccessor);
        // The parent spans its children's earliest start, the 11th, to their latest end, the 15th,
        // which is five work days.
        assertDates("2024-03-11", "2024-03-15", parent);
        assertEquals(new BigDecimal(5), load(parent).getBigDecimal("absoluteduration"));
        assertEquals(Set.of(parent.getPkValue(), finishStart.getPkValue(), startStart.getPkValue(), finishFinish.getPkValue(),
                startFinish.getPkValue(), nextOfSuccessor.getPkValue()), TaskUtil.getParentAndAfterTaskIdSet(moved, APP_ID));

        // A child that follows its own parent.
        DynamicObject follower = successor(project, parent, parent, LogicalEnum.START_START, 0);
        // The parent is in its own set because it is the follower's parent, and the call returns
        // even though the two tasks point at each other.
        assertEquals(Set.of(follower.getPkValue(), parent.getPkValue()), TaskUtil.getParentAndAfterTaskIdSet(parent, APP_ID));
    }

    @Test
    void specialPlanTaskMustStayWithinItsNearestMainPlanAncestor() {
        DynamicObject project = project();
        DynamicObject main = task(project, "2024-03-04", "2024-03-08", "name", "main", "belongplantype", mainType);
        DynamicObject special = task(project, "2024-03-04", "2024-03-05", "name", "special", "belongplantype", specialType, "parent", main);
        DynamicObject inner = load(task(project, "2024-03-04", "2024-03-05", "name", "inner", "belongplantype", specialType, "parent", special));

        // The special task between inner and main is skipped.
        assertEquals(main.getPkValue(), TaskUtil.getNearestMainPlanParentTask(inner, APP_ID).getPkValue());
        assertEquals(main.getPkValue(), TaskUtil.getNearestMainPlanParentTask(main, APP_ID).getPkValue());
        // The 8th equals main's planned end and passes. The 11th is after that end and the 1st is
        // before main's start on the 4th, so both throw.
        assertDoesNotThrow(() -> TaskUtil.newCheckOutMainTaskTime(inner, date("2024-03-08"), APP_ID));
        assertEquals("专项的任务时间不能晚于主项的任务的完成时间，请重新调整。", assertThrows(KDBizException.class,
                () -> TaskUtil.newCheckOutMainTaskTime(inner, date("2024-03-11"), APP_ID)).getMessage());
        assertEquals("专项任务的时间不能早于主项任务的开始时间，请重新调整。", assertThrows(KDBizException.class,
                () -> TaskUtil.newCheckOutMainTaskTime(inner, date("2024-03-01"), APP_ID)).getMessage());
        // A task not yet saved is not checked.
        assertDoesNotThrow(() -> TaskUtil.newCheckOutMainTaskTime(newObject("placs_task", "belongplantype", specialType,
                "parent", main), date("2024-03-11"), APP_ID));

        // A special-plan child does not resize its main-plan parent.
        special.set("planendtime", date("2024-03-07"));
        // Special is main's only child. If it counted, main would shrink to end on the 7th;
        // instead main keeps the 8th.
        TaskUtil.updateParentTaskTime(new DynamicObject[]{load(main), special}, special, APP_ID);
        assertDates("2024-03-04", "2024-03-08", main);
    }

    @Test
    void parentTakesTheGivenRangeItsDurationAndDeviation() {
        DynamicObject project = project();
        DynamicObject parent = task(project, "2024-03-04", "2024-03-05", "name", "parent");

        // Wednesday the 6th to Tuesday the 12th holds five work days (6, 7, 8, 11, 12). The
        // asserts read the passed object itself.
        TaskUtil.updateParentTaskTimeByTime(parent, date("2024-03-06"), date("2024-03-12"), APP_ID);

        assertEquals(date("2024-03-12"), parent.getDate("aimfinishtime"));
        assertEquals(new BigDecimal(5), parent.getBigDecimal("absoluteduration"));
        assertEquals(BigDecimal.ZERO, parent.getBigDecimal("comptimedeviation"));
    }

    @Test
    void deletedTaskIsClearedFromItsSuccessorsAndParentLinksAreCleared() {
        DynamicObject project = project();
        DynamicObject deleted = task(project, "2024-03-04", "2024-03-05", "name", "deleted");
        DynamicObject follower = task(project, "2024-03-06", "2024-03-07", "pretask", deleted, "logical", "3");
        DynamicObject other = task(project, "2024-03-06", "2024-03-07", "pretask", follower, "logical", "3");

        // Only direct successors of the deleted task lose their link, so other keeps follower as
        // its pretask.
        TaskUtil.cleanPreTaskAndLogicalWhereDelTask(deleted.getPkValue(), APP_ID);

        assertNull(load(follower).getDynamicObject("pretask"));
        assertNull(load(follower).getString("logical"));
        assertEquals(follower.getPkValue(), load(other).getDynamicObject("pretask").getPkValue());

        DynamicObject parent = task(project, "2024-03-04", "2024-03-08", "belongplantype", mainType, "pretask", other, "logical", "1");
        DynamicObject child = task(project, "2024-03-04", "2024-03-05", "belongplantype", mainType, "parent", parent);
        DynamicObject specialChild = task(project, "2024-03-04", "2024-03-05", "belongplantype", specialType, "parent", parent);
        // A special-plan child leaves the parent's link untouched. The main-plan child called
        // afterwards clears both pretask and logical.
        TaskUtil.cleanParentPreTaskAndlogical(specialChild, APP_ID);
        assertEquals("1", load(parent).getString("logical"));
        TaskUtil.cleanParentPreTaskAndlogical(child, APP_ID);
        assertNull(load(parent).getDynamicObject("pretask"));
        assertNull(load(parent).getString("logical"));
    }

    @Test
    void resultDocumentCounterChangesOneSideOnly() {
        assertEquals("4/10", TaskUtil.updateResultDoc("3/10", 0, 4));
        // Side 1 replaces the number after the slash and keeps the text around the counter.
        assertEquals("成果3/12份", TaskUtil.updateResultDoc("成果3/10份", 1, 12));
        // With no number after the slash, the string comes back unchanged.
        assertEquals("3/", TaskUtil.updateResultDoc("3/", 1, 12));
    }
}
