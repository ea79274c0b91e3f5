/*
 * Exercises PlanTplUtil against stored data in three ways: copying selected template tasks into a
 * master-plan form's task entry, walking template successors and parents, and writing the import
 * workbook. The first test seeds a two-level template tree and opens the form. It then checks that
 * the generated rows carry remapped parent and predecessor ids, copied documents and a persisted
 * copy, and that selecting an existing task a second time is refused. The second test uses unsaved
 * objects with hand-set ids only. The third reads the workbook back from the temp-file cache and
 * inspects its header rows and the drop-down lists built from base data.
 */
package kd.pccs.placs.business.utils.task;

import static kd.pccs.placs.business.HostData.APP_ID;
import static kd.pccs.placs.business.HostData.newObject;
import static kd.pccs.placs.business.HostData.openForm;
import static kd.pccs.placs.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.enums.LogicalEnum;
import kd.pccs.placs.common.utils.poi.POIHelper;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataValidation;
import org.junit.jupiter.api.Test;

/**
 * Plan tasks from template tasks, and the template workbook.
 */
class PlanTplUtilTest {

    /**
     * Appends one row to a multi-select base-data collection, with its fbasedataid pointing at
     * baseData. The row is built from the collection's own type so it fits that entry's schema.
     * Nothing is saved here, so callers save object afterwards.
     */
    private static void addBaseData(DynamicObject object, String collection, DynamicObject baseData) {
        DynamicObjectCollection rows = object.getDynamicObjectCollection(collection);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("fbasedataid", baseData);
        rows.add(row);
    }

    @Test
    void selectedTemplateTasksBecomeLinkedPlanRowsThatAreSaved() {
        DynamicObject project = save("placs_project", "name", "P");
        DynamicObject majorType = save("placs_majortype", "name", "主项", "plantype", "1");
        DynamicObject result = save("placs_transactiontype", "number", "result");
        DynamicObject parentTpl = save("placs_plantpltask", "name", "基础", "isleaf", false, "taskseq", 1);
        // dig is built with newObject rather than save. That lets its transaction type, reference
        // document and result document rows be added before the single save below, and fill can
        // then refer to dig's saved key.
        DynamicObject dig = newObject("placs_plantpltask", "name", "开挖", "isleaf", true, "parent", parentTpl,
                "absoluteduration", 3, "taskseq", 2);
        addBaseData(dig, "transactiontype", result);
        addBaseData(dig, "relevantdoc", save("bd_attachment", "name", "规范.pdf", "description", "设计规范"));
        DynamicObjectCollection docs = dig.getDynamicObjectCollection("taskresultdocdetail");
        DynamicObject doc = new DynamicObject(docs.getDynamicObjectType());
        doc.set("resultname", "验收报告");
        docs.add(doc);
        save(dig);
        // fill names dig as its finish-to-start predecessor by template key, which the copy has to
        // translate into the new task's id.
        DynamicObject fill = save("placs_plantpltask", "name", "回填", "isleaf", true, "parent", parentTpl,
                "pretaskid", dig.getPkValue(), "logical", LogicalEnum.FINISH_START.getValue(), "taskseq", 3);
        // The form is opened on an unsaved master plan that holds the project and major type.
        FormView view = openForm(newObject("placs_masterplan", "project", project, "majortype", majorType), null);
        IDataModel model = view.getModel();

        // Parent, dig and fill are passed in template sequence, and the assertions read rows 0, 1
        // and 2 as those three in that order.
        PlanTplUtil.generateTaskListBySelectTask(List.of(parentTpl.getPkValue(), dig.getPkValue(), fill.getPkValue()), view);

        DynamicObjectCollection rows = model.getEntryEntity("taskentity");
        assertEquals(3, rows.size());
        DynamicObject digRow = rows.get(1);
        // The copy's pid points at the new parent row's id, not at the template key, and the child
        // sits on level 2.
        assertEquals(rows.get(0).getLong("id"), digRow.getLong("pid"));
        assertEquals(0, new BigDecimal(2).compareTo(digRow.getBigDecimal("level")));
        // Result documents and the attachment's name are carried into the task's own result and
        // reference entries.
        assertEquals("验收报告", digRow.getDynamicObjectCollection("taskresultdocentry").get(0).getString("resultname"));
        assertEquals("规范.pdf", digRow.getDynamicObjectCollection("taskreferdocentry").get(0).getString("referdocname"));
        // The predecessor on row 2 must be a placs_task with dig's new id and name, so the
        // template key from pretaskid has been replaced.
        DynamicObject fillPre = (DynamicObject) model.getValue("pretask", 2);
        assertEquals(digRow.getLong("id"), fillPre.getLong("id"));
        assertEquals("开挖", fillPre.getString("name"));
        assertEquals("placs_task", fillPre.getDataEntityType().getName());
        // The page cache keeps a JSON map from template key to new task id, with both held as
        // strings.
        assertEquals(String.valueOf(digRow.getLong("id")),
                JSONObject.parseObject(view.getPageCache().get("oldIdToNewId")).getString(String.valueOf(dig.getPkValue())));
        // Loading row 2 from the store shows that the generated tasks are saved, not only placed
        // in the model.
        assertEquals("回填", BusinessDataServiceHelper.loadSingle(rows.get(2).getLong("id"), "placs_task").getString("name"));

        // Selecting fill again is refused with one message that names the task, and the entry
        // keeps its three rows.
        PlanTplUtil.generateTaskListBySelectTask(List.of(fill.getPkValue()), view);
        assertEquals(List.of("已存在任务：回填。"), view.getMessages());
        assertEquals(3, rows.size());
    }

