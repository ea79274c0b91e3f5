/*
 * Tests PlanEntryUtil against the task grid of a master plan form. Each test saves tasks through
 * task(), then opens a form with plan(), which appends one grid row per task and fills it with
 * setRowTaskObj. It then calls a PlanEntryUtil method and checks row values, stored tasks, grid
 * cell styles, view messages or the records an F7 list would offer. The project, its calendar and
 * the two major types are saved once and shared by every test. Row indexes follow the order of the
 * tasks passed to plan().
 */
package kd.pccs.placs.business.utils.task;

import static kd.pccs.placs.business.HostData.APP_ID;
import static kd.pccs.placs.business.HostData.calendar;
import static kd.pccs.placs.business.HostData.date;
import static kd.pccs.placs.business.HostData.newObject;
import static kd.pccs.placs.business.HostData.openForm;
import static kd.pccs.placs.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.enums.LogicalEnum;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The task grid of an open master plan whose task rows are cloned from stored tasks, as the plan form
 * loads them. 2024-03-04 is a Monday; Monday to Friday are work days.
 */
class PlanEntryUtilTest {
    private static DynamicObject project;
    private static DynamicObject mainType;
    private static DynamicObject specialType;
    /**
     * Incremented for each test's plan, and for tasks meant to sit in another plan, so that
     * lookups scoped by planid see only that test's tasks even though all tests share one store.
     */
    private static long nextPlanId = 1;

    @BeforeAll
    static void saveTheProjectAndTypes() {
        project = save("placs_project", "name", "P", "group", save("placs_projectkind", "name", "Kind"));
        calendar("2024-03-04", 28, "project", project, "isindividuation", false, "version", "v1");
        // Both types share the project's group and differ in plantype and enable; the F7 test
        // expects only mainType to be offered for specialtype.
        mainType = save("placs_majortype", "name", "主项", "plantype", "1", "enable", "1", "group", project.get("group"));
        specialType = save("placs_majortype", "name", "专项", "plantype", "2", "enable", "0", "group", project.get("group"));
    }

    /**
     * Applies the extra key/value pairs first and then sets name, plan, dates and duration, so
     * callers can override project and belongplantype (defaulted only when still null) but not the
     * fields set later. A null start or end leaves that date empty. The task is saved at once so
     * later tasks can name it as pretask or parent.
     */
    private static DynamicObject task(long planId, String name, String start, String end, int duration, Object... more) {
        DynamicObject task = newObject("placs_task", more);
        task.set("name", name);
        task.set("planid", planId);
        task.set("project", task.get("project") == null ? project : task.get("project"));
        task.set("belongplantype", task.get("belongplantype") == null ? mainType : task.get("belongplantype"));
        task.set("planstarttime", start == null ? null : date(start));
        task.set("planendtime", end == null ? null : date(end));
        task.set("absoluteduration", duration);
        return save(task);
    }

    /** A plan form whose rows the plug-in filled from the stored tasks. */
    private static FormView plan(DynamicObject planProject, DynamicObject... tasks) {
        // The form always gets mainType whatever the project; plan(null, ...) gives a form with no
        // project, which calPlanTime must reject.
        FormView view = openForm(newObject("placs_masterplan", "project", planProject, "majortype", mainType), null);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("taskentity");
        for (DynamicObject task : tasks) {
            // The row is appended first because setRowTaskObj writes at index rows.size() - 1; the
            // task is reloaded so the row is filled from stored values, as the form itself would
            // load them.
            rows.add(new DynamicObject(rows.getDynamicObjectType()));
            PlanEntryUtil.setRowTaskObj(view, view.getModel(), load(task), rows.size() - 1);
        }
        return view;
    }

    private static DynamicObject load(DynamicObject task) {
        // Reads the persisted record, so assertions see what PlanEntryUtil saved rather than the
        // test's in-memory objects.
        return BusinessDataServiceHelper.loadSingle(task.getPkValue(), "placs_task");
    }

