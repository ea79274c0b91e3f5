/*
 * Runs three scenarios over base data saved once before all tests: exporting the plan's task entry
 * with its data and importing it back, importing rows typed into an empty template, and importing
 * a file with mistakes. plan() builds a fresh saved plan per test. rows() reads a stored sheet as
 * displayed text indexed by sheet row, and edit() writes cells by column key and uploads the
 * result as a new file. The user id is put on the request context in setup because export formats
 * dates for that user.
 */
package kd.pccs.placs.business.excelimport;

import static kd.pccs.placs.business.HostData.APP_ID;
import static kd.pccs.placs.business.HostData.calendar;
import static kd.pccs.placs.business.HostData.date;
import static kd.pccs.placs.business.HostData.newObject;
import static kd.pccs.placs.business.HostData.openForm;
import static kd.pccs.placs.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.FormView;
import kd.pccs.placs.business.utils.task.PlanTaskImpAndExpUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The plan's task entry exported to .xlsx from its metadata and imported back.
 * 2024-03-04 is a Monday; Monday to Friday are work days.
 */
class CommonImportAndExportTest {
    /**
     * The export writes into this cache and edit saves into it, so every download url resolves
     * here.
     */
    private static final TempFileCache FILES = CacheFactory.getCommonCacheFactory().getTempFileCache();
    /**
     * Shared by all tests and set once in saveTheBaseData.
     */
    private static DynamicObject project;
    private static DynamicObject majorType;
    private static DynamicObject controlLevel;
    private static DynamicObject taskType;
    private static DynamicObject user;
    private static DynamicObject dept;

    @BeforeAll
    static void saveTheBaseData() {
        project = save("placs_project", "name", "P");
        // 28 days from the first Monday give four weeks of work days for the project.
        calendar("2024-03-04", 28, "project", project, "isindividuation", false, "version", "v1");
        // Plan type "1" is MAINPLAN in PlanTypeEnum.
        majorType = save("placs_majortype", "name", "主项", "plantype", "1");
        // The numbers CL1, TT1, D1 and u1 are what the tests type into the ".number" columns.
        controlLevel = save("placs_controllevel", "number", "CL1", "name", "一级", "enable", "1");
        taskType = save("placs_tasktype", "number", "TT1", "name", "施工", "enable", "1");
        dept = save("bos_org", "number", "D1", "name", "部门一", "enable", "1");
        user = save("bos_user", "number", "u1", "name", "张三", "enable", "1");
        RequestContext.get().setUserId(String.valueOf(user.getPkValue()));
    }

    /** A saved plan with the tree 基础 > 开挖, 基础 > 回填, 回填 following 开挖. */
    private static FormView plan() {
        DynamicObject head = newObject("placs_masterplan", "project", project, "majortype", majorType);
        DynamicObjectCollection rows = head.getDynamicObjectCollection("taskentity");
        // pid 0 makes the row top level; the child rows take its id as their pid.
        DynamicObject top = row(rows, "基础", 0L, null);
        DynamicObject dig = row(rows, "开挖", top.getLong("id"), null);
        DynamicObjectCollection cooperation = dig.getDynamicObjectCollection("multicooperationperson");
        DynamicObject person = new DynamicObject(cooperation.getDynamicObjectType());
        person.set("fbasedataid", user);
        cooperation.add(person);
        // Two result documents make this row two sheet rows high in the export.
        for (String doc : new String[]{"验收报告", "检测报告"}) {
            DynamicObjectCollection docs = dig.getDynamicObjectCollection("taskresultdocentry");
            DynamicObject docRow = new DynamicObject(docs.getDynamicObjectType());
            docRow.set("resultname", doc);
            docRow.set("force", "true");
            docs.add(docRow);
        }
        // Adds the third row, which follows the second one with logical "3".
        row(rows, "回填", top.getLong("id"), dig);
        FormView view = openForm(save(head), null);
        // Set after opening, on the view's own show parameter.
        view.getFormShowParameter().setCustomParam("selRule", "2");
        return view;
    }

