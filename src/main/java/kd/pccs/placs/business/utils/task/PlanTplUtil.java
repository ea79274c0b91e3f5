/*
 * Turns selected plan-template tasks into task rows on a plan form, and exports a plan-task Excel
 * template with drop-down checks. generateTaskListBySelectTask loads the chosen template tasks and
 * copies each one into the form's "taskentity" collection, using setTx for transaction types.
 * setPreTask then re-links predecessors by task name, and the form is saved and reloaded. The
 * page-cache key "oldIdToNewId" keeps the map from template ids to generated task ids between
 * calls, so a later selection can hang under tasks made earlier. getAfterTaskIdSet and
 * getParentIdSet call each other to collect successors and ancestors into one shared id set.
 * outPutExcel builds an .xls sheet, using getDataValidation for the input rules, and returns a
 * temp-file URL.
 */
package kd.pccs.placs.business.utils.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.enums.LogicalEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.poi.POIHelper;

import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddressList;

/**
 * <p>计划模板相关</p>
 */
public class PlanTplUtil {
    private PlanTplUtil() {
    }

    /**
     * Used only to log IO errors from writing or closing the exported workbook; those errors are
     * not rethrown.
     */
    private static final Log logger = LogFactory.getLog(PlanTplUtil.class);

    /**
     * 设置事务类型
     *
     * @param transactiontype 待复制的事务类型
     * @param newTask         当前创建的任务
     * @param orm             数据模板操作对象
     */
    protected static void setTx(DynamicObjectCollection transactiontype, DynamicObject newTask, ORM orm) {
        // Each source row gets a copy with a fresh pkid, and only the base-data reference fields
        // are carried over. An empty source still gets an empty collection set on the task.
        DynamicObjectType type = transactiontype.getDynamicObjectType();
        // One batch of ids sized to the source, so longIds[i] pairs with row i; a source of 3 rows
        // yields ids at indexes 0..2.
        long[] longIds = orm.genLongIds(type, transactiontype.size());
        DynamicObjectCollection newCollect = new DynamicObjectCollection();
        for (int i = 0; i < transactiontype.size(); i++) {
            DynamicObject tx = transactiontype.get(i);
            DynamicObject newtx = new DynamicObject(type);
            newtx.set("pkid", longIds[i]);
            newtx.set("fbasedataid", tx.get("fbasedataid"));
            newtx.set("fbasedataid_id", tx.get("fbasedataid_id"));
            newCollect.add(newtx);
        }

        // Assigns the new collection outright, so any transaction types already on newTask are
        // replaced, not appended.
        newTask.set("transactiontype", newCollect);
    }