    private static void assertRowDates(String start, String end, IDataModel model, int row) {
        assertEquals(date(start), model.getValue("planstarttime", row), "start");
        assertEquals(date(end), model.getValue("planendtime", row), "end");
    }

    @Test
    void editedDurationOrDateRecomputesTheOtherOnTheProjectCalendar() {
        long planId = nextPlanId++;
        DynamicObject a = task(planId, "A", "2024-03-04", "2024-03-06", 3, "aimfinishtime", date("2024-03-08"));
        DynamicObject b = task(planId, "B", "2024-03-07", "2024-03-08", 2, "pretask", a, "logical", LogicalEnum.FINISH_FINISH.getValue());
        FormView view = plan(project, a, b);
        IDataModel model = view.getModel();

        // A 5-day duration from Monday 03-04 counts Monday to Friday, so the end becomes 03-08,
        // the aim finish time, and the deviation is zero; compareTo ignores the BigDecimal scale.
        model.setValue("absoluteduration", 5, 0);
        PlanEntryUtil.calPlanTime(view, model, 0, "absoluteduration", APP_ID);
        assertEquals(date("2024-03-08"), model.getValue("planendtime", 0));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("comptimedeviation", 0)));

        // From 03-04 to 03-12 the work days are 03-04 to 03-08 and 03-11 to 03-12, which makes 7,
        // because the weekend of 03-09 and 03-10 is skipped.
        model.setValue("planendtime", date("2024-03-12"), 0);
        PlanEntryUtil.calPlanTime(view, model, 0, "planendtime", APP_ID);
        assertEquals(new BigDecimal(7), model.getValue("absoluteduration", 0));

        // Moving the start keeps the duration of 7, so from Tuesday 03-05 the seventh work day is
        // 03-13.
        model.setValue("planstarttime", date("2024-03-05"), 0);
        PlanEntryUtil.calPlanTime(view, model, 0, "planstarttime", APP_ID);
        assertEquals(date("2024-03-13"), model.getValue("planendtime", 0));

        // A finish-to-finish successor keeps its end and moves its start.
        model.setValue("absoluteduration", 3, 1);
        PlanEntryUtil.calPlanTime(view, model, 1, "absoluteduration", APP_ID);
        // B keeps its stored end of 03-08, and its 3 work days counted back give 03-06, 03-07 and
        // 03-08.
        assertRowDates("2024-03-06", "2024-03-08", model, 1);

        // The form has no project, so calPlanTime throws KDBizException with the asserted message
        // instead of computing dates.
        FormView noProject = plan(null, a);
        assertEquals("请选择项目。", assertThrows(KDBizException.class,
                () -> PlanEntryUtil.calPlanTime(noProject, noProject.getModel(), 0, "planstarttime", APP_ID)).getMessage());
    }

    @Test
    void successorRowFollowsItsPredecessorRowByEachLogic() {
        long planId = nextPlanId++;
        DynamicObject a = task(planId, "A", "2024-03-04", "2024-03-06", 3);
        // B has a lag (relativeduration) of 1 and a duration of 2, and A spans 03-04 to 03-06.
        DynamicObject b = task(planId, "B", "2024-03-07", "2024-03-08", 2, "pretask", a, "relativeduration", 1);
        FormView view = plan(project, a, b);
        FormDataModel model = (FormDataModel) view.getModel();
        // The focused row is the one being computed here; a later test checks the case where they
        // differ.
        model.setEntryCurrentRowIndex("taskentity", 1);
        // In each expected pair, B's anchored date lies two work days after A's matching date (one
        // for the lag, one more), and B's other date keeps 2 work days. For example, finish-start
        // from A's end of 03-06 starts on 03-08 and ends on Monday 03-11.
        String[][] expected = {
                {LogicalEnum.START_START.getValue(), "2024-03-06", "2024-03-07"},
                {LogicalEnum.FINISH_START.getValue(), "2024-03-08", "2024-03-11"},
                {LogicalEnum.START_FINISH.getValue(), "2024-03-05", "2024-03-06"},
                {LogicalEnum.FINISH_FINISH.getValue(), "2024-03-07", "2024-03-08"}};
        for (String[] logic : expected) {
            model.setValue("logical", logic[0], 1);
            PlanEntryUtil.calPlanTimeByPreTaskAndLogical(view, model, 1, APP_ID);
            assertRowDates(logic[1], logic[2], model, 1);
        }

        // The predecessor's unsaved row values count, not its stored ones.
        model.setValue("planendtime", date("2024-03-07"), 0);
        model.setValue("logical", LogicalEnum.FINISH_START.getValue(), 1);
        PlanEntryUtil.calPlanTimeByPreTaskAndLogical(view, model, 1, APP_ID);
        assertRowDates("2024-03-11", "2024-03-12", model, 1);
    }

    @Test
    void specialPlanRowOutsideItsMainPlanTaskGetsItsRelativeDurationBack() {
        long planId = nextPlanId++;
        // M belongs to another plan and ends on 03-08; both special tasks of this plan are its
        // children.
        DynamicObject main = task(nextPlanId++, "M", "2024-03-04", "2024-03-08", 5);
        DynamicObject first = task(planId, "S1", "2024-03-04", "2024-03-05", 2, "belongplantype", specialType, "parent", main);
        DynamicObject second = task(planId, "S2", "2024-03-06", "2024-03-07", 2, "belongplantype", specialType, "parent", main,
                "pretask", first, "logical", LogicalEnum.FINISH_START.getValue());
        FormView view = plan(project, first, second);
        FormDataModel model = (FormDataModel) view.getModel();
        model.setEntryCurrentRowIndex("taskentity", 1);

        // With lag 2 after S1's end of 03-05, S2 would start on 03-08 and end on 03-11, after M's
        // end. The lag is therefore reset to zero and the asserted message is shown.
        model.setValue("relativeduration", 2, 1);
        PlanEntryUtil.calMarjorPlanTimeByPreTaskAndLogical(view, model, 1, BigDecimal.ZERO, APP_ID);
        assertEquals(BigDecimal.ZERO, model.getValue("relativeduration", 1));
        assertEquals(List.of("专项任务时间不能晚于主项的任务的完成时间，请重新调整。"), view.getMessages());

        // With the lag now zero, S2 starts the next work day, 03-06, and ends on 03-07, within M's
        // 03-08.
        PlanEntryUtil.calMarjorPlanTimeByPreTaskAndLogical(view, model, 1, BigDecimal.ZERO, APP_ID);
        assertRowDates("2024-03-06", "2024-03-07", model, 1);
    }

    @Test
    void relativeDurationIsTheComputedRowsNotTheFocusedRows() {
        long planId = nextPlanId++;
        // M ends on Friday 03-15 and S1 ends on Friday 03-08, so with lag 0 a 5-day S2 fills 03-11
        // to 03-15 exactly.
        DynamicObject main = task(nextPlanId++, "M", "2024-03-04", "2024-03-15", 10);
        DynamicObject first = task(planId, "S1", "2024-03-04", "2024-03-08", 5, "belongplantype", specialType, "parent", main);
        DynamicObject second = task(planId, "S2", null, null, 5, "belongplantype", specialType, "parent", main,
                "pretask", first, "logical", LogicalEnum.FINISH_START.getValue(), "relativeduration", 0);
        // The focused row S3 has lag 2. If row 1 used that lag instead of its own 0, S2 would end
        // after 03-15 and a message would be raised.
        DynamicObject focused = task(planId, "S3", null, null, 1, "relativeduration", 2);
        FormView view = plan(project, first, second, focused);
        FormDataModel model = (FormDataModel) view.getModel();
        model.setEntryCurrentRowIndex("taskentity", 2);

        // The row is computed while row 2 keeps the focus.
        PlanEntryUtil.calPlanTimeByPreTaskAndLogical(view, model, 1, APP_ID);
        assertRowDates("2024-03-11", "2024-03-15", model, 1);
        PlanEntryUtil.calMarjorPlanTimeByPreTaskAndLogical(view, model, 1, BigDecimal.ZERO, APP_ID);
        assertRowDates("2024-03-11", "2024-03-15", model, 1);
        // No message means S2's computed end did not pass M's end.
        assertEquals(List.of(), view.getMessages());
    }

    @Test
    void calendarChangeRecomputesEndsOfTheRowsAndSavesThem() {
        long planId = nextPlanId++;
        // A separate project with its own calendar, so that editing the calendar does not affect
        // the other tests, which share the first project.
        DynamicObject ownProject = save("placs_project", "name", "Own");
        DynamicObject ownCalendar = calendar("2024-03-04", 28, "project", ownProject, "isindividuation", false, "version", "v1");
        DynamicObject a = task(planId, "A", "2024-03-04", "2024-03-06", 3, "project", ownProject, "aimfinishtime", date("2024-03-07"));
        DynamicObject b = task(planId, "B", "2024-03-07", "2024-03-08", 2, "project", ownProject, "pretask", a,
                "logical", LogicalEnum.FINISH_START.getValue());
        FormView view = plan(ownProject, a, b);
        // The calendar is edited after the form has loaded its rows, so the rows still hold dates
        // from the old calendar. The expected ends below shift by one day, which shows that the
        // second calendar day no longer counts.
        ownCalendar.getDynamicObjectCollection("dateentry").get(1).set("datetype", "0");
        save(ownCalendar);

        // Recomputes every row from the saved calendar and stores the results, as the reload of B
        // below shows.
        PlanEntryUtil.updateEntryTaskTimeWhenCalModify(view, view.getModel(), APP_ID);

        // A's 3 days now end on 03-07, and B, finish-start with no lag, moves to 03-08 and ends on
        // Monday 03-11.
        assertRowDates("2024-03-04", "2024-03-07", view.getModel(), 0);
        assertRowDates("2024-03-08", "2024-03-11", view.getModel(), 1);
        assertEquals(date("2024-03-11"), load(b).getDate("planendtime"));
        // Ending on the aim day is no deviation, as calCompTimeDeviation computes it.
        assertEquals(0, BigDecimal.ZERO.compareTo(load(a).getBigDecimal("comptimedeviation")));
    }

    @Test
    void finishDeviationIsWrittenAndColoured() {
        long planId = nextPlanId++;
        // Early ends on 03-06 against an aim of 03-08, Late ends on 03-08 against 03-06, and NoAim
        // has no aim but a stored deviation of 3.
        DynamicObject early = task(planId, "Early", "2024-03-04", "2024-03-06", 3, "aimfinishtime", date("2024-03-08"));
        DynamicObject late = task(planId, "Late", "2024-03-04", "2024-03-08", 5, "aimfinishtime", date("2024-03-06"));
        DynamicObject noAim = task(planId, "NoAim", "2024-03-04", "2024-03-08", 5, "comptimedeviation", 3);
        FormView view = plan(project, early, late, noAim);
        IDataModel model = view.getModel();
        EntryGrid grid = (EntryGrid) view.getControl("taskentity");

        PlanEntryUtil.calCompTimeDeviation(view, model, 0, APP_ID);
        PlanEntryUtil.calCompTimeDeviation(view, model, 1, APP_ID);
        PlanEntryUtil.calCompTimeDeviation(view, model, 2, APP_ID);
        // Finishing two work days before the aim gives +2, finishing after it gives a negative
        // value, and having no aim resets the deviation to zero.
        assertEquals(new BigDecimal(2), model.getValue("comptimedeviation", 0));
        assertTrue(((BigDecimal) model.getValue("comptimedeviation", 1)).signum() < 0);
        assertEquals(BigDecimal.ZERO, model.getValue("comptimedeviation", 2));
        // calCompTimeDeviation adds a style only for the two non-zero rows, one colour each.
        assertEquals(List.of("#00DD2C", "#FF0000"), colours(grid.getCellStyles()));

        // Styles are cleared so that only those added by the next call are counted.
        grid.getCellStyles().clear();
        model.setValue("comptimedeviation", BigDecimal.ZERO, 1);
        // The single-row colour update still styles a zero deviation, with a third colour.
        PlanEntryUtil.updateTimeDeviationColor(view, model, 1);
        assertEquals(List.of("#666"), colours(grid.getCellStyles()));

        grid.getCellStyles().clear();
        // The whole-grid update adds one style per row: row 0 keeps the early colour, and row 1,
        // whose deviation is now zero, gets no fore colour.
        PlanEntryUtil.updateTaskEntryComTimeDeviationColor(view, model);
        assertEquals(3, grid.getCellStyles().size());
        assertEquals("#00DD2C", grid.getCellStyles().get(0).getForeColor());
        assertNull(grid.getCellStyles().get(1).getForeColor());
    }

    private static List<String> colours(List<CellStyle> styles) {
        List<String> colours = new ArrayList<>();
        for (CellStyle style : styles) {
            // Also checks that every style targets the deviation column.
            assertEquals("comptimedeviation", style.getFieldKey());
            colours.add(style.getForeColor());
        }
        return colours;
    }

    /**
     * Builds the event from the grid field's own property and an empty list parameter, which
     * beforeEntryF7Select narrows in place. Unlike the static helpers, this is an instance method.
     */
    private static ListShowParameter f7(FormView view, String field) {
        ListShowParameter list = new ListShowParameter();
        DynamicObjectCollection rows = view.getModel().getEntryEntity("taskentity");
        new PlanEntryUtil().beforeEntryF7Select(view, view.getModel(),
                new BeforeF7SelectEvent(rows.getDynamicObjectType().findProperty(field), list), APP_ID);
        return list;
    }

    private static List<Object> offered(String entity, ListShowParameter list) {
        // Joins the extra QFilters with the main filter and loads the matching ids, so assertions
        // compare the records the F7 would list and not the filter text.
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.add(list.getListFilterParameter().getFilter());
        List<Object> ids = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]))) {
            ids.add(record.getPkValue());
        }
        return ids;
    }

    /**
     * Links the user to each department through one entryentity row, which the department and
     * person F7 filters read.
     */
    private static DynamicObject user(String name, DynamicObject... depts) {
        DynamicObject user = newObject("bos_user", "name", name);
        for (DynamicObject dept : depts) {
            DynamicObjectCollection rows = user.getDynamicObjectCollection("entryentity");
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("dpt", dept);
            rows.add(row);
        }
        return save(user);
    }

    @Test
    void f7ListsAreNarrowedByTheRowsPeopleAndDepartments() {
        DynamicObject d1 = save("bos_org", "name", "D1");
        DynamicObject d2 = save("bos_org", "name", "D2");
        DynamicObject u1 = user("U1", d1);
        DynamicObject u2 = user("U2", d1, d2);
        DynamicObject a = task(nextPlanId++, "A", "2024-03-04", "2024-03-06", 3);
        FormView view = plan(project, a);
        IDataModel model = view.getModel();

        // Responsible department D2 leaves only U2, the only user in D2.
        model.setValue("responsibledept", d2, 0);
        assertEquals(List.of(u2.getPkValue()), offered("bos_user", f7(view, "responsibleperson")));
        model.setValue("responsibleperson", u2, 0);
        // With U2 as the person, the department list offers exactly U2's departments, one at a
        // time.
        ListShowParameter depts = f7(view, "responsibledept");
        assertEquals(List.of(d1.getPkValue(), d2.getPkValue()), offered("bos_org", depts));
        assertFalse(depts.isMultiSelect());
        model.setValue("cooperationdept", d1, 0);
        // Co-department D1 offers both users who belong to D1.
        assertEquals(List.of(u1.getPkValue(), u2.getPkValue()), offered("bos_user", f7(view, "cooperationperson")));
        ListShowParameter cooperationDepts = f7(view, "cooperationdept");
        assertNull(cooperationDepts.getListFilterParameter().getFilter());
        assertFalse(cooperationDepts.isMultiSelect());
        // Only mainType is offered as special type; specialType, in the same group, is left out.
        assertEquals(List.of(mainType.getPkValue()), offered("placs_majortype", f7(view, "specialtype")));

        // With no rows there is no current row, so the pretask F7 adds the asserted message
        // instead of throwing.
        FormView empty = plan(project);
        f7(empty, "pretask");
        assertEquals(List.of("当前行获取失败。"), empty.getMessages());
    }

    @Test
    void predecessorCandidatesLeaveOutTheTaskItsParentsAndItsSuccessors() {
        long planId = nextPlanId++;
        DynamicObject parent = task(planId, "P", "2024-03-04", "2024-03-08", 5);
        DynamicObject self = task(planId, "A", "2024-03-04", "2024-03-06", 3, "parent", parent);
        task(planId, "B", "2024-03-07", "2024-03-08", 2, "pretask", self);
        DynamicObject other = task(planId, "C", "2024-03-04", "2024-03-05", 2);
        task(planId, "D", null, null, 0);
        task(nextPlanId++, "Elsewhere", "2024-03-04", "2024-03-05", 2);
        // The grid holds the parent P and, focused at row 1, A. In plan storage A has successor B,
        // sibling C and D with no dates, and Elsewhere sits in another plan. Only C is expected,
        // so D is left out as well.
        FormView view = plan(project, parent, self);
        ((FormDataModel) view.getModel()).setEntryCurrentRowIndex("taskentity", 1);

        assertEquals(List.of(other.getPkValue()), offered("placs_task", f7(view, "pretask")));

        // A special-plan task may also follow audited original tasks of the project, but not the
        // ones its own plan was changed from.
        long specialPlanId = nextPlanId++;
        // Tasks in other plans with different status values; only Audited is expected as a
        // candidate.
        DynamicObject audited = task(nextPlanId++, "Audited", "2024-03-04", "2024-03-05", 2, "status", "C");
        task(nextPlanId++, "Draft", "2024-03-04", "2024-03-05", 2, "status", "A");
        DynamicObject old = task(nextPlanId++, "Old", "2024-03-04", "2024-03-05", 2, "status", "C");
        DynamicObject special = task(specialPlanId, "S", "2024-03-04", "2024-03-05", 2, "belongplantype", specialType);
        DynamicObject sibling = task(specialPlanId, "S2", "2024-03-04", "2024-03-05", 2, "belongplantype", specialType,
                "prechangetask", old);
        ListShowParameter list = new ListShowParameter();
        // Called directly with the task id, without a field property on the event.
        PlanEntryUtil.setPreTaskFilter(new BeforeF7SelectEvent(null, list), special.getString("id"), APP_ID);
        // The special task itself, Draft and Old (the prechangetask of a sibling) are all left
        // out.
        assertEquals(Set.of(audited.getPkValue(), sibling.getPkValue()), Set.copyOf(offered("placs_task", list)));
        // Collects the prechangetask ids of the tasks in the special task's plan, which here is
        // Old only.
        assertEquals(Set.of(old.getPkValue()), PlanEntryUtil.getThisTaskBelongPlanPrePlanTaskIdSet(special, APP_ID));
        assertEquals(Set.of(special.getPkValue(), sibling.getPkValue()), PlanEntryUtil.getThisTaskBelongPlanTaskIdSet(special, APP_ID));
        assertEquals(2, PlanEntryUtil.getThisTaskBelongPlanTask(special, APP_ID).length);
    }

    @Test
    void rowsAreWrittenToTheirStoredTasksAndFilledFromThem() {
        long planId = nextPlanId++;
        // Both start at level 1, and row 1 is then edited to sit under P at level 2.
        DynamicObject parent = task(planId, "P", "2024-03-04", "2024-03-08", 5, "level", 1);
        DynamicObject child = task(planId, "A", "2024-03-04", "2024-03-06", 3, "level", 1);
        FormView view = plan(project, parent, child);
        IDataModel model = view.getModel();
        model.setValue("name", "A renamed", 1);
        model.setValue("pid", parent.getPkValue(), 1);
        model.setValue("level", 2, 1);

        // Writes every grid row back to its stored task; pid becomes the parent reference.
        PlanEntryUtil.saveTask(view, model, APP_ID);

        DynamicObject stored = load(child);
        assertEquals("A renamed", stored.getString("name"));
        assertEquals(parent.getPkValue(), stored.getDynamicObject("parent").getPkValue());
        // The second row is stored with taskseq 2.
        assertEquals(2, stored.getInt("taskseq"));
        assertEquals(1, PlanEntryUtil.getSameLevelChildIndex(view, model, 0));
        assertEquals(1, PlanEntryUtil.getSameLevelChildIndex(view, model, 1));

        DynamicObjectCollection rows = model.getEntryEntity("taskentity");
        // cloneTaskToEntry maps the task the other way: its id becomes a string and its parent
        // becomes pid.
        DynamicObject cloned = PlanEntryUtil.cloneTaskToEntry(stored, rows.getDynamicObjectType());
        assertEquals(String.valueOf(child.getPkValue()), cloned.getString("id"));
        assertEquals(parent.getPkValue(), cloned.get("pid"));
        rows.add(new DynamicObject(rows.getDynamicObjectType()));
        // Fills an appended row 2 from the stored task, so the renamed name, the parent and the
        // dates all come through.
        PlanEntryUtil.setRowTaskObjForImp(view, model, stored, 2);
        assertEquals("A renamed", model.getValue("name", 2));
        assertEquals(parent.getPkValue(), model.getValue("pid", 2));
        assertEquals(date("2024-03-06"), model.getValue("planendtime", 2));
    }

    @Test
    void rowEditMovesSuccessorRowsAndInvalidPredecessorsAreDropped() {
        long planId = nextPlanId++;
        DynamicObject parent = task(planId, "P", "2024-03-04", "2024-03-08", 5);
        DynamicObject a = task(planId, "A", "2024-03-04", "2024-03-06", 3, "parent", parent);
        DynamicObject b = task(planId, "B", "2024-03-07", "2024-03-08", 2, "parent", parent, "pretask", a,
                "logical", LogicalEnum.FINISH_START.getValue());
        FormView view = plan(project, parent, a, b);
        IDataModel model = view.getModel();
        // A's row end moves from 03-06 to 03-07, and setRowValToTask copies row 1 into the loaded
        // A.
        model.setValue("planendtime", date("2024-03-07"), 1);
        DynamicObject edited = load(a);
        PlanEntryUtil.setRowValToTask(view, model, edited, 1);

        // B, finish-start after 03-07, moves to 03-08 to 03-11 in the grid, and the parent row P
        // widens to end on 03-11. Stored B keeps its end of 03-08, so this call changes grid rows
        // only.
        PlanEntryUtil.updateReferTaskTime(view, model, edited, APP_ID);
        assertRowDates("2024-03-08", "2024-03-11", model, 2);
        assertRowDates("2024-03-04", "2024-03-11", model, 0);
        assertEquals(date("2024-03-08"), load(b).getDate("planendtime"));

        // A predecessor that is the task's own parent is dropped before the times move.
        a.set("pretask", parent);
        save(a);
        model.setValue("pretask", parent, 1);
        PlanEntryUtil.setRowValToTask(view, model, edited, 1);
        // The tree-grade variant clears the pretask in the stored task and leaves B's row where
        // the previous call put it.
        PlanEntryUtil.updateReferTaskTimeForTreeGrade(view, model, edited, APP_ID);
        assertNull(load(a).getDynamicObject("pretask"));
        assertRowDates("2024-03-08", "2024-03-11", model, 2);
    }
}
