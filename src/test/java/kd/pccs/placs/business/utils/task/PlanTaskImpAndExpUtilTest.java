/*
 * Round-trips plan task lists through PlanTaskImpAndExpUtil. Tasks are exported to a workbook
 * whose url appears in a view's downloads, the workbook is read back with POI from the temp file
 * cache, and importTask or importDeptTask then writes stored tasks. forms() opens a plan form with
 * an import dialog under it, both with selRule "2". Master-plan tests use exportModel and
 * importTask; department-plan tests use exportDeptModel and importDeptTask. Sheet rows 0 to 2 are
 * headers, so the first task sits at index 3.
 */
package kd.pccs.placs.business.utils.task;

import static kd.pccs.placs.business.HostData.APP_ID;
import static kd.pccs.placs.business.HostData.calendar;
import static kd.pccs.placs.business.HostData.date;
import static kd.pccs.placs.business.HostData.newObject;
import static kd.pccs.placs.business.HostData.openForm;
import static kd.pccs.placs.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.LogicalEnum;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 17 and 18: the task list workbook exported from a plan form and imported back.
 * 2024-03-04 is a Monday; Monday to Friday are work days.
 */
class PlanTaskImpAndExpUtilTest {
    private static DynamicObject project;
    private static DynamicObject majorType;
    private static DynamicObject controlLevel;
    private static DynamicObject taskType;
    private static DynamicObject d1;
    private static DynamicObject d2;
    private static DynamicObject u1;
    private static DynamicObject u2;
    private static DynamicObject u3;

    @BeforeAll
    static void saveTheBaseData() {
        // Saved once for every test: a project with its calendar, a major type, a control level,
        // two task types, two departments (D1 with its own calendar), three users, and U1 as the
        // current user.
        DynamicObject kind = save("placs_projectkind", "name", "住宅");
        project = save("placs_project", "name", "P", "group", kind);
        calendar("2024-03-04", 28, "project", project, "isindividuation", false, "version", "v1");
        majorType = save("placs_majortype", "name", "土建", "plantype", "2", "enable", "1", "group", kind);
        controlLevel = save("placs_controllevel", "name", "一级", "enable", "1");
        taskType = save("placs_tasktype", "name", "施工", "enable", "1", "checkboxisprojecttask", "1");
        save("placs_tasktype", "name", "事务", "enable", "1", "checkboxisprojecttask", "0");
        d1 = save("bos_org", "name", "D1", "enable", "1");
        d2 = save("bos_org", "name", "D2", "enable", "1");
        calendar("2024-03-04", 28, "org", d1, "isindividuation", false, "version", "v1");
        u1 = user("U1", d1);
        u2 = user("U2", d2);
        u3 = user("U3", d1);
        // The current user is U1, who is also the responsible person task() assigns by default.
        RequestContext.get().setUserId(String.valueOf(u1.getPkValue()));
    }

    private static DynamicObject user(String name, DynamicObject dept) {
        // Numbers are the lowercased names, which is what the exported number column shows, for
        // example u2;u3.
        DynamicObject user = newObject("bos_user", "name", name, "number", name.toLowerCase(), "enable", "1");
        addRow(user, "entryentity", "dpt", dept);
        return save(user);
    }

    private static void addRow(DynamicObject object, String collection, String field, DynamicObject value) {
        DynamicObjectCollection rows = object.getDynamicObjectCollection(collection);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set(field, value);
        rows.add(row);
    }

    /**
     * Unlike the builder in the other test class, this does not save the task. The pairs are
     * applied after the defaults, so they can replace any default, including setting project to
     * null. The default dates are 03-04 to 03-06 with a duration of 3.
     */
    private static DynamicObject task(String name, Object... more) {
        DynamicObject task = newObject("placs_task", "name", name, "project", project, "controllevel", controlLevel,
                "majortype", majorType, "tasktype", taskType, "achievementnode", "0", "responsibleperson", u1,
                "planstarttime", date("2024-03-04"), "planendtime", date("2024-03-06"), "absoluteduration", 3);
        for (int i = 0; i < more.length; i += 2) {
            task.set((String) more[i], more[i + 1]);
        }
        return task;
    }