    private static DynamicObject row(DynamicObjectCollection rows, String name, long pid, DynamicObject pretask) {
        // The ids are 5000 plus the current row count, giving 5000, 5001 and 5002. Every row has
        // the same dates and a duration of 3.
        DynamicObject row = newObject("taskentity", "id", 5000 + rows.size(), "name", name, "pid", pid, "pretask", pretask,
                "logical", pretask == null ? null : "3", "controllevel", controlLevel, "tasktype", taskType,
                "responsibleperson", user, "responsibledept", dept, "absoluteduration", 3,
                "planstarttime", date("2024-03-04"), "planendtime", date("2024-03-06"));
        // The twelve listed fields are copied into the entry's own row type, which is the type the
        // collection accepts.
        DynamicObject typed = new DynamicObject(rows.getDynamicObjectType());
        for (String key : new String[]{"id", "name", "pid", "pretask", "logical", "controllevel", "tasktype", "responsibleperson",
                "responsibledept", "absoluteduration", "planstarttime", "planendtime"}) {
            typed.set(key, row.get(key));
        }
        rows.add(typed);
        return typed;
    }

    private static List<List<String>> rows(String url) throws Exception {
        XSSFSheet sheet = new XSSFWorkbook(FILES.getInputStream(url)).getSheetAt(0);
        List<List<String>> rows = new ArrayList<>();
        // Missing rows become empty lists, so each list index equals the sheet row index.
        for (int r = 0; r <= sheet.getLastRowNum(); r++) {
            List<String> cells = new ArrayList<>();
            // getLastCellNum is one past the last cell, and empty cells read as "".
            for (int c = 0; sheet.getRow(r) != null && c < sheet.getRow(r).getLastCellNum(); c++) {
                cells.add(sheet.getRow(r).getCell(c) == null ? "" : new DataFormatter().formatCellValue(sheet.getRow(r).getCell(c)));
            }
            rows.add(cells);
        }
        return rows;
    }