    /**
     * 根据计划模板生成任务
     *
     * @param planTplTasks 所选计划模板任务
     */
    @SuppressWarnings("unchecked")
    public static void generateTaskListBySelectTask(Object planTplTasks, IFormView formView) {
        // 获取项目、专业类型、任务列表
        IDataModel dataModel = formView.getModel();
        DynamicObject projectPlan = dataModel.getDataEntity();
        // Live entry collection: rows added here only reach the form after updateEntryCache and
        // updateView further down.
        DynamicObjectCollection taskEntryCol = dataModel.getEntryEntity("taskentity");
        // 获取项目、专业类型
        DynamicObject project = projectPlan.getDynamicObject("project");
        DynamicObject majorType = projectPlan.getDynamicObject("majortype");
        // 获取 appId
        String formId = formView.getFormShowParameter().getFormId();
        // The app id is the form id's prefix before the first underscore, e.g. form id
        // "abc_masterplan" gives "abc". The show parameter's app id is used only when the form id
        // is blank.
        String appId = formView.getFormShowParameter().getAppId();
        if (StringUtils.isNotBlank(formId)) {
            appId = formId.split("_")[0];
        }

        // 获取任务明细原有的任务名称, 用于判断是否重复
        List<String> oldTaskNames = new ArrayList<>(10);
        // Keyed by primary-key string. Existing rows go in first, and newly built tasks are added
        // under their template task id, so a parent can be found under either kind of key.
        Map<String, DynamicObject> tplTaskIdMap = new HashMap<>(16);
        for (DynamicObject task : taskEntryCol) {
            oldTaskNames.add(task.get("name").toString());
            tplTaskIdMap.put(task.getPkValue().toString(), task);
        }

        // When the cache entry is absent, an empty map is used, so only template parent ids can
        // resolve parents.
        String pageCache = formView.getPageCache().get("oldIdToNewId");
        JSONObject pageCacheIds = pageCache != null ? JSONObject.parseObject(pageCache) : new JSONObject();
        JSONObject srcOldIdToNewId = new JSONObject();
        Set<String> keys = pageCacheIds.keySet();
        // Matching compares string forms of the generated id and the row pk. A cached entry whose
        // generated row was deleted from the grid is dropped and can no longer act as a parent.
        for (String key : keys) {
            // 只保留仍在任务明细中的已生成任务
            String value = pageCacheIds.getString(key);
            for (DynamicObject task : taskEntryCol) {
                if (value.equals(task.getPkValue().toString())) {
                    srcOldIdToNewId.put(key, value);
                    break;
                }
            }
        }

        // 查询所选计划模板列表
        List<Long> taskIdList = (List<Long>) planTplTasks;
        // The argument must be a List of ids; any other type fails here with a ClassCastException.
        QFilter taskIdFilter = new QFilter("id", "in", taskIdList);
        // The field list includes the result-document sub-entry and relevantdoc, which the copy
        // steps below read. A child processed before its parent in this array finds no parent and
        // becomes top level.
        DynamicObject[] planTplTaskListCol = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "plantpltask"),
                "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, longnumber, level, fullname, isleaf, parent," +
                        " controllevel, spectype, tasktype, transactiontype, absoluteduration, pretask, pretaskid, logical, relativeduration, responsiblepost, associatepost," +
                        " relevantdoc, disable, taskseq,taskresultdocdetail.resultname,taskresultdocdetail.force,taskresultdocdetail.frequency,taskresultdocdetail.resultdescription",
                new QFilter[]{taskIdFilter});
        // 将计划模板添加到任务中
        DynamicObjectType taskDt = taskEntryCol.getDynamicObjectType();

        // 原计划模板id 新计划模板id
        JSONObject oldIdToNewId = new JSONObject();
        // If none of the ids match a template task, no rows are built and the page cache is not
        // rewritten.
        if (planTplTaskListCol.length > 0) {
            ORM orm = ORM.create();
            // Ids are reserved for every loaded task, including ones skipped later. index advances
            // only when a task is actually created, so unused ids at the end are discarded.
            long[] taskIds = orm.genLongIds(taskDt, planTplTaskListCol.length);
            Long taskId;
            int index = 0;
            for (DynamicObject planTplTask : planTplTaskListCol) {
                // 跳过已禁用的任务
                boolean disAble = planTplTask.getBoolean("disable");
                if (disAble) {
                    continue;
                }
                // 判断任务名称是否重复
                if (planTplTask.getBoolean("isleaf") && oldTaskNames.contains(planTplTask.get("name").toString())) {
                    formView.showMessage(String.format(ResManager.loadKDString("已存在任务：%s。", "PlanTplUtil_7", "pccs-placs-business"), planTplTask.get("name")));
                    return;
                } else if (!planTplTask.getBoolean("isleaf") && oldTaskNames.contains(planTplTask.get("name").toString())) {
                    continue; // 父任务
                }

                // 实例化任务实体
                DynamicObject newTask = new DynamicObject(taskDt);
                taskId = taskIds[index++];
                newTask.set("id", taskId);
                newTask.set("taskproject", project);
                // New rows always start unstarted, temp-saved and enabled, whatever the template
                // task's own status.
                newTask.set("completionstatus", CompletionStatusEnum.UNSTART.getValue());
                // 拷贝计划模板
                newTask.set("seq", planTplTask.get("taskseq"));
                newTask.set("belongplantype", majorType);
                newTask.set("tasksource", majorType);
                newTask.set("name", planTplTask.get("name"));
                newTask.set("status", StatusEnum.TEMPSAVE.getValue());
                newTask.set("enable", EnableEnum.ENABLE.getValue());
                newTask.set("isleaf", planTplTask.get("isleaf"));

                // Parent lookup tries the page cache first, which maps a template task id from an
                // earlier run to the task it generated, and otherwise uses the template parent id
                // itself. That id matches entries registered under template ids further down. If
                // neither is found, the task becomes top level.
                Object parent = srcOldIdToNewId.get(planTplTask.get("parent_id")) == null ? planTplTask.get("parent_id") : srcOldIdToNewId.get(planTplTask.get("parent_id"));
                DynamicObject parentTask = tplTaskIdMap.get(parent.toString());
                // pid 0 with level 1 marks a top-level task. Otherwise the level is the parent's
                // level plus one, e.g. a parent at level 2 gives level 3.
                Object pId = parentTask == null ? 0 : parentTask.getPkValue();
                newTask.set("pid", pId);
                newTask.set("level", parentTask == null ? 1 : parentTask.getInt("level") + 1);
                // 前置任务先指向模板任务，之后按名称重新赋值
                if (planTplTask.getLong("pretaskid") != 0L) {
                    // 查询列表
                    for (DynamicObject planTask : planTplTaskListCol) {
                        // pretask first points at the template task object from the loaded array,
                        // and setPreTask later swaps it for the same-named grid row. If the
                        // predecessor was not among the selected tasks, pretask stays unset here.
                        if (planTask.getPkValue().equals(planTplTask.getLong("pretaskid"))) {
                            newTask.set("pretask", planTask);
                            break;
                        }
                    }
                } else {
                    newTask.set("pretask", null);
                }
                newTask.set("logical", planTplTask.getString("logical"));

                newTask.set("controllevel", planTplTask.getDynamicObject("controllevel"));
                newTask.set("tasktype", planTplTask.getDynamicObject("tasktype"));
                newTask.set("responsiblepost", planTplTask.get("responsiblepost"));
                newTask.set("associatepost", planTplTask.get("associatepost"));
                newTask.set("templatetask", planTplTask.getPkValue());
                newTask.set("absoluteduration", planTplTask.get("absoluteduration"));
                newTask.set("relativeduration", planTplTask.get("relativeduration"));
                // Only the master-plan form copies the template's spectype, and only the
                // special-plan form uses the plan's major type; any other form leaves specialtype
                // unset.
                if (MetaDataUtil.getEntityId(appId, "masterplan").equals(formId)) {
                    newTask.set("specialtype", planTplTask.get("spectype"));
                } else if (MetaDataUtil.getEntityId(appId, "specialplan").equals(formId)) {
                    newTask.set("specialtype", majorType);
                }
                // 任务引用 拷贝事务类型
                DynamicObjectCollection transactiontype = null;
                // setTx shares this orm, so transaction-type row ids come from the same generator
                // as the task ids.
                if(null != planTplTask.get("transactiontype")){
                    transactiontype = (DynamicObjectCollection)planTplTask.get("transactiontype");
                    setTx(transactiontype, newTask, orm);
                }

                //当任务的事务类型包含成果类，展示成果文件明细实体
                boolean showResultDoc = false;
                // Each transaction type is loaded one by one by id, one query per row. A single
                // type whose number equals the RESULT value is enough to turn on copying of result
                // documents; the loop does not stop at the first match.
                if (transactiontype != null) {
                    for (DynamicObject tx : transactiontype){
                        //根据计划模板任务上的事务类型id查询事务类型的编码是否是成果类
                        Long baseDataId = tx.getLong("fbasedataid_id");
                        DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId,MetaDataUtil.getEntityId(appId,"transactiontype"));
                        if(Objects.equals(TransactionTypeEnum.RESULT.getValue(),txType.get("number"))){
                            showResultDoc = true;
                        }
                    }
                }

                if(showResultDoc){
                    //复制计划模板任务的成果文件明细到新任务的taskresultdocentry上
                    DynamicObjectCollection taskResultDocEntryCol = newTask.getDynamicObjectCollection("taskresultdocentry");
                    DynamicObjectType taskResultDocDT = taskResultDocEntryCol.getDynamicObjectType();
                    DynamicObjectCollection planTplTaskResultDocEntryCol = planTplTask.getDynamicObjectCollection("taskresultdocdetail");
                    // Copied result rows are numbered from 1 in template order, whatever seq
                    // values the template rows had.
                    int seq = 1;
                    for(DynamicObject planTplTaskResultDocEntry:planTplTaskResultDocEntryCol){
                        DynamicObject newTaskResultDoc = new DynamicObject(taskResultDocDT);
                        newTaskResultDoc.set("seq",seq++);
                        newTaskResultDoc.set("resultname",planTplTaskResultDocEntry.get("resultname"));
                        newTaskResultDoc.set("force",planTplTaskResultDocEntry.get("force"));
                        newTaskResultDoc.set("frequency",planTplTaskResultDocEntry.get("frequency"));
                        newTaskResultDoc.set("resultdescription",planTplTaskResultDocEntry.get("resultdescription"));
                        taskResultDocEntryCol.add(newTaskResultDoc);
                    }
                }

                // Each relevant document on the template becomes one reference-document row. That
                // row holds a single attachment pointing at the same file, with its name and
                // description copied from the file.
                DynamicObjectCollection referDocEntryCol = newTask.getDynamicObjectCollection("taskreferdocentry");
                DynamicObjectType referDocEntryDT = referDocEntryCol.getDynamicObjectType();
                DynamicObjectCollection relevantDocCol = planTplTask.getDynamicObjectCollection("relevantdoc");
                for (DynamicObject relevantDoc : relevantDocCol) {
                    DynamicObject newReferDocEntry = new DynamicObject(referDocEntryDT);
                    DynamicObjectCollection referDocCol = newReferDocEntry.getDynamicObjectCollection("attachment");
                    DynamicObjectType referDocDT = referDocCol.getDynamicObjectType();
                    DynamicObject newReferDoc = new DynamicObject(referDocDT);
                    DynamicObject relevantFile = relevantDoc.getDynamicObject("fbasedataid");
                    newReferDoc.set("fbasedataid", relevantFile);

                    String docxName = relevantFile.getString("name");
                    String description = relevantFile.getString("description");

                    newReferDocEntry.set("referdocname", docxName);
                    newReferDocEntry.set("description", description);
                    referDocCol.add(newReferDoc);
                    newReferDocEntry.set("attachment", referDocCol);
                    referDocEntryCol.add(newReferDocEntry);
                }
                // 添加到任务明细中
                taskEntryCol.add(newTask);
                tplTaskIdMap.put(planTplTask.getPkValue().toString(), newTask);
                oldIdToNewId.put(planTplTask.getPkValue().toString(), taskId);
            }
            // The merged map keeps earlier still-valid entries plus this run's, so the next call's
            // selected children can attach to tasks generated now.
            srcOldIdToNewId.putAll(oldIdToNewId);
            formView.getPageCache().put("oldIdToNewId", JSONObject.toJSONString(srcOldIdToNewId));
        }


        // 专项计划关联了主计划任务时，将没有上级的任务挂到第一个任务下
        DynamicObject relatedMasterTask = projectPlan.getDynamicObject("relatedmastertask");
        // Runs only on the special-plan form with a related master task. Every row after the first
        // whose pid is 0 or null, old rows included, is hung under the first row. If the first row
        // is at level 1, those rows become level 2.
        if (MetaDataUtil.getEntityId(appId, "specialplan").equals(formId) && relatedMasterTask != null && !taskEntryCol.isEmpty()) {
            DynamicObject taskEntry = taskEntryCol.get(0);
            for (int i = 1; i < taskEntryCol.size(); i++) {
                DynamicObject taskObj = taskEntryCol.get(i);
                Long pid = taskObj.getLong("pid");
                if (pid == null || pid == 0) {
                    taskObj.set("pid", taskEntry.getPkValue());
                    taskObj.set("level", taskEntry.getInt("level") + 1);
                }
            }
        }

        // 设置前置任务
        setPreTask(taskEntryCol);
        dataModel.updateEntryCache(taskEntryCol);
        formView.updateView("taskentity");
        // After the save, each row's pretask_id is read back by row index and the predecessor is
        // reloaded as a full task entity. A 0 or null id leaves that row's pretask untouched.
        formView.invokeOperation("save");

        // 按前置任务id重新加载前置任务
        for (int i = 0; i < taskEntryCol.size(); i++) {
            Object pretaskId = formView.getModel().getValue("pretask_id", i);
            // The value is cast to Long, so a pretask_id of any other numeric type would fail
            // here.
            if (pretaskId != null && (Long) pretaskId != 0L) {
                formView.getModel().setValue("pretask", BusinessDataServiceHelper.loadSingle(pretaskId, MetaDataUtil.getEntityId(appId, "task")), i);
            }
        }
    }

    /**
     * Only rows without a relationtask take part. If two such rows share a name, the later one
     * wins in the map. A pretask whose name matches no row becomes null, and rows without a
     * predecessor get their logical relation cleared.
     */
    private static void setPreTask(DynamicObjectCollection taskEntryCol) {
        // 任务名称到任务的映射，用于为pretask赋值
        Map<String, Object> taskNameMap = new HashMap<>(16);
        List<DynamicObject> taskEntryCols = taskEntryCol.stream().filter(task -> task.getDynamicObject("relationtask") == null).collect(Collectors.toList());
        for (DynamicObject task : taskEntryCols) {
            taskNameMap.put(task.getString("name"), task);
        }

        for (DynamicObject task : taskEntryCols) {
            // 根据名称，给pretask赋值
            if (StringUtils.isNotBlank(task.getString("pretask"))) {
                task.set("pretask", taskNameMap.get(task.getDynamicObject("pretask").getString("name")));
            } else {
                // 没有前置任务，前置逻辑设置为空
                task.set("logical", null);
            }
        }
    }

    /**
     * <p>递归方法</p>
     * <p>该方法主要用来获取任务的后续任务Id</p>
     *
     * @param taskList    所有任务明细列表
     * @param idSet       记录任务Id
     * @param currentTask 当前任务(计划模板任务明细)
     */
    public static void getAfterTaskIdSet(List<DynamicObject> taskList, Set<Object> idSet, DynamicObject currentTask) {
        // Collects every task whose pretaskid equals currentTask's pk, then pulls in each found
        // task's ancestors and its own successors. With B after A and C after B, starting from A
        // adds B and then C. idSet is shared across the recursion, and a task already in it is
        // never followed again, which also stops loops in the predecessor chain.
        for (int i = 0; i < taskList.size(); i++) {
            DynamicObject task = taskList.get(i);
            // A pretaskid of 0 means no predecessor, and such tasks are passed over.
            Long preTaskId = task.getLong("pretaskid");
            if (preTaskId != 0) {
                if (currentTask.getPkValue().equals(preTaskId) && !idSet.contains(task.getPkValue())) {
                    idSet.add(task.getPkValue());

                    // Ancestors are added before successors. Because both helpers skip ids already
                    // in idSet, the order changes only the traversal, not the final set.
                    if (task.get("pid") != null) {
                        // 递归该任务的上级
                        getParentIdSet(taskList, idSet, task);
                    }
                    // 递归获取该任务的下级
                    getAfterTaskIdSet(taskList, idSet, task);
                }
            }
        }
    }

    /**
     * 递归方法
     * <p>该方法获取任务的上级任务Id</p>
     *
     * @param taskList    所有任务明细列表
     * @param idSet       记录任务Id
     * @param currentTask 当前任务(计划模板任务明细)
     */
    public static void getParentIdSet(List<DynamicObject> taskList, Set<Object> idSet, DynamicObject currentTask) {

        // Adds the parent of currentTask, then the parent's successors and further ancestors. A
        // pid that matches no task, such as 0, ends the climb because the loop finds nothing, and
        // a task already in idSet is not followed again.
        Object parentTaskId = currentTask.get("pid");
        // 如果上级任务为空, 说明递归已经结束
        if (parentTaskId == null) {
            return;
        }

        for (int i = 0; i < taskList.size(); i++) {
            DynamicObject task = taskList.get(i);
            // The parent is matched by pk equality with pid. Once added, its successors are
            // gathered first, and then the climb continues to its own parent.
            if (parentTaskId.equals(task.getPkValue()) && !idSet.contains(task.getPkValue())) {
                idSet.add(task.getPkValue());
                // 递归获取该任务的下级
                getAfterTaskIdSet(taskList, idSet, task);

                if (task.get("pid") != null) {
                    // 递归获取该任务的上级
                    getParentIdSet(taskList, idSet, task);
                }
            }
        }
    }

    /**
     * 生成Excel
     *
     * @param appId          应用id
     * @param proKindId      项目类型组
     * @param fileName       文件名称
     * @param sheetName      sheet名称
     * @param header         标题头
     * @param columnKey      列名
     * @param mustFillColumn 必填字段
     * @param data           导出数据
     * @return Url
     */
    public static String outPutExcel(String appId, Object proKindId, String fileName, String sheetName, String[] header,
                                     String[] columnKey, List<String> mustFillColumn, JSONArray data) {
        //2007以前版本的excel
        HSSFWorkbook wb = new HSSFWorkbook();
        // Sheet layout: row 0 holds the column-key hash in its first cell, row 1 holds the column
        // keys, row 2 holds the visible headers, and data starts at row 3. Rows 0 and 1 get zero
        // height.
        HSSFSheet sheet = wb.createSheet(sheetName);

        // 第0行存放校验标示哈希值
        Row columnKeyHashRow = sheet.createRow(0);
        // 隐藏标示行
        columnKeyHashRow.setHeight((short) 0);
        Cell columnKeyHashCell = columnKeyHashRow.createCell(0);
        columnKeyHashCell.setCellValue(POIHelper.stringArrayToHash(columnKey));

        Row columnKeyRow = sheet.createRow(1);
        // 隐藏校验列
        columnKeyRow.setHeight((short) 0);

        Row nameRow = sheet.createRow(2);
        // 设置下拉动态菜单
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        // Drop-down sources: enabled control levels, enabled task types flagged as project tasks,
        // and enabled non-system major types that belong to the given group or to group 0.
        DynamicObject[] controlLevelArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "controllevel"),
                "name", new QFilter[]{enableFilter});
        List<String> clNameList = Arrays.stream(controlLevelArr).map(cl -> cl.getString("name")).collect(Collectors.toList());
        QFilter isProjectTaskFilter = new QFilter("checkboxisprojecttask", "=", DefaultEnum.YES.getValue());
        DynamicObject[] taskTypeArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "tasktype"),
                "name", new QFilter[]{enableFilter, isProjectTaskFilter});
        List<String> taskTypeNameList = Arrays.stream(taskTypeArr).map(tt -> tt.getString("name")).collect(Collectors.toList());
        // 只显示当前项目类型组及通用的非系统专业
        QFilter kindFilter = new QFilter("group", "=", proKindId).or(new QFilter("group", "=", 0L));
        QFilter notSysFilter = new QFilter("issysfield", "!=", "1");
        DynamicObject[] majorTypeArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "majortype"),
                "name", new QFilter[]{enableFilter, kindFilter, notSysFilter});
        List<String> majorTypeNameList = Arrays.stream(majorTypeArr).map(mt -> mt.getString("name")).collect(Collectors.toList());
        // 第0列 --> 文本
        sheet.addValidationData(getDataValidation(3, 4, 0, 0, ResManager.loadKDString("文本", "PlanTplUtil_0", "pccs-placs-business"), null, 0));
        // 控制级别、专业、任务类型设置为动态菜单
        sheet.addValidationData(getDataValidation(3, 6000, 1, 1,
                null, clNameList.toArray(new String[clNameList.size()]), 7));
        sheet.addValidationData(getDataValidation(3, 6000, 2, 2,
                null, majorTypeNameList.toArray(new String[majorTypeNameList.size()]), 7));
        sheet.addValidationData(getDataValidation(3, 6000, 3, 3,
                null, taskTypeNameList.toArray(new String[taskTypeNameList.size()]), 7));
        // 第4列 --> 数字
        sheet.addValidationData(getDataValidation(3, 6000, 4, 4, ResManager.loadKDString("数字", "PlanTplUtil_1", "pccs-placs-business"), null, 1));
        // 第5列 --> 动态菜单设置为是 或 否
        sheet.addValidationData(getDataValidation(3, 6000, 5, 5,
                null, new String[]{DefaultEnum.YES.getName(), DefaultEnum.NO.getName()}, 7));
        // 第6列 --> 任务名称
        sheet.addValidationData(getDataValidation(3, 4, 6, 6, ResManager.loadKDString("任务名称", "PlanTplUtil_2", "pccs-placs-business"), null, 0));
        // 逻辑关系 --> 动态菜单
        sheet.addValidationData(getDataValidation(3, 6000, 7, 7,
                null, new String[]{LogicalEnum.START_START.getName(), LogicalEnum.START_FINISH.getName(),
                        LogicalEnum.FINISH_START.getName(), LogicalEnum.FINISH_FINISH.getName()}, 7));
        // 第8列 --> 任务名称
        sheet.addValidationData(getDataValidation(3, 4, 8, 8, ResManager.loadKDString("任务名称", "PlanTplUtil_2", "pccs-placs-business"), null, 0));
        // 第9列 --> 数字
        sheet.addValidationData(getDataValidation(3, 6000, 9, 9, ResManager.loadKDString("数字", "PlanTplUtil_1", "pccs-placs-business"), null, 1));

        CellStyle titleCellStyle = wb.createCellStyle();
        // 水平居中
        titleCellStyle.setAlignment(HorizontalAlignment.CENTER);
        // 垂直居中
        titleCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        titleCellStyle.setBorderTop(BorderStyle.THIN);
        titleCellStyle.setBorderLeft(BorderStyle.THIN);
        titleCellStyle.setBorderRight(BorderStyle.THIN);
        titleCellStyle.setBorderBottom(BorderStyle.THIN);
        // 设置颜色
        titleCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        titleCellStyle.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());

        // 挨列填充
        Cell columnKeyCell = null, nameCell = null;

        for (int i = 0; i < header.length; i++) {
            // Width in POI units of 1/256 character: UTF-8 byte length × 2 × 256. A four-character
            // Chinese header is 12 bytes, giving 12 × 2 × 256 = 6144, about 24 characters wide.
            sheet.setColumnWidth(i, header[i].getBytes(StandardCharsets.UTF_8).length * 2 * 256);

            // 键row
            columnKeyCell = columnKeyRow.createCell(i);
            // columnKey must have at least as many entries as header, or this index goes out of
            // bounds.
            columnKeyCell.setCellValue(columnKey[i]);
            columnKeyCell.setCellStyle(titleCellStyle);

            // 名称row
            nameCell = nameRow.createCell(i);
            // Required columns are matched by header text, not by key. They get a "*" suffix and a
            // red font on the same blue fill, with a new style built for each such column.
            if (mustFillColumn != null && mustFillColumn.contains(header[i])) {
                CellStyle mustFillColumnStyle = wb.createCellStyle();
                // 水平居中
                mustFillColumnStyle.setAlignment(HorizontalAlignment.CENTER);
                // 垂直居中
                mustFillColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
                mustFillColumnStyle.setBorderTop(BorderStyle.THIN);
                mustFillColumnStyle.setBorderLeft(BorderStyle.THIN);
                mustFillColumnStyle.setBorderRight(BorderStyle.THIN);
                mustFillColumnStyle.setBorderBottom(BorderStyle.THIN);
                // 设置颜色
                mustFillColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                mustFillColumnStyle.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());

                Font mheadFont = wb.createFont();
                mheadFont.setColor(IndexedColors.RED.getIndex());
                mustFillColumnStyle.setFont(mheadFont);

                nameCell.setCellValue(header[i] + "*");
                nameCell.setCellStyle(mustFillColumnStyle);
            } else {
                nameCell.setCellValue(header[i]);
                nameCell.setCellStyle(titleCellStyle);
            }
        }

        CellStyle css = wb.createCellStyle();
        DataFormat format = wb.createDataFormat();
        // Format "@" is Excel's text format. As the default style for columns 10 to 12, it keeps
        // values typed there as text rather than numbers or dates.
        css.setDataFormat(format.getFormat("@"));

        // 第10至12列默认为文本格式
        sheet.setDefaultColumnStyle(10, css);
        sheet.setDefaultColumnStyle(11, css);
        sheet.setDefaultColumnStyle(12, css);

        // 填充数据
        CellStyle cellStyle = wb.createCellStyle();
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);

        if (data != null && !data.isEmpty()) {
            // Data cells are written for each column key, not each header. Missing or null values
            // are written as null, and all other values as their toString text.
            for (int i = 0; i < data.size(); i++) {
                JSONObject jsonObject = data.getJSONObject(i);
                nameRow = sheet.createRow(i + 3);

                for (int j = 0; j < columnKey.length; j++) {
                    nameCell = nameRow.createCell(j);
                    nameCell.setCellValue(jsonObject.get(columnKey[j]) == null ? null : jsonObject.get(columnKey[j]).toString());
                    nameCell.setCellStyle(cellStyle);
                }
            }
        }

        // A blank name falls back to the current epoch milliseconds; ".xls" is appended in both
        // cases.
        if (StringUtils.isBlank(fileName)) {
            fileName = System.currentTimeMillis() + ".xls";
        } else {
            fileName = fileName + ".xls";
        }

        // 处理IO流 通过缓存将url生成
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // A write failure is only logged, and the URL is still built from whatever bytes reached
        // the stream.
        try {
            wb.write(os);
        } catch (IOException e) {
            logger.error(e);
        }

        byte[] content = os.toByteArray();
        InputStream in = new ByteArrayInputStream(content);

        // The bytes are stored in the platform's temp file cache, and the returned URL is what the
        // caller hands out for download.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);

        if (wb != null) {
            // The workbook is closed only after its bytes have been captured; a close failure is
            // logged and the URL is still returned.
            try {
                wb.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
        return url;
    }

    /**
     * Covers the inclusive rectangle firstRow..lastRow by firstCol..lastCol. Type 1 allows
     * integers 0 to 10000, type 7 allows only the given list entries, and any other type uses the
     * custom formula constraint. Every rule gets the same error box, and a prompt box only when
     * tip is non-null.
     */
    public static HSSFDataValidation getDataValidation(int firstRow, int lastRow, int firstCol, int lastCol, String tip, String[] dvConstraintArr, int type) {
        CellRangeAddressList addressList = new CellRangeAddressList(firstRow, lastRow, firstCol, lastCol);
        DVConstraint dvConstraint = null;

        switch (type) {
            // 限制整数(0~10000)
            case 1:
                dvConstraint = DVConstraint.createNumericConstraint(DVConstraint.ValidationType.INTEGER, DVConstraint.OperatorType.BETWEEN, "0", "10000");
                break;
            case 7:
                dvConstraint = DVConstraint.createExplicitListConstraint(dvConstraintArr);
                break;
            default:
                // 自定义内容（BB1单元格的公式）
                dvConstraint = DVConstraint.createCustomFormulaConstraint("BB1");
                break;
        }

        HSSFDataValidation dataValidation = new HSSFDataValidation(addressList, dvConstraint);
        dataValidation.createErrorBox(ResManager.loadKDString("错误提示", "PlanTplUtil_3", "pccs-placs-business"),
                ResManager.loadKDString("输入的格式不符合规范，请重新输入。", "PlanTplUtil_8", "pccs-placs-business"));
        // false keeps the in-cell drop-down arrow visible for list rules in HSSF.
        dataValidation.setSuppressDropDownArrow(false);
        if (tip != null) {
            dataValidation.createPromptBox(ResManager.loadKDString("输入提示", "PlanTplUtil_5", "pccs-placs-business"), tip);
        }
        dataValidation.setShowPromptBox(true);
        return dataValidation;
    }
}