    /** A plan form opened with a selection rule, and the import/export dialog over it. */
    private static FormView[] forms(DynamicObject plan) {
        FormView planView = openForm(plan, null);
        FormView dialog = openForm(newObject("placs_taskimport"), planView);
        // The rule is set on both views because the export and import calls are given the dialog
        // in some tests and the plan form in others.
        planView.getFormShowParameter().setCustomParam("selRule", "2");
        dialog.getFormShowParameter().setCustomParam("selRule", "2");
        return new FormView[]{planView, dialog};
    }

    private static List<List<String>> sheet(String url) throws Exception {
        // Reads only the first sheet and formats each cell as its displayed text; missing cells
        // become empty strings up to getLastCellNum, so rows can differ in length.
        Sheet sheet = WorkbookFactory.create(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)).getSheetAt(0);
        List<List<String>> rows = new ArrayList<>();
        for (Row row : sheet) {
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < row.getLastCellNum(); i++) {
                cells.add(row.getCell(i) == null ? "" : new DataFormatter().formatCellValue(row.getCell(i)));
            }
            rows.add(cells);
        }
        return rows;
    }

    private static String cell(List<List<String>> rows, int row, String[] keys, String key) {
        // Locates the column by the key's position in keys, which assumes the sheet columns follow
        // the key order.
        return rows.get(row).get(List.of(keys).indexOf(key));
    }

    @Test
    void exportedTaskListImportsBackOntoItsTasks() throws Exception {
        DynamicObject a = task("A", "responsibledept", d1, "achievementnode", "1");
        addRow(a, "multicooperationperson", "fbasedataid", u2);
        addRow(a, "multicooperationperson", "fbasedataid", u3);
        addRow(a, "multicooperationdept", "fbasedataid", d2);
        save(a);
        DynamicObject b = save(task("B", "parent", a));
        // C follows B finish-start with a duration of 2 but keeps the default end of 03-06, which
        // the import later corrects.
        save(task("C", "pretask", b, "logical", LogicalEnum.FINISH_START.getValue(), "absoluteduration", 2));
        FormView[] forms = forms(save("placs_masterplan", "project", project, "majortype", majorType));
        PlanTaskImpAndExpUtil util = new PlanTaskImpAndExpUtil(forms[1]);
        DynamicObjectCollection tasks = new DynamicObjectCollection();
        // Loaded sorted by name, so A, B and C land on sheet rows 3, 4 and 5.
        tasks.addAll(List.of(BusinessDataServiceHelper.load("placs_task", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("name", "in", List.of("A", "B", "C"))}, "name")));

        util.exportModel(forms[1], tasks, APP_ID);

        String url = forms[1].getDownloads().get(0);
        String[] keys = util.getColumnKey(DefaultEnum.YES);
        List<List<String>> rows = sheet(url);
        // Multi-valued columns join their values with ";", and the number column holds the user
        // numbers.
        assertEquals("U2;U3", cell(rows, 3, keys, "multicooperationperson"));
        assertEquals("u2;u3", cell(rows, 3, keys, "multicooperationperson.number"));
        assertEquals("D2", cell(rows, 3, keys, "multicooperationdept"));
        assertEquals("是", cell(rows, 3, keys, "achievementnode"));
        assertEquals("2024-03-04", cell(rows, 3, keys, "planstarttime"));
        assertEquals("完成-开始", cell(rows, 5, keys, "logical"));

        // The import updates the existing tasks; A's reload below finds its co-persons and
        // departments under its original id.
        List<DynamicObject> imported = util.importTask(forms[0], url, APP_ID);

        assertEquals(3, imported.size());
        DynamicObject storedA = BusinessDataServiceHelper.loadSingle(a.getPkValue(), "placs_task");
        assertEquals(2, storedA.getDynamicObjectCollection("multicooperationperson").size());
        assertEquals(d2.getPkValue(), storedA.getDynamicObjectCollection("multicooperationdept").get(0).getLong("fbasedataid_id"));
        assertEquals(d1.getPkValue(), storedA.getDynamicObject("responsibledept").getPkValue());
        DynamicObject storedC = BusinessDataServiceHelper.loadSingle(imported.get(2).getPkValue(), "placs_task");
        assertEquals(b.getPkValue(), storedC.getDynamicObject("pretask").getPkValue());
        // C's end is recomputed from its start of 03-04 and duration of 2 as 03-05, not the
        // exported 03-06.
        assertEquals(date("2024-03-05"), storedC.getDate("planendtime"));
        assertEquals(a.getPkValue(), BusinessDataServiceHelper.loadSingle(b.getPkValue(), "placs_task").getDynamicObject("parent").getPkValue());
    }

    @Test
    void fileWithMistakesImportsNothingAndComesBackAnnotated() throws Exception {
        PlanTaskImpAndExpUtil util = new PlanTaskImpAndExpUtil();
        String[] keys = util.getColumnKey(DefaultEnum.YES);
        // Rows are built as JSON with every key present but blank, so only the listed fields
        // differ between them.
        JSONArray data = new JSONArray();
        // Row 1 has no name, row 2 an unknown control level and row 3 an unparsable start; G is
        // valid, M is a child of G, and K is a child of M with G as its predecessor.
        String[][] rows = {{"", "一级", ""}, {"X", "九级", ""}, {"Y", "一级", "明天"}, {"G", "一级", ""}, {"M", "一级", ""}, {"K", "一级", ""}};
        for (String[] values : rows) {
            JSONObject row = new JSONObject();
            for (String key : keys) {
                row.put(key, "");
            }
            row.put("name", values[0]);
            row.put("controllevel", values[1]);
            row.put("tasktype", "施工");
            row.put("achievementnode", "否");
            row.put("relativeduration", 0);
            row.put("absoluteduration", 1);
            row.put("planstarttime", values[2].isEmpty() ? "2024-03-04" : values[2]);
            row.put("planendtime", "2024-03-04");
            row.put("responsibleperson", "U1");
            data.add(row);
        }
        data.getJSONObject(4).put("parent", "G");
        data.getJSONObject(5).put("parent", "M");
        data.getJSONObject(5).put("pretask", "G");
        String url = new PlanTaskPOIHelper().exportExcel("任务清单", "任务", util.getHeader(DefaultEnum.YES), keys, null, data);
        FormView[] forms = forms(save("placs_masterplan", "project", project, "majortype", majorType));

        // A single bad row makes the whole import return null, and an annotated copy of the file
        // is added to the plan form's downloads.
        assertNull(util.importTask(forms[0], url, APP_ID));

        List<List<String>> result = sheet(forms[0].getDownloads().get(0));
        assertTrue(result.get(3).get(0).contains("请填写“任务名称”。"), result.get(3).get(0));
        assertTrue(result.get(4).get(0).contains("管控级别“九级”不存在。"), result.get(4).get(0));
        assertTrue(result.get(5).get(0).contains("“计划开始时间”格式有误。"), result.get(5).get(0));
        // Column 0 holds each row's message, so the original cells move one column right and the
        // bad text stays as entered.
        assertEquals("明天", result.get(5).get(List.of(keys).indexOf("planstarttime") + 1));
        assertEquals("数据无误。", result.get(6).get(0));
        // K's predecessor G is an ancestor of K through M, so K is rejected even though its own
        // fields are valid.
        assertTrue(result.get(8).get(0).contains("当前任务的上级，不能作为其前置任务，请重新选择。"), result.get(8).get(0));
        // Valid row G is not stored either, because the file failed as a whole.
        assertEquals(0, BusinessDataServiceHelper.load("placs_task", "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("name", "=", "G")}).length);
    }

    @Test
    void newRowsKeepTheirCoDepartmentsWithoutCoPersons() throws Exception {
        // The task is never saved and has a co-department but no co-persons, so both imports must
        // create new tasks.
        DynamicObject row = task("Alone", "responsibledept", d1);
        addRow(row, "multicooperationdept", "fbasedataid", d2);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(row);
        FormView[] master = forms(save("placs_masterplan", "project", project, "majortype", majorType));
        PlanTaskImpAndExpUtil util = new PlanTaskImpAndExpUtil(master[1]);
        util.exportModel(master[1], rows, APP_ID);
        FormView[] dept = forms(save("placs_deptplan", "org", d1));
        PlanTaskImpAndExpUtil deptUtil = new PlanTaskImpAndExpUtil(dept[1]);
        deptUtil.exportDeptModel(dept[1], rows, APP_ID);

        // The master import runs on the plan form, while the department import runs on the dialog.
        List<DynamicObject> imported = new ArrayList<>(util.importTask(master[0], master[1].getDownloads().get(0), APP_ID));
        imported.addAll(deptUtil.importDeptTask(dept[1], dept[1].getDownloads().get(0), APP_ID));

        assertEquals(2, imported.size());
        for (DynamicObject task : imported) {
            DynamicObjectCollection depts = BusinessDataServiceHelper.loadSingle(task.getPkValue(), "placs_task")
                    .getDynamicObjectCollection("multicooperationdept");
            assertEquals(List.of(d2.getPkValue()), depts.stream().map(d -> d.get("fbasedataid_id")).toList());
        }
    }

    @Test
    void departmentTaskListImportsBackAsNewTasksOnTheOrgCalendar() throws Exception {
        // No project, so dates must come from the department plan's organisation calendar; the
        // duration is 4.
        DynamicObject task = task("Dept", "project", null, "tasktype", BusinessDataServiceHelper.loadSingle("placs_tasktype", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("name", "=", "事务")}), "absoluteduration", 4);
        addRow(task, "multicooperationperson", "fbasedataid", u3);
        addRow(task, "multicooperationdept", "fbasedataid", d1);
        DynamicObjectCollection tasks = new DynamicObjectCollection();
        tasks.add(save(task));
        FormView[] forms = forms(save("placs_deptplan", "org", d1));
        PlanTaskImpAndExpUtil util = new PlanTaskImpAndExpUtil(forms[1]);

        util.exportDeptModel(forms[1], tasks, APP_ID);
        String url = forms[1].getDownloads().get(0);
        assertEquals("D1", cell(sheet(url), 3, util.getDeptColumnKey(DefaultEnum.YES), "multicooperationdept"));
        List<DynamicObject> imported = util.importDeptTask(forms[1], url, APP_ID);

        assertEquals(1, imported.size());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(imported.get(0).getPkValue(), "placs_task");
        // Four work days from Monday 03-04 on D1's calendar end on Thursday 03-07.
        assertEquals(date("2024-03-07"), stored.getDate("planendtime"));
        assertEquals(d1.getPkValue(), stored.getDynamicObjectCollection("multicooperationdept").get(0).getLong("fbasedataid_id"));
        Map<Object, DynamicObject> all = BusinessDataServiceHelper.loadFromCache("placs_task", null);
        // The saved source and the imported copy both exist, so the department import creates a
        // task rather than updating the source.
        assertEquals(2, all.values().stream().filter(t -> "Dept".equals(t.getString("name"))).count());

        // Under rule "1" the duration comes from the dates instead: 03-04 to 03-06 gives 3 rather
        // than the exported 4.
        forms[1].getFormShowParameter().setCustomParam("selRule", "1");
        DynamicObject byDates = util.importDeptTask(forms[1], url, APP_ID).get(0);
        assertEquals(new BigDecimal(3), BusinessDataServiceHelper.loadSingle(byDates.getPkValue(), "placs_task").getBigDecimal("absoluteduration"));
    }

    @Test
    void longTaskListExportsEveryRow() throws Exception {
        DynamicObjectCollection tasks = new DynamicObjectCollection();
        for (int i = 0; i < 250; i++) {
            tasks.add(task("T" + i));
        }
        FormView[] forms = forms(save("placs_masterplan", "project", project, "majortype", majorType));

        new PlanTaskImpAndExpUtil(forms[1]).exportModel(forms[1], tasks, APP_ID);

        // 250 tasks plus the 3 header rows: every task is written.
        assertEquals(253, sheet(forms[1].getDownloads().get(0)).size());
    }
}