    /** Writes cells (row, key, value: text, number or flag) into the file and uploads it again. */
    private static String edit(String url, Object... rowKeyValues) throws Exception {
        XSSFWorkbook workbook = new XSSFWorkbook(FILES.getInputStream(url));
        XSSFSheet sheet = workbook.getSheetAt(0);
        // The keys come from the key row of the file before editing.
        List<String> keys = rows(url).get(2);
        for (int i = 0; i < rowKeyValues.length; i += 3) {
            int row = (Integer) rowKeyValues[i];
            // createCell replaces any existing cell, so the value written here overwrites the
            // exported value.
            Cell cell = (sheet.getRow(row) == null ? sheet.createRow(row) : sheet.getRow(row)).createCell(keys.indexOf((String) rowKeyValues[i + 1]));
            if (rowKeyValues[i + 2] instanceof Double number) {
                cell.setCellValue(number);
            } else if (rowKeyValues[i + 2] instanceof Boolean flag) {
                cell.setCellValue(flag);
            } else {
                cell.setCellValue((String) rowKeyValues[i + 2]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        // The edited file gets a new url; the original file stays unchanged.
        return FILES.saveAsUrl("edited.xlsx", new ByteArrayInputStream(out.toByteArray()), 5000);
    }

    @Test
    void planTaskEntryExportsWithItsDataAndImportsBackAsNewRows() throws Exception {
        FormView view = plan();
        PlanTaskImpAndExpUtil util = new PlanTaskImpAndExpUtil();
        // true asks for the data as well as the template.
        util.exportCommonModel(view, true);

        String url = view.getDownloads().get(0);
        List<List<String>> sheet = rows(url);
        List<String> keys = sheet.get(2);
        // Column 0 has an empty key (the hidden message column), and control level splits into
        // number and name columns.
        assertEquals(List.of("", "name", "parent", "controllevel.number", "controllevel.name"), keys.subList(0, 5));
        assertEquals("上级名称", sheet.get(3).get(2));
        // Sheet row 4 holds the top task; row 5 holds the second task with its parent's name and
        // its control level's number and name.
        assertEquals(List.of("开挖", "基础", "CL1", "一级"), sheet.get(5).subList(1, 5));
        assertEquals("张三", sheet.get(5).get(keys.indexOf("multicooperationperson.name")));
        // The date is text in the user's format.
        assertEquals("2024-03-04", sheet.get(5).get(keys.indexOf("planstarttime")));
        assertEquals("检测报告", sheet.get(6).get(keys.indexOf("resultname")));
        // Row 6 carries only the second result document, so the name column is empty.
        assertEquals("", sheet.get(6).get(1));
        // Logical "3" is written as its caption on row 7, the third task.
        assertEquals("完成-开始", sheet.get(7).get(keys.indexOf("logical")));
        assertTrue(new XSSFWorkbook(FILES.getInputStream(url)).getSheetAt(0).isColumnHidden(0));

        DynamicObjectCollection rows = util.importPlanTask(view, url, APP_ID, "taskentity");

        assertEquals(3, rows.size());
        // The import replaces the model's task entry with the returned rows.
        assertEquals(rows, view.getModel().getEntryEntity("taskentity"));
        DynamicObject dig = rows.get(1);
        // The parent link is remapped to the new id of the imported top task.
        assertEquals(rows.get(0).getLong("id"), dig.getLong("pid"));
        // Imported rows get new ids instead of the exported ones.
        assertTrue(dig.getLong("id") != 5001L);
        // The cooperating person is found by name and stored as the user's id.
        assertEquals(user.getPkValue(), dig.getDynamicObjectCollection("multicooperationperson").get(0).getLong("fbasedataid_id"));
        assertEquals("true", dig.getDynamicObjectCollection("taskresultdocentry").get(0).getString("force"));
        assertEquals(2, dig.getDynamicObjectCollection("taskresultdocentry").size());
        // The project is filled in from the plan even though the sheet has no column for it.
        assertEquals(project.getPkValue(), dig.getDynamicObject("taskproject").getPkValue());
        // The caption is turned back into code "3".
        assertEquals("3", rows.get(2).getString("logical"));
        assertEquals(date("2024-03-06"), dig.getDate("planendtime"));
    }

    @Test
    void templateImportsTheRowsAUserTypedIn() throws Exception {
        FormView planView = plan();
        Map<String, Object> params = new HashMap<>();
        // Links the export to the open plan view.
        params.put("parentpageid", planView.getPageId());
        params.put("entitynumber", "placs_masterplan");
        params.put("entryKey", "taskentity");
        params.put("isExportData", false);
        String template = new CommonImportAndExport().executeExportTask(params);
        // Without data, the template has four rows: two blank rows, the key row and the caption
        // row.
        assertEquals(4, rows(template).size());

        // This code is written below as the number 1001.0, so the import has to match a numeric
        // cell to the text code "1001".
        DynamicObject numberedDept = save("bos_org", "number", "1001", "name", "部门二", "enable", "1");
        // Row 5 names row 4's task as its parent, so the parent is resolved from within the same
        // file.
        String filled = edit(template, 4, "name", "放线", 4, "controllevel.number", "CL1", 4, "tasktype.number", "TT1",
                4, "referdocname", "规范.pdf", 4, "multicooperationdept.number", 1001.0,
                4, "responsibledept.number", "D1", 4, "planstarttime", "2024-03-05", 4, "absoluteduration", "2",
                4, "planendtime", "2024-03-06", 4, "responsibleperson.number", "u1", 4, "multicooperationperson.name", "张三",
                5, "name", "测量", 5, "parent", "放线", 5, "controllevel.number", "CL1", 5, "tasktype.number", "TT1",
                5, "responsibleperson.number", "u1", 5, "responsibledept.number", "D1", 5, "absoluteduration", "1",
                5, "planstarttime", "2024-03-05", 5, "planendtime", "2024-03-05");
        params.put("url", filled);
        params.put("appId", APP_ID);
        // The key under which task names are read.
        params.put("name", "name");

        DynamicObjectCollection rows = new CommonImportAndExport().executeImportTask(params);

        assertEquals(2, rows.size());
        assertEquals(controlLevel.getPkValue(), rows.get(0).getDynamicObject("controllevel").getPkValue());
        assertEquals(dept.getPkValue(), rows.get(0).getDynamicObject("responsibledept").getPkValue());
        assertEquals(user.getPkValue(), rows.get(0).getDynamicObjectCollection("multicooperationperson").get(0).getLong("fbasedataid_id"));
        assertEquals(date("2024-03-05"), rows.get(0).getDate("planstarttime"));
        assertEquals(rows.get(0).getLong("id"), rows.get(1).getLong("pid"));
        // The first task has a child, so it is not a leaf.
        assertEquals(false, rows.get(0).getBoolean("isleaf"));
        // The reference document column fills the taskreferdocentry entry.
        assertEquals("规范.pdf", rows.get(0).getDynamicObjectCollection("taskreferdocentry").get(0).getString("referdocname"));
        assertEquals(numberedDept.getPkValue(), rows.get(0).getDynamicObjectCollection("multicooperationdept").get(0).getLong("fbasedataid_id"));
    }

    @Test
    void fileWithMistakesImportsNothingAndComesBackAnnotated() throws Exception {
        FormView view = plan();
        PlanTaskImpAndExpUtil util = new PlanTaskImpAndExpUtil();
        util.exportCommonModel(view, true);
        // Row 4 loses its control level. Row 5 gets an unknown task type and an unknown parent.
        // Row 7 repeats a name and refers to an unknown predecessor. Row 9 has only a name and
        // comes after the empty row 8.
        String url = edit(view.getDownloads().get(0), 4, "controllevel.number", "", 5, "tasktype.number", "NOPE",
                5, "parent", "不存在", 7, "name", "开挖", 7, "pretask.name", "未知任务", 9, "name", "空行之后");

        // Any mistake means nothing is imported and null is returned.
        assertNull(util.importPlanTask(view, url, APP_ID, "taskentity"));

        // The annotated file is the second download, with messages in column 0 under the key
        // "errorinfo".
        List<List<String>> result = rows(view.getDownloads().get(1));
        assertEquals("errorinfo", result.get(2).get(0));
        assertTrue(result.get(4).get(0).contains("请填写必填项：“管控级别”。"), result.get(4).get(0));
        // The message lists the row's task type number together with its untouched name column.
        assertTrue(result.get(5).get(0).contains("系统不存在“任务类型.编码”=“NOPE”,“任务类型.名称”=“施工”的基础资料。"), result.get(5).get(0));
        assertTrue(result.get(5).get(0).contains("上级名称“不存在”不存在。"), result.get(5).get(0));
        // Row 6 was not edited, so it reports no error.
        assertEquals("数据无误。", result.get(6).get(0));
        assertTrue(result.get(7).get(0).contains("任务名称重复，请输入不同的任务名称。"), result.get(7).get(0));
        assertTrue(result.get(7).get(0).contains("不存在“前置任务.名称”为“未知任务”的数据。"), result.get(7).get(0));
        // The blank row 8 does not end the import, so row 9 is still checked.
        assertTrue(result.get(9).get(0).contains("请填写必填项：“管控级别”。"), result.get(9).get(0));
        assertEquals(3, view.getModel().getEntryEntity("taskentity").size());

        // Changing one key in the key row makes the file no longer match the template.
        String otherLayout = edit(view.getDownloads().get(0), 2, "name", "title");
        assertEquals("模板不正确，请下载正确的模板。", assertThrows(KDBizException.class,
                () -> util.importPlanTask(view, otherLayout, APP_ID, "taskentity")).getMessage());

        // A boolean cell in the text column force makes the file unreadable.
        String unreadable = edit(view.getDownloads().get(0), 4, "force", true);
        assertEquals("导入文件有误，请重新上传文件。", assertThrows(KDBizException.class,
                () -> util.importPlanTask(view, unreadable, APP_ID, "taskentity")).getMessage());
        // Neither failure changed the model's task entry.
        assertEquals(3, view.getModel().getEntryEntity("taskentity").size());
    }
}