    @Test
    void successorsAndParentsOfATemplateTaskAreCollected() {
        // The tree: 1 is the parent of 2 and 3, 3 follows 2, and 4 follows 3 while having no
        // parent.
        DynamicObject top = newObject("placs_plantpltask", "id", 1L);
        DynamicObject first = newObject("placs_plantpltask", "id", 2L, "pid", 1L);
        DynamicObject second = newObject("placs_plantpltask", "id", 3L, "pid", 1L, "pretaskid", 2L);
        DynamicObject other = newObject("placs_plantpltask", "id", 4L, "pretaskid", 3L);
        List<DynamicObject> tasks = List.of(top, first, second, other);

        Set<Object> ids = new HashSet<>();
        // From 2, the set gains its successor 3, then 4 as the successor of 3, and also 1. Task 2
        // itself is left out.
        PlanTplUtil.getAfterTaskIdSet(tasks, ids, first);
        assertEquals(Set.of(1L, 3L, 4L), ids);
        ids.clear();
        // The parent walk from 2 yields only its parent, 1.
        PlanTplUtil.getParentIdSet(tasks, ids, first);
        assertEquals(Set.of(1L), ids);

        // A child that follows its own parent.
        DynamicObject follower = newObject("placs_plantpltask", "id", 5L, "pid", 1L, "pretaskid", 1L);
        ids.clear();
        // Starting at 1, the expected set holds 5, which follows 1, and also 1 itself, which is
        // the pid of 5.
        PlanTplUtil.getAfterTaskIdSet(List.of(top, follower), ids, top);
        assertEquals(Set.of(1L, 5L), ids);
    }

    @Test
    void templateWorkbookHasItsKeyRowsStarredCaptionsAndListsFromBaseData() throws Exception {
        // The base data decides which values may appear in the drop-downs. It covers enabled and
        // disabled levels, project and non-project task types, and major types that are in the
        // given kind, in no kind (group 0), flagged as system, or in another kind.
        DynamicObject kind = save("placs_projectkind", "name", "住宅");
        save("placs_controllevel", "name", "一级", "enable", "1");
        save("placs_controllevel", "name", "停用", "enable", "0");
        save("placs_tasktype", "name", "施工", "enable", "1", "checkboxisprojecttask", "1");
        save("placs_tasktype", "name", "行政", "enable", "1", "checkboxisprojecttask", "0");
        save("placs_majortype", "name", "土建", "enable", "1", "group", kind);
        save("placs_majortype", "name", "通用", "enable", "1", "group", 0L);
        save("placs_majortype", "name", "系统", "enable", "1", "group", 0L, "issysfield", "1");
        save("placs_majortype", "name", "别类", "enable", "1", "group", save("placs_projectkind", "name", "其他"));
        // keys and header are parallel, with each caption sitting over the field key at the same
        // index. Column 7 is therefore logical and column 4 is absoluteduration.
        String[] keys = {"name", "controllevel", "majortype", "tasktype", "absoluteduration", "achievementnode", "pretask",
                "logical", "parent", "relativeduration"};
        String[] header = {"任务名称", "管控级别", "专业类型", "任务类型", "绝对工期", "成果节点", "前置任务", "逻辑关系", "上级", "相对工期"};
        JSONArray data = new JSONArray();
        JSONObject row = new JSONObject();
        row.put("name", "开挖");
        row.put("absoluteduration", 3);
        data.add(row);

        // Only 任务名称 is required. The returned string is a key into the temp-file cache and is read
        // back below.
        String url = PlanTplUtil.outPutExcel(APP_ID, kind.getPkValue(), "模板", "任务", header, keys, List.of("任务名称"), data);

        HSSFSheet sheet = new HSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)).getSheetAt(0);
        // Row 0 holds a hash of the key list and row 1 the keys themselves. Row 2 holds the
        // captions, with a star on required ones, and row 3 onward holds the data written as text,
        // so duration 3 becomes "3".
        assertEquals(POIHelper.stringArrayToHash(keys), sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("controllevel", sheet.getRow(1).getCell(1).getStringCellValue());
        assertEquals("任务名称*", sheet.getRow(2).getCell(0).getStringCellValue());
        assertEquals("管控级别", sheet.getRow(2).getCell(1).getStringCellValue());
        assertEquals("3", sheet.getRow(3).getCell(4).getStringCellValue());
        // Only the enabled control level is offered.
        assertEquals(List.of("一级"), listOfColumn(sheet, 1));
        // Major types of the given kind and of group 0 are offered, but system ones and those of
        // another kind are not. Order is not asserted, hence the set.
        assertEquals(Set.of("土建", "通用"), Set.copyOf(listOfColumn(sheet, 2)));
        // Only task types marked as project tasks are offered.
        assertEquals(List.of("施工"), listOfColumn(sheet, 3));
        // The logical-relation column lists four values.
        assertEquals(4, listOfColumn(sheet, 7).size());
        // The duration column has a validation, but its constraint has no explicit list.
        assertNull(listOfColumn(sheet, 4));
    }

    /**
     * Returns the explicit list of the first validation whose first region starts in the given
     * column, or null when that constraint has no list. A column with no validation at all fails
     * the test instead, so null and missing stay distinct.
     */
    private static List<String> listOfColumn(HSSFSheet sheet, int column) {
        for (DataValidation validation : sheet.getDataValidations()) {
            if (validation.getRegions().getCellRangeAddress(0).getFirstColumn() == column) {
                String[] values = validation.getValidationConstraint().getExplicitListValues();
                return values == null ? null : List.of(values);
            }
        }
        throw new AssertionError("no validation on column " + column);
    }
}
