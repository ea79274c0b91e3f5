package kd.pccs.placs.business.utils.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.common.enums.LogicalEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

/**
 * Helper with no fields. All methods are static apart from beforeEntryF7Select and getProjectKind,
 * which need an instance, and every method works only on the view, model and records passed in.
 * The grid key "taskentity" and the field keys used throughout must match the form's metadata.
 */
public class PlanEntryUtil {

    /**
     * 从指定行往后查找，返回第一个直接子任务行的index，找不到时返回该行自身的index
     * 
     * @param view
     *            当前视图
     * @param model
     *            当前视图模型
     * @param seq
     *            行索引
     * @return 直接子任务行的index或该行自身的index
     */
    public static int getSameLevelChildIndex(IFormView view, IDataModel model, int seq) {
        // Starts with a set holding only this row's id and scans forward from the next row.
        // Because that set holds one id on the first pass, the loop always ends at row seq+1: it
        // returns seq+1 when that row's pid equals this row's id, and seq otherwise. Example: row
        // 3 has id A and row 4 has pid A, so the result is 4; if row 4 has pid B, or row 3 is the
        // last row, the result is 3.
        String parentTaskId = (String) model.getValue("id", seq);
        int lastChildIndex = seq;
        Set<String> parentIdSet = new HashSet<>();
        parentIdSet.add(parentTaskId);
        int rowCount = model.getEntryRowCount("taskentity");
        for (int i = seq + 1; i < rowCount; i++) {
            String curParentId = String.valueOf(model.getValue("pid", i));
            if (!parentIdSet.contains(curParentId)) {
                break;
            }
            String curTaskId = (String) model.getValue("id", i);
            parentIdSet.add(curTaskId);
            if (curParentId.equals(parentTaskId)) {
                lastChildIndex = i;
                break;
            }
        }
        return lastChildIndex;
    }

    /**
     * Builds a new entry object of type dt from a stored task record and saves nothing. Most
     * fields copy under the same key, but three are renamed on the way: majortype becomes
     * specialtype, parent becomes pid, and prechangetask, not pretask, fills the entry's pretask.
     */
    public static DynamicObject cloneTaskToEntry(DynamicObject task, DynamicObjectType dt) {
        DynamicObject entry = new DynamicObject(dt);
        entry.set("id", task.getPkValue());
        entry.set("name", task.getString("name"));
        entry.set("absoluteduration", task.getBigDecimal("absoluteduration"));
        entry.set("achievementnode", task.get("achievementnode"));
        entry.set("aimfinishtime", task.get("aimfinishtime"));
        entry.set("comptimedeviation", task.get("comptimedeviation"));
        entry.set("controllevel", task.get("controllevel"));
        entry.set("responsibledept", task.get("responsibledept"));
        entry.set("responsibleperson", task.get("responsibleperson"));
        entry.set("cooperationdept", task.get("cooperationdept"));
        entry.set("cooperationperson", task.get("cooperationperson"));
        entry.set("isleaf", task.get("isleaf"));
        entry.set("level", task.get("level"));
        // A root task gets pid 0; otherwise pid is the parent's primary key, so a task whose
        // parent has key 42 gets pid 42.
        entry.set("pid", task.getDynamicObject("parent") == null ? 0 : task.getDynamicObject("parent").getPkValue());
        entry.set("logical", task.get("logical"));
        entry.set("percent", task.getBigDecimal("percent"));
        entry.set("planstarttime", task.get("planstarttime"));
        entry.set("planendtime", task.get("planendtime"));
        entry.set("pretask", task.get("prechangetask"));
        entry.set("realendtime", task.get("realendtime"));
        entry.set("relativeduration", task.get("relativeduration"));
        entry.set("specialtype", task.get("majortype"));
        entry.set("number", task.get("number"));
        entry.set("tasktype", task.get("tasktype"));
        return entry;
    }

    /**
     * 编辑任务分录中的单据类F7之选择之前事件的处理
     * 
     * @param view
     * @param model
     * @param event
     */
    public void beforeEntryF7Select(IFormView view, IDataModel model, BeforeF7SelectEvent event, String appId) {
        // Narrows the picker of the field being edited in the current grid row. Each case reads a
        // companion field and turns it into a list filter: person pickers are limited to users of
        // the chosen department, department pickers to the departments of the chosen person, and
        // the special-type picker to enabled entries in the project's group. When the companion
        // value is empty, no filter is added. Apart from pretask, each filter is installed with
        // setFilter on the list filter parameter.
        String propName = event.getProperty().getName();
        int curIndex = model.getEntryCurrentRowIndex("taskentity");
        // With no current row (index below zero) a message is shown and the picker stays
        // unfiltered.
        if (curIndex < 0) {
            view.showMessage(ResManager.loadKDStringExt("当前行获取失败。", "PlanEntryUtil_5", "pccs-placs-business"));
            return;
        }
        switch (propName) {
        case "pretask":
            // 前序任务
            String taskId = (String) model.getValue("id", curIndex);
            // The predecessor picker is built from this row's task id; setPreTaskFilter returns
            // without adding a filter when that id is empty.
            setPreTaskFilter(event, taskId, appId);
            break;
        case "responsibleperson":
            // 责任人
            // 部门过滤人
            DynamicObject responsibleDept = (DynamicObject) model.getValue("responsibledept");// 获取当前任务的责任部门
            if (responsibleDept != null) {
                // The department's primary key is parsed from its text form, so it must be
                // numeric; the user ids from getAllUsersOfOrg feed an "in" filter on id.
                List<Long> userIds = UserServiceHelper
                        .getAllUsersOfOrg(Long.parseLong(responsibleDept.getPkValue().toString()));
                QFilter userFilter = new QFilter("id", "in", userIds);
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(userFilter);
            }
            break;
        case "responsibledept":
            // 人员过滤部门
            DynamicObject responsiblePreson = (DynamicObject) model
                    .getValue("responsibleperson");// 责任人
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            if (responsiblePreson != null) {
                List<Long> deptIds = UserServiceHelper
                        .getUserDepartment(Long.parseLong(responsiblePreson.getPkValue().toString()), false);
                QFilter orgFilter = new QFilter("id", "in", deptIds);
                showParameter.getListFilterParameter().setFilter(orgFilter);
            }
            // Single select is set on the department picker even when no person is chosen, so only
            // the filter depends on the person.
            showParameter.setMultiSelect(false);// 设置单选
            break;
        case "cooperationperson":
            // 协作人
            DynamicObject cooperationDept = (DynamicObject) model
                    .getValue("cooperationdept");// 获取当前任务的协作部门
            if (cooperationDept != null) {
                List<Long> userIds = UserServiceHelper
                        .getAllUsersOfOrg(Long.parseLong(cooperationDept.getPkValue().toString()));
                QFilter userFilter = new QFilter("id", "in", userIds);
                ListShowParameter showParameter2 = (ListShowParameter) event.getFormShowParameter();
                showParameter2.getListFilterParameter().setFilter(userFilter);
            }
            break;
        case "cooperationdept":
            // 人员过滤部门
            DynamicObject cooperationPreson = (DynamicObject) model
                    .getValue("cooperationperson");// 协作人
            ListShowParameter showParameter3 = (ListShowParameter) event.getFormShowParameter();
            if (cooperationPreson != null) {
                List<Long> deptIds = UserServiceHelper
                        .getUserDepartment(Long.parseLong(cooperationPreson.getPkValue().toString()), false);
                QFilter orgFilter = new QFilter("id", "in", deptIds);
                showParameter3.getListFilterParameter().setFilter(orgFilter);
            }
            showParameter3.setMultiSelect(false);// 设置单选
            break;
        case "specialtype":
            // Reads the project from the form header. The filter compares the candidate's group
            // with the project group's id as text and also requires enable to be true; no project,
            // or a project without a group, leaves the picker unfiltered.
            DynamicObject project = (DynamicObject) model.getValue("project");
            if (project != null) {
                DynamicObject projectKind = getProjectKind(project);
                if (projectKind != null) {
                    QFilter kindFilter = new QFilter("group", "=", projectKind.getString("id"));
                    QFilter enbleFilter = new QFilter("enable", "=", Boolean.TRUE);
                    ListShowParameter showParameter4 = (ListShowParameter) event.getFormShowParameter();
                    showParameter4.getListFilterParameter().setFilter(kindFilter.and(enbleFilter));
                }
            }
            break;
        default:
            break;
        }

    }

    /**
     * Returns the project's group reference; when that is null the specialtype case skips its
     * filter.
     */
    public DynamicObject getProjectKind(DynamicObject project) {
        return project.getDynamicObject("group");
    }

    /**
     * 保存分录中的任务到服务端
     * 
     * @param view
     *            当前视图
     * @param model
     *            当前视图模型
     */
    public static void saveTask(IFormView view, IDataModel model, String appId) {
        // Writes every grid row back to its stored task and saves them together. For row i it
        // loads the task by the row's id and copies the editable and schedule fields over it. The
        // keys map opposite to the grid: specialtype goes to majortype and pid to parent_id.
        // Percent and realendtime are not written. Each row costs one load call.
        int rowCount = model.getEntryRowCount("taskentity");
        DynamicObject[] savedTaskArr = new DynamicObject[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject rowObj = model.getEntryRowEntity("taskentity", i);
            String taskId = (String) model.getValue("id", i);
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId,
                    MetaDataUtil.getEntityId(appId, "task"));
            task.set("name", rowObj.getString("name"));
            task.set("number", rowObj.getString("number"));
            task.set("controllevel", rowObj.getDynamicObject("controllevel"));
            task.set("majortype", rowObj.getDynamicObject("specialtype"));
            task.set("tasktype", rowObj.getDynamicObject("tasktype"));
            task.set("absoluteduration", rowObj.getBigDecimal("absoluteduration"));
            task.set("pretask", rowObj.getDynamicObject("pretask"));
            task.set("logical", rowObj.getString("logical"));
            task.set("parent_id", rowObj.getLong("pid"));
            task.set("level", rowObj.getBigDecimal("level"));
            task.set("isleaf", rowObj.getBoolean("isleaf"));
            task.set("relativeduration", rowObj.getBigDecimal("relativeduration"));
            task.set("planstarttime", rowObj.getDate("planstarttime"));
            task.set("planendtime", rowObj.getDate("planendtime"));
            task.set("aimfinishtime", rowObj.getDate("aimfinishtime"));
            task.set("comptimedeviation", rowObj.getBigDecimal("comptimedeviation"));
            task.set("responsibleperson", rowObj.getDynamicObject("responsibleperson"));
            task.set("responsibledept", rowObj.getDynamicObject("responsibledept"));
            task.set("cooperationperson", rowObj.getDynamicObject("cooperationperson"));
            task.set("cooperationdept", rowObj.getDynamicObject("cooperationdept"));
            task.set("achievementnode", rowObj.getString("achievementnode"));
            // taskseq follows the row position, so the third row gets taskseq 3, and reordering
            // rows in the grid and saving renumbers the tasks.
            task.set("taskseq", i + 1);
            savedTaskArr[i] = task;
        }

        // One save call for the whole array after all rows are filled; if any load throws, the
        // loop stops before this point and nothing is saved.
        SaveServiceHelper.save(savedTaskArr);
    }

    /**
     * 设置当前行任务信息
     * 
     * @param view
     *            视图
     * @param model
     *            模型
     * @param task
     *            当前任务
     * @param seq
     *            行索引
     */
    public static void setRowTaskObj(IFormView view, IDataModel model, DynamicObject task, int seq) {
        // Fills row seq from a stored task. The writes sit between beginInit and endInit, so they
        // run in the model's initialization state and do not set off the change handlers that
        // would recompute dates for this row. The whole grid is then refreshed once so the values
        // show. Keys are mapped back from the task: majortype to specialtype and parent_id to pid.
        model.beginInit();
        model.setValue("name", task.getString("name"), seq);
        model.setValue("number", task.getString("number"), seq);
        model.setValue("controllevel", task.getDynamicObject("controllevel"), seq);
        model.setValue("specialtype", task.getDynamicObject("majortype"), seq);
        model.setValue("tasktype", task.getDynamicObject("tasktype"), seq);
        model.setValue("absoluteduration", task.getBigDecimal("absoluteduration"), seq);
        model.setValue("pretask", task.getDynamicObject("pretask"), seq);
        model.setValue("pid", task.get("parent_id"), seq);
        model.setValue("level", task.getBigDecimal("level"), seq);
        model.setValue("isleaf", task.getBoolean("isleaf"), seq);
        model.setValue("relativeduration", task.getBigDecimal("relativeduration"), seq);
        model.setValue("planstarttime", task.getDate("planstarttime"), seq);
        model.setValue("planendtime", task.getDate("planendtime"), seq);
        model.setValue("responsibleperson", task.getDynamicObject("responsibleperson"), seq);
        model.setValue("responsibledept", task.getDynamicObject("responsibledept"), seq);
        model.setValue("cooperationperson", task.getDynamicObject("cooperationperson"), seq);
        model.setValue("cooperationdept", task.getDynamicObject("cooperationdept"), seq);
        model.setValue("id", task.getString("id"), seq);
        model.setValue("aimfinishtime", task.getDate("aimfinishtime"), seq);
        model.setValue("comptimedeviation", task.getBigDecimal("comptimedeviation"), seq);
        model.setValue("logical", task.getString("logical"), seq);
        model.setValue("achievementnode", task.getString("achievementnode"), seq);

        model.setValue("realendtime", task.getString("realendtime"), seq);

        model.setValue("percent", task.getString("percent"), seq);

        model.endInit();
        view.updateView("taskentity");
    }

    /**
     * 设置当前行任务信息
     * 
     * @param view
     *            视图
     * @param model
     *            模型
     * @param task
     *            当前任务
     * @param seq
     *            行索引
     */
    public static void setRowTaskObjForImp(IFormView view, IDataModel model, DynamicObject task, int seq) {

        // Row filler used for imports, done in two phases. Id, name, number, the classification
        // references, achievement node, level, leaf flag and deviation are set in normal mode, so
        // any change handlers for those fields run. The schedule, link and people fields are set
        // in initialization mode, where no handlers run, and their cells are refreshed one by one
        // afterwards.
        model.setValue("id", task.getString("id"), seq);
        model.setValue("name", task.getString("name"), seq);
        model.setValue("number", task.getString("number"), seq);
        model.setValue("controllevel", task.getDynamicObject("controllevel"), seq);
        model.setValue("specialtype", task.getDynamicObject("majortype"), seq);
        model.setValue("tasktype", task.getDynamicObject("tasktype"), seq);
        model.setValue("achievementnode", task.getString("achievementnode"), seq);
        model.setValue("level", task.getBigDecimal("level"), seq);
        model.setValue("isleaf", task.getBoolean("isleaf"), seq);
        model.setValue("comptimedeviation", task.getBigDecimal("comptimedeviation"), seq);

        // From here to endInit the dates, durations, predecessor, parent and logic are set
        // together, so setting one of them does not start a recalculation from the others halfway
        // through.
        model.beginInit();
        model.setValue("absoluteduration", task.getBigDecimal("absoluteduration"), seq);
        model.setValue("planstarttime", task.getDate("planstarttime"), seq);
        model.setValue("planendtime", task.getDate("planendtime"), seq);
        model.setValue("pretask", task.getDynamicObject("pretask"), seq);
        model.setValue("pid", task.get("parent_id"), seq);
        model.setValue("logical", task.getString("logical"), seq);
        model.setValue("relativeduration", task.getBigDecimal("relativeduration"), seq);
        model.setValue("aimfinishtime", task.getDate("aimfinishtime"), seq);

        model.setValue("responsibleperson", task.getDynamicObject("responsibleperson"), seq);
        model.setValue("responsibledept", task.getDynamicObject("responsibledept"), seq);
        model.setValue("cooperationperson", task.getDynamicObject("cooperationperson"), seq);
        model.setValue("cooperationdept", task.getDynamicObject("cooperationdept"), seq);

        model.endInit();

        // Only the cells written in init mode are refreshed here; the fields set before beginInit
        // get no explicit refresh from this method.
        view.updateView("absoluteduration", seq);
        view.updateView("planstarttime", seq);
        view.updateView("planendtime", seq);
        view.updateView("pretask", seq);
        view.updateView("pid", seq);
        view.updateView("logical", seq);
        view.updateView("relativeduration", seq);
        view.updateView("aimfinishtime", seq);

        view.updateView("responsibleperson", seq);
        view.updateView("responsibledept", seq);
        view.updateView("cooperationperson", seq);
        view.updateView("cooperationdept", seq);
    }

    /**
     * 更新分录中所有行任务的预计完成时间偏差字体颜色
     * 
     * @param view
     *            当前视图
     * @param model
     *            当前视图模型
     */
    public static void updateTaskEntryComTimeDeviationColor(IFormView view, IDataModel model) {
        // Recolours the deviation cell of every row with one setCellStyle call: #00DD2C for values
        // above zero, #FF0000 below zero, and no foreground colour when the value is exactly zero.
        // Each row's comptimedeviation must be non-null, since compareTo is called on it directly.
        DynamicObjectCollection taskEntry = model.getEntryEntity("taskentity");
        EntryGrid grid = (EntryGrid) view.getControl("taskentity");
        List<CellStyle> statusStyles = new ArrayList<>(taskEntry.size());
        for (int i = 0; i < taskEntry.size(); i++) {
            BigDecimal comTimeDeviation = taskEntry.get(i)
                    .getBigDecimal("comptimedeviation");
            CellStyle statusStyle = new CellStyle();
            statusStyle.setRow(i);
            statusStyle.setFieldKey("comptimedeviation");
            if (comTimeDeviation.compareTo(BigDecimal.ZERO) > 0) {
                statusStyle.setForeColor("#00DD2C");
            } else if (comTimeDeviation.compareTo(BigDecimal.ZERO) < 0) {
                statusStyle.setForeColor("#FF0000");
            }
            statusStyles.add(statusStyle);
        }
        grid.setCellStyle(statusStyles);
    }

    /**
     * 计算预计完成时间偏差（天）并更新到视图
     * 
     * @param view
     *            当前视图
     * @param model
     *            当前视图模型
     * @param curIndex
     *            当前修改的行索引
     */
    public static void calCompTimeDeviation(IFormView view, IDataModel model, int curIndex, String appId) {
        // Works out the completion-time deviation for one row from its plan end and aim finish
        // dates and stores it. If either date is missing the field is cleared and the method
        // returns before any recolouring. With a project, the calendar day count from TaskUtil has
        // one subtracted; if that call throws a KDBizException, the message is shown as a tip and
        // the plain DateUtil count is used instead, without the subtraction. Without a project the
        // plain count is used directly.
        Date aimFinishTime = (Date) model.getValue("aimfinishtime", curIndex);
        Date planEndTime = (Date) model.getValue("planendtime", curIndex);
        DynamicObject project = (DynamicObject) model.getValue("project");
        if (aimFinishTime == null || planEndTime == null) {
            model.setValue("comptimedeviation", null, curIndex);
            return;
        }
        BigDecimal days = BigDecimal.ZERO;
        if (project != null) { // 项目不为空时，要考虑日历
            try {
                days = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), planEndTime, aimFinishTime, appId)
                        .subtract(BigDecimal.ONE);
            } catch (KDBizException e) {
                view.showTipNotification(e.getMessage());
                days = new BigDecimal(DateUtil.getDaysBetweenTwoDate(planEndTime, aimFinishTime));
            }
        } else {
            days = new BigDecimal(DateUtil.getDaysBetweenTwoDate(planEndTime, aimFinishTime));
        }
        model.setValue("comptimedeviation", days, curIndex);
        // Only this row's cell is recoloured here, and then the whole grid is refreshed.
        updateTimeDeviationColor(view, model, curIndex);
        view.updateView("taskentity");
    }

    /**
     * 更新预计完成时间偏差字体颜色
     * 
     * @param view
     * @param model
     * @param curIndex
     */
    public static void updateTimeDeviationColor(IFormView view, IDataModel model, int curIndex) {
        // Single-row version of the recolouring: #00DD2C above zero, #FF0000 below zero, and
        // "#666" at zero, whereas the all-row method sets no colour for zero. The value must be
        // non-null; calCompTimeDeviation calls this only after it has stored a number.
        BigDecimal comTimeDeviation = (BigDecimal) model.getValue("comptimedeviation", curIndex);
        EntryGrid grid = (EntryGrid) view.getControl("taskentity");
        List<CellStyle> statusStyles = new ArrayList<>();
        CellStyle statusStyle = new CellStyle();
        statusStyle.setRow(curIndex);
        statusStyle.setFieldKey("comptimedeviation");
        if (comTimeDeviation.compareTo(BigDecimal.ZERO) > 0) {
            statusStyle.setForeColor("#00DD2C");
        } else if (comTimeDeviation.compareTo(BigDecimal.ZERO) < 0) {
            statusStyle.setForeColor("#FF0000");
        } else {
            statusStyle.setForeColor("#666");
        }
        statusStyles.add(statusStyle);
        grid.setCellStyle(statusStyles);
    }

    /**
     * 根据前序任务和逻辑关系计算任务时间
     * 
     * @param view
     *            当前视图
     * @param model
     *            当前视图模型
     * @param curIndex
     *            当前修改的行索引
     */
    public static void calPlanTimeByPreTaskAndLogical(IFormView view, IDataModel model, int curIndex, String appId) {
        // Recomputes this row's plan start and end from its predecessor and the logic relation:
        // start-start, finish-start, start-finish or finish-finish. The relative duration is
        // shifted before use. When a project is set, the new dates are checked against the nearest
        // main-plan parent. Afterwards the deviation and the colours of all rows are refreshed.
        // Nothing happens without a predecessor or on an empty grid, and a logic value matching
        // none of the four cases leaves both dates as they are.
        DynamicObject preTask = (DynamicObject) model.getValue("pretask", curIndex);
        if (preTask == null) {
            return;
        }
        // The picked reference is replaced by a full load of the predecessor; if that task also
        // has a grid row, the loop below overlays the row's values, so unsaved edits there count.
        preTask = BusinessDataServiceHelper.loadSingle(preTask.getString("id"),
                MetaDataUtil.getEntityId(appId, "task"));
        int rowCount = model.getEntryRowCount("taskentity");
        if (rowCount == 0) {
            return;
        }
        // 用分录中的值更新前序任务的时间
        for (int i = 0; i < rowCount; i++) {
            String taskId = (String) model.getValue("id", i);
            // The predecessor's key is compared as text with each row id, and every matching row's
            // values are copied onto the loaded predecessor.
            if (StringUtils.equals(preTask.getPkValue() + "", taskId)) {
                setRowValToTask(view, model, preTask, i);
            }
        }
        String logical = (String) model.getValue("logical", curIndex);
        BigDecimal absDuration = (BigDecimal) model.getValue("absoluteduration",
                curIndex);
        DynamicObject project = (DynamicObject) model.getValue("project");
        BigDecimal relativeduration = (BigDecimal) model
                .getValue("relativeduration", curIndex);
        // Worked values of the shift: 2 becomes 3 and 0 becomes 1; -1 becomes 0, which is not
        // negative, so it stays 0; -3 becomes -2 and then, being negative, -3 again. The relative
        // duration must be non-null here.
        relativeduration = relativeduration.add(BigDecimal.ONE);// 排除前序任务自身一天
        if (relativeduration.floatValue() < 0) {
            relativeduration = relativeduration.subtract(BigDecimal.ONE);// 相对工期是负数的话再减一天
        }
        // All date writes for this row happen inside this init block, which closes after the last
        // logic case, so setting one date does not fire the handlers that would recompute the
        // other. The deviation is worked out only after endInit.
        model.beginInit();
        // Start-start with a project: the start is the predecessor's start moved by the shifted
        // relative duration on the project calendar, and the end is that start plus the absolute
        // duration minus one, so the start day counts toward the duration. Example: an absolute
        // duration of 5 puts the end four days after the start on the calendar.
        if (StringUtils.equals(LogicalEnum.START_START.getValue(), logical)) {
            // 开始到开始：前序的planstarttime + 相对工期 = start
            Date preTaskPlanStartTime = preTask.getDate("planstarttime");
            if (preTaskPlanStartTime != null) {
                if (project != null) {
                    try {
                        Date planStartTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(),
                                preTaskPlanStartTime, relativeduration.intValue(), appId);
                        // newCheckOutMainTaskTime returns true after it has shown a tip and
                        // cleared the named field itself, so a failed check just skips the write.
                        // The end date is computed only when the start passed.
                        if (!newCheckOutMainTaskTime(view, model, curIndex,
                                "planstarttime", planStartTime, appId)) {
                            model.setValue("planstarttime", planStartTime, curIndex);
                            // planstart + absoluteduration - 1 = planend
                            try {
                                Date planEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(),
                                        planStartTime, absDuration.intValue() - 1, appId);
                                if (!newCheckOutMainTaskTime(view, model, curIndex,
                                        "planstarttime", planEndTime, appId)) {
                                    model.setValue("planendtime", planEndTime,
                                            curIndex);
                                }
                            } catch (KDBizException e) {
                                // A KDBizException while computing the end clears planstarttime,
                                // the field set just above, and leaves planendtime as it was.
                                view.showTipNotification(e.getMessage());
                                model.setValue("planstarttime", null, curIndex);
                            }
                        }
                    } catch (KDBizException e) {
                        view.showTipNotification(e.getMessage());
                        model.setValue("planstarttime", null, curIndex);
                    }
                } else {
                    // No project: plain day arithmetic from DateUtil and no main-plan check, with
                    // the same inclusive rule for the end. Example: predecessor start on day 1,
                    // relative duration 2 (shifted to 3) and absolute duration 5 give a start on
                    // day 4 and an end on day 8.
                    Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime,
                            relativeduration.intValue());
                    model.setValue("planstarttime", planStartTime, curIndex);
                    Date planEndTime = DateUtil.getDateAfterAddDays(planStartTime, absDuration.intValue() - 1);
                    model.setValue("planendtime", planEndTime, curIndex);
                }
            }
        } else if (StringUtils.equals(LogicalEnum.FINISH_START.getValue(), logical)) {
            // 完成到开始：前序的planend + 相对工期 = start
            Date preTaskPlanEndTime = preTask.getDate("planendtime");
            // Finish-start repeats the start-start steps, anchored on the predecessor's plan end
            // instead of its start; a predecessor without a plan end leaves this row unchanged.
            if (preTaskPlanEndTime != null) {
                if (project != null) {
                    try {
                        Date planStartTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(),
                                preTaskPlanEndTime, relativeduration.intValue(), appId);
                        if (!newCheckOutMainTaskTime(view, model, curIndex,
                                "planstarttime", planStartTime, appId)) {
                            model.setValue("planstarttime", planStartTime, curIndex);
                            // planstart + absoluteduration - 1 = planend
                            try {
                                Date planEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(),
                                        planStartTime, absDuration.intValue() - 1, appId);
                                if (!newCheckOutMainTaskTime(view, model, curIndex,
                                        "planstarttime", planEndTime, appId)) {
                                    model.setValue("planendtime", planEndTime,
                                            curIndex);
                                }
                            } catch (KDBizException e) {
                                view.showTipNotification(e.getMessage());
                                model.setValue("planstarttime", null, curIndex);
                            }
                        }
                    } catch (KDBizException e) {
                        view.showTipNotification(e.getMessage());
                        model.setValue("planstarttime", null, curIndex);
                    }
                } else {
                    Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanEndTime,
                            relativeduration.intValue());
                    model.setValue("planstarttime", planStartTime, curIndex);
                    Date planEndTime = DateUtil.getDateAfterAddDays(planStartTime, absDuration.intValue() - 1);
                    model.setValue("planendtime", planEndTime, curIndex);
                }
            }
        } else if (StringUtils.equals(LogicalEnum.START_FINISH.getValue(), logical)) {
            // 开始到完成：前序的 start + 相对工期 = end
            Date preTaskPlanStartTime = preTask.getDate("planstarttime");
            // Start-finish sets the end first from the predecessor's start, then derives the start
            // backwards. On the calendar path the offset is minus the absolute duration, and on
            // the plain path it is minus the duration plus one. A KDBizException on the first
            // calendar call clears planendtime; one on the second clears planstarttime.
            if (preTaskPlanStartTime != null) {
                if (project != null) {
                    try {
                        Date planEndTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(),
                                preTaskPlanStartTime, relativeduration.intValue(), appId);
                        if (!newCheckOutMainTaskTime(view, model, curIndex,
                                "planendtime", planEndTime, appId)) {
                            model.setValue("planendtime", planEndTime, curIndex);
                            // end - absoluteduration = start
                            try {
                                Date planStartTime = TaskUtil.getDateAfterAddDays(project.getPkValue(),
                                        planEndTime, -absDuration.intValue(), appId);
                                if (!newCheckOutMainTaskTime(view, model, curIndex,
                                        "planstarttime", planStartTime, appId)) {
                                    model.setValue("planstarttime", planStartTime,
                                            curIndex);
                                }
                            } catch (KDBizException e) {
                                view.showTipNotification(e.getMessage());
                                model.setValue("planstarttime", null, curIndex);
                            }
                        }
                    } catch (KDBizException e) {
                        view.showTipNotification(e.getMessage());
                        model.setValue("planendtime", null, curIndex);
                    }
                } else {
                    Date planEndTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime,
                            relativeduration.intValue());
                    model.setValue("planendtime", planEndTime, curIndex);
                    // Plain path example: an end on day 10 with absolute duration 3 gives a start
                    // on day 10 + (1 - 3) = day 8, so days 8, 9 and 10 make up the three days.
                    Date planStartTime = DateUtil.getDateAfterAddDays(planEndTime, -absDuration.intValue() + 1);
                    model.setValue("planstarttime", planStartTime, curIndex);
                }
            }
        } else if (StringUtils.equals(LogicalEnum.FINISH_FINISH.getValue(), logical)) {
            // 完成到完成：前序的 end + 相对工期 = end
            Date preTaskPlanEndTime = preTask.getDate("planendtime");
            // Finish-finish runs the start-finish procedure anchored on the predecessor's plan
            // end.
            if (preTaskPlanEndTime != null) {
                if (project != null) {
                    try {
                        Date planEndTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(),
                                preTaskPlanEndTime, relativeduration.intValue(), appId);
                        if (!newCheckOutMainTaskTime(view, model, curIndex,
                                "planendtime", planEndTime, appId)) {
                            model.setValue("planendtime", planEndTime, curIndex);
                            // end - absoluteduration = start
                            try {
                                Date planStartTime = TaskUtil.getDateAfterAddDays(project.getPkValue(),
                                        planEndTime, -absDuration.intValue(), appId);
                                if (!newCheckOutMainTaskTime(view, model, curIndex,
                                        "planstarttime", planStartTime, appId)) {
                                    model.setValue("planstarttime", planStartTime,
                                            curIndex);
                                }
                            } catch (KDBizException e) {
                                view.showTipNotification(e.getMessage());
                                model.setValue("planstarttime", null, curIndex);
                            }
                        }
                    } catch (KDBizException e) {
                        view.showTipNotification(e.getMessage());
                        model.setValue("planendtime", null, curIndex);
                    }
                } else {
                    Date planEndTime = DateUtil.getDateAfterAddDays(preTaskPlanEndTime,
                            relativeduration.intValue());
                    model.setValue("planendtime", planEndTime, curIndex);
                    Date planStartTime = DateUtil.getDateAfterAddDays(planEndTime, -absDuration.intValue() + 1);
                    model.setValue("planstarttime", planStartTime, curIndex);
                }
            }
        }
        model.endInit();
        // After the init block the deviation calculation writes its result in normal mode; then
        // the grid is refreshed and the deviation colour of every row is rebuilt.
        calCompTimeDeviation(view, model, curIndex, appId);
        view.updateView("taskentity");
        updateTaskEntryComTimeDeviationColor(view, model);
    }

    /**
     * Same date derivation as calPlanTimeByPreTaskAndLogical, step for step, but validation goes
     * through checkOutMainTaskTime. A date outside the main-plan parent's window does not clear a
     * date field; instead it puts oldRelativeschedule back into relativeduration. The caller
     * passes the relative duration as it was before the edit, so a rejected edit returns the row
     * to that value.
     */
    public static void calMarjorPlanTimeByPreTaskAndLogical(IFormView view, IDataModel model, int curIndex,
            BigDecimal oldRelativeschedule, String appId) {
        DynamicObject preTask = (DynamicObject) model.getValue("pretask", curIndex);
        if (preTask == null) {
            return;
        }
        preTask = BusinessDataServiceHelper.loadSingle(preTask.getString("id"),
                MetaDataUtil.getEntityId(appId, "task"));
        int rowCount = model.getEntryRowCount("taskentity");
        if (rowCount == 0) {
            return;
        }
        // 用分录中的值更新前序任务的时间
        for (int i = 0; i < rowCount; i++) {
            String taskId = (String) model.getValue("id", i);
            if (StringUtils.equals(preTask.getPkValue() + "", taskId)) {
                setRowValToTask(view, model, preTask, i);
            }
        }
        String logical = (String) model.getValue("logical", curIndex);
        BigDecimal absDuration = (BigDecimal) model.getValue("absoluteduration",
                curIndex);
        DynamicObject project = (DynamicObject) model.getValue("project");
        BigDecimal relativeduration = (BigDecimal) model
                .getValue("relativeduration", curIndex);
        relativeduration = relativeduration.add(BigDecimal.ONE);// 排除前序任务自身一天
        if (relativeduration.floatValue() < 0) {
            relativeduration = relativeduration.subtract(BigDecimal.ONE);// 相对工期是负数的话再减一天
        }
        model.beginInit();
        if (StringUtils.equals(LogicalEnum.START_START.getValue(), logical)) {
            // 开始到开始：前序的planstarttime + 相对工期 = start
            Date preTaskPlanStartTime = preTask.getDate("planstarttime");
            if (preTaskPlanStartTime != null) {
                if (project != null) {
                    try {
                        Date planStartTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(),
                                preTaskPlanStartTime, relativeduration.intValue(), appId);
                        if (!checkOutMainTaskTime(view, model, curIndex,
                                "planstarttime", planStartTime, oldRelativeschedule,
                                appId)) {
                            model.setValue("planstarttime", planStartTime, curIndex);
                            // planstart + absoluteduration - 1 = planend
                            try {
                                Date planEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(),
                                        planStartTime, absDuration.intValue() - 1, appId);
                                if (!checkOutMainTaskTime(view, model, curIndex,
                                        "planstarttime", planEndTime,
                                        oldRelativeschedule, appId)) {
                                    model.setValue("planendtime", planEndTime,
                                            curIndex);
                                }
                            } catch (KDBizException e) {
                                view.showTipNotification(e.getMessage());
                                model.setValue("planstarttime", null, curIndex);
                            }
                        }
                    } catch (KDBizException e) {
                        view.showTipNotification(e.getMessage());
                        model.setValue("planstarttime", null, curIndex);
                    }
                } else {
                    Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime,
                            relativeduration.intValue());
                    model.setValue("planstarttime", planStartTime, curIndex);
                    Date planEndTime = DateUtil.getDateAfterAddDays(planStartTime, absDuration.intValue() - 1);
                    model.setValue("planendtime", planEndTime, curIndex);
                }
            }
        } else if (StringUtils.equals(LogicalEnum.FINISH_START.getValue(), logical)) {
            // 完成到开始：前序的planend + 相对工期 = start
            Date preTaskPlanEndTime = preTask.getDate("planendtime");
            if (preTaskPlanEndTime != null) {
                if (project != null) {
                    try {
                        Date planStartTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(),
                                preTaskPlanEndTime, relativeduration.intValue(), appId);
                        if (!checkOutMainTaskTime(view, model, curIndex,
                                "planstarttime", planStartTime, oldRelativeschedule,
                                appId)) {
                            model.setValue("planstarttime", planStartTime, curIndex);
                            // planstart + absoluteduration - 1 = planend
                            try {
                                Date planEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(),
                                        planStartTime, absDuration.intValue() - 1, appId);
                                if (!checkOutMainTaskTime(view, model, curIndex,
                                        "planstarttime", planEndTime,
                                        oldRelativeschedule, appId)) {
                                    model.setValue("planendtime", planEndTime,
                                            curIndex);
                                }
                            } catch (KDBizException e) {
                                view.showTipNotification(e.getMessage());
                                model.setValue("planstarttime", null, curIndex);
                            }
                        }
                    } catch (KDBizException e) {
                        view.showTipNotification(e.getMessage());
                        model.setValue("planstarttime", null, curIndex);
                    }
                } else {
                    Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanEndTime,
                            relativeduration.intValue());
                    model.setValue("planstarttime", planStartTime, curIndex);
                    Date planEndTime = DateUtil.getDateAfterAddDays(planStartTime, absDuration.intValue() - 1);
                    model.setValue("planendtime", planEndTime, curIndex);
                }
            }
        } else if (StringUtils.equals(LogicalEnum.START_FINISH.getValue(), logical)) {
            // 开始到完成：前序的 start + 相对工期 = end
            Date preTaskPlanStartTime = preTask.getDate("planstarttime");
            if (preTaskPlanStartTime != null) {
                if (project != null) {
                    try {
                        Date planEndTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(),
                                preTaskPlanStartTime, relativeduration.intValue(), appId);
                        if (!checkOutMainTaskTime(view, model, curIndex,
                                "planendtime", planEndTime, oldRelativeschedule,
                                appId)) {
                            model.setValue("planendtime", planEndTime, curIndex);
                            // end - absoluteduration = start
                            try {
                                Date planStartTime = TaskUtil.getDateAfterAddDays(project.getPkValue(),
                                        planEndTime, -absDuration.intValue(), appId);
                                if (!checkOutMainTaskTime(view, model, curIndex,
                                        "planstarttime", planStartTime,
                                        oldRelativeschedule, appId)) {
                                    model.setValue("planstarttime", planStartTime,
                                            curIndex);
                                }
                            } catch (KDBizException e) {
                                view.showTipNotification(e.getMessage());
                                model.setValue("planstarttime", null, curIndex);
                            }
                        }
                    } catch (KDBizException e) {
                        view.showTipNotification(e.getMessage());
                        model.setValue("planendtime", null, curIndex);
                    }
                } else {
                    Date planEndTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime,
                            relativeduration.intValue());
                    model.setValue("planendtime", planEndTime, curIndex);
                    Date planStartTime = DateUtil.getDateAfterAddDays(planEndTime, -absDuration.intValue() + 1);
                    model.setValue("planstarttime", planStartTime, curIndex);
                }
            }
        } else if (StringUtils.equals(LogicalEnum.FINISH_FINISH.getValue(), logical)) {
            // 完成到完成：前序的 end + 相对工期 = end
            Date preTaskPlanEndTime = preTask.getDate("planendtime");
            if (preTaskPlanEndTime != null) {
                if (project != null) {
                    try {
                        Date planEndTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(),
                                preTaskPlanEndTime, relativeduration.intValue(), appId);
                        if (!checkOutMainTaskTime(view, model, curIndex,
                                "planendtime", planEndTime, oldRelativeschedule,
                                appId)) {
                            model.setValue("planendtime", planEndTime, curIndex);
                            // end - absoluteduration = start
                            try {
                                Date planStartTime = TaskUtil.getDateAfterAddDays(project.getPkValue(),
                                        planEndTime, -absDuration.intValue(), appId);
                                if (!checkOutMainTaskTime(view, model, curIndex,
                                        "planstarttime", planStartTime,
                                        oldRelativeschedule, appId)) {
                                    model.setValue("planstarttime", planStartTime,
                                            curIndex);
                                }
                            } catch (KDBizException e) {
                                view.showTipNotification(e.getMessage());
                                model.setValue("planstarttime", null, curIndex);
                            }
                        }
                    } catch (KDBizException e) {
                        view.showTipNotification(e.getMessage());
                        model.setValue("planendtime", null, curIndex);
                    }
                } else {
                    Date planEndTime = DateUtil.getDateAfterAddDays(preTaskPlanEndTime,
                            relativeduration.intValue());
                    model.setValue("planendtime", planEndTime, curIndex);
                    Date planStartTime = DateUtil.getDateAfterAddDays(planEndTime, -absDuration.intValue() + 1);
                    model.setValue("planstarttime", planStartTime, curIndex);
                }
            }
        }
        model.endInit();
        calCompTimeDeviation(view, model, curIndex, appId);
        view.updateView("taskentity");
        updateTaskEntryComTimeDeviationColor(view, model);
    }

    /**
     * 校验当前任务是否违反了父任务是主项任务且父任务时间变化了的规则，校验失败时清空对应时间字段
     * 
     * @param view
     *            表单视图
     * @param model
     *            当前视图模型
     * @param curIndex
     *            需要修改的行索引
     * @param timeField
     *            时间字段名
     * @param newTime
     *            修改后的时间
     * @return true：校验失败，false校验成功
     */
    private static boolean newCheckOutMainTaskTime(IFormView view, IDataModel model, int curIndex, String timeField,
            Date newTime, String appId) {
        // Reports a violation (true) only for a task whose plan type is MAJORPLAN and whose
        // nearest main-plan parent, found by TaskUtil, has the MAINPLAN type; every other case
        // returns false. The task is loaded by the row id with only belongplantype selected. A
        // null newTime passes.
        if (newTime == null) {
            return false;
        }
        String taskId = (String) model.getValue("id", curIndex);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId,
                MetaDataUtil.getEntityId(appId, "task"), "belongplantype");
        DynamicObject belongPlanType = task.getDynamicObject("belongplantype");
        if (belongPlanType != null) {
            String planType = belongPlanType.getString("plantype");
            if (StringUtils.equals(PlanTypeEnum.MAJORPLAN.getValue(), planType)) {
                // 任务也是专项类型任务
                // 任务父任务是不是主计划的任务 有的话 任务的开始和结束时间都要在父任务的开始和结束时间区间内
                DynamicObject sourceParentTask = TaskUtil.getNearestMainPlanParentTask(task, appId);
                // The parent returned here is used without a null check, so for MAJORPLAN tasks
                // the lookup has to return a task.
                DynamicObject sourceParentBelongPlanType = sourceParentTask
                        .getDynamicObject("belongplantype");
                if (sourceParentBelongPlanType != null) {
                    String sourceTaskPlanType = sourceParentBelongPlanType.getString("plantype");
                    if (StringUtils.equals(PlanTypeEnum.MAINPLAN.getValue(), sourceTaskPlanType)) {
                        // 父任务是主计划类型的任务
                        Date sourceTaskPlanStartTime = sourceParentTask.getDate("planstarttime"); // 获取 源任务的（父任务）的计划开始时间
                        Date sourceTaskPlanEndTime = sourceParentTask.getDate("planendtime"); // 获取 源任务的（父任务）的计划结束时间
                        // Both bounds are checked whatever the field: an end date before the
                        // parent's start, or a start date after the parent's end, also fails. The
                        // comparisons are strict, so a date equal to a bound passes, and a bound
                        // left empty on the parent is not checked. On failure a tip is shown and
                        // timeField in this row is cleared.
                        if (sourceTaskPlanStartTime != null && newTime.before(sourceTaskPlanStartTime)) { // 任务开始时间 早于
                                                                                                          // 父任务的开始时间
                            view.showTipNotification(ResManager.loadKDString(
                                    "专项任务的时间不能早于主项任务的开始时间，请重新调整。",
                                    "PlanEntryUtil_6", "pccs-placs-business"));
                            model.setValue(timeField, null, curIndex);
                            return true;
                        }
                        if (sourceTaskPlanEndTime != null && newTime.after(sourceTaskPlanEndTime)) { // 任务的完成时间 晚于 父任务的完成时间
                            view.showTipNotification(ResManager.loadKDString(
                                    "专项任务时间不能晚于主项的任务的完成时间，请重新调整。",
                                    "PlanEntryUtil_7", "pccs-placs-business"));
                            model.setValue(timeField, null, curIndex);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 校验当前任务是否违反了父任务是主项任务且父任务时间变化了的规则
     * 
     * @param view
     *            表单视图
     * @param model
     *            当前视图模型
     * @param curIndex
     *            需要修改的行索引
     * @param timeField
     *            时间字段名
     * @param newTime
     *            修改后的时间
     * @param oldRelativeschedule
     *            修改前相对工期
     * @return true：校验失败，false校验成功
     */
    private static boolean checkOutMainTaskTime(IFormView view, IDataModel model, int curIndex, String timeField,
            Date newTime, BigDecimal oldRelativeschedule, String appId) {
        // Same rule and lookups as newCheckOutMainTaskTime, but a failure restores
        // relativeduration in this row to oldRelativeschedule instead of clearing a date;
        // timeField is not used.
        if (newTime == null) {
            return false;
        }
        String taskId = (String) model.getValue("id", curIndex);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId,
                MetaDataUtil.getEntityId(appId, "task"), "belongplantype");
        DynamicObject belongPlanType = task.getDynamicObject("belongplantype");
        if (belongPlanType != null) {
            String planType = belongPlanType.getString("plantype");
            if (StringUtils.equals(PlanTypeEnum.MAJORPLAN.getValue(), planType)) {
                // 任务也是专项类型任务
                // 任务父任务是不是主计划的任务 有的话 任务的开始和结束时间都要在父任务的开始和结束时间区间内
                DynamicObject sourceParentTask = TaskUtil.getNearestMainPlanParentTask(task, appId);
                DynamicObject sourceParentBelongPlanType = sourceParentTask
                        .getDynamicObject("belongplantype");
                if (sourceParentBelongPlanType != null) {
                    String sourceTaskPlanType = sourceParentBelongPlanType.getString("plantype");
                    if (StringUtils.equals(PlanTypeEnum.MAINPLAN.getValue(), sourceTaskPlanType)) {
                        // 父任务是主计划类型的任务
                        Date sourceTaskPlanStartTime = sourceParentTask.getDate("planstarttime"); // 获取 源任务的（父任务）的计划开始时间
                        Date sourceTaskPlanEndTime = sourceParentTask.getDate("planendtime"); // 获取 源任务的（父任务）的计划结束时间
                        if (sourceTaskPlanStartTime != null && newTime.before(sourceTaskPlanStartTime)) { // 任务开始时间 早于
                                                                                                          // 父任务的开始时间
                            view.showTipNotification(ResManager.loadKDString(
                                    "专项任务的时间不能早于主项任务的开始时间，请重新调整。",
                                    "PlanEntryUtil_6", "pccs-placs-business"));
                            model.setValue("relativeduration", oldRelativeschedule, curIndex);
                            return true;
                        }
                        if (sourceTaskPlanEndTime != null && newTime.after(sourceTaskPlanEndTime)) { // 任务的完成时间 晚于 父任务的完成时间
                            view.showTipNotification(ResManager.loadKDString(
                                    "专项任务时间不能晚于主项的任务的完成时间，请重新调整。",
                                    "PlanEntryUtil_7", "pccs-placs-business"));
                            model.setValue("relativeduration", oldRelativeschedule, curIndex);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 计算时间
     * 
     * @param view
     *            当前视图
     * @param model
     *            当前视图模型
     * @param curIndex
     *            当前修改行索引
     * @param changeField
     *            当前修改字段
     */
    public static void calPlanTime(IFormView view, IDataModel model, int curIndex, String changeField, String appId) {
        // Keeps the start, end and absolute duration of one row consistent after the user edits
        // the field named by changeField. This method has no plain-date path: without a header
        // project it throws a KDBizException before the switch. Each branch computes in init mode
        // and validates a new date with newCheckOutMainTaskTime; when the check fails, it ends
        // init and returns with the field already cleared.
        Date planStartTime = (Date) model.getValue("planstarttime", curIndex);
        BigDecimal absoluteDuration = (BigDecimal) model.getValue("absoluteduration", curIndex);
        Date planEndTime = (Date) model.getValue("planendtime", curIndex);
        DynamicObject project = (DynamicObject) model.getValue("project");
        if (project == null) {
            throw new KDBizException(ResManager.loadKDString("请选择项目。", "PlanEntryUtil_3",
                    "pccs-placs-business"));
        }
        switch (changeField) {
        case "absoluteduration":
            DynamicObject preTask = (DynamicObject) model.getValue("pretask", curIndex);
            String logical = (String) model.getValue("logical", curIndex);
            // A predecessor with finish-finish or start-finish logic pins the end date, so a new
            // duration moves the start: the start becomes the end minus the duration on the
            // project calendar. Otherwise the start is the anchor and the end becomes the start
            // plus the duration minus one; with no start but an end, the start is derived from the
            // end. With neither date nothing changes. The duration must be non-null in these
            // paths.
            if (preTask != null && (StringUtils.equals(LogicalEnum.FINISH_FINISH.getValue(), logical)
                    || StringUtils.equals(LogicalEnum.START_FINISH.getValue(), logical))) {
                // 结束 开始
                if (planEndTime != null) {
                    model.beginInit();
                    Date newPlanStartTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planEndTime,
                            -absoluteDuration.intValue(), appId);
                    // 校验
                    if (newCheckOutMainTaskTime(view, model, curIndex, "planstarttime", newPlanStartTime,
                            appId)) {
                        model.endInit();
                        return;
                    }
                    model.setValue("planstarttime", newPlanStartTime, curIndex);
                    model.endInit();
                    view.updateView("taskentity");
                }
            } else {
                // 开始 结束
                if (planStartTime != null) {
                    model.beginInit();
                    Date newPlanEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planStartTime,
                            absoluteDuration.intValue() - 1, appId);
                    // 校验
                    if (newCheckOutMainTaskTime(view, model, curIndex, "planendtime", newPlanEndTime,
                            appId)) {
                        model.endInit();
                        return;
                    }
                    model.setValue("planendtime", newPlanEndTime, curIndex);
                    // Here the deviation is recomputed inside the init block because the end date
                    // has changed; the branches that move the start leave it alone.
                    calCompTimeDeviation(view, model, curIndex, appId);
                    model.endInit();
                    view.updateView("taskentity");
                } else if (planEndTime != null) {
                    model.beginInit();
                    Date newPlanStartTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planEndTime,
                            -absoluteDuration.intValue(), appId);
                    // 校验
                    if (newCheckOutMainTaskTime(view, model, curIndex, "planstarttime", newPlanStartTime,
                            appId)) {
                        model.endInit();
                        return;
                    }
                    model.setValue("planstarttime", newPlanStartTime, curIndex);
                    model.endInit();
                    view.updateView("taskentity");
                }
            }
            break;
        // A new end date with a start present recomputes the duration as the calendar day count
        // between the two dates. Without a start but with a positive duration, the start is moved
        // back from the end instead. With no start and a zero or missing duration, the row stays
        // as it is.
        case "planendtime":
            // 更新绝对工期
            if (planStartTime != null) {
                model.beginInit();
                BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(),
                        planStartTime, planEndTime, appId);
                model.setValue("absoluteduration", newAbsoluteDuration, curIndex);
                model.endInit();
                view.updateView("taskentity");
            } else if (absoluteDuration != null && absoluteDuration.compareTo(BigDecimal.ZERO) > 0) {
                // 更新开始时间
                model.beginInit();
                Date newPlanStartTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planEndTime,
                        -absoluteDuration.intValue(), appId);
                // 校验
                if (newCheckOutMainTaskTime(view, model, curIndex, "planstarttime", newPlanStartTime,
                        appId)) {
                    model.endInit();
                    return;
                }
                model.setValue("planstarttime", newPlanStartTime, curIndex);
                model.endInit();
                view.updateView("taskentity");
            }
            break;
        // With a finish-finish or start-finish predecessor the end stays fixed and a new start
        // changes the duration. Otherwise a zero duration is recomputed from the two dates, and a
        // positive duration moves the end. Example: duration 3 and a new start put the end two
        // days after it on the project calendar.
        case "planstarttime":
            DynamicObject preTask1 = (DynamicObject) model.getValue("pretask", curIndex);
            String logical1 = (String) model.getValue("logical", curIndex);
            if (preTask1 != null && (StringUtils.equals(LogicalEnum.START_FINISH.getValue(), logical1)
                    || StringUtils.equals(LogicalEnum.FINISH_FINISH.getValue(), logical1))) {
                // 开始 结束
                preTask1 = BusinessDataServiceHelper.loadSingle(preTask1.getString("id"),
                        MetaDataUtil.getEntityId(appId, "task"));
                if (planEndTime != null) {
                    model.beginInit();
                    BigDecimal newAbsoluteDuration1 = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(),
                            planStartTime, planEndTime, appId);
                    model.setValue("absoluteduration", newAbsoluteDuration1, curIndex);
                    model.endInit();
                    view.updateView("taskentity");
                }
            } else if (absoluteDuration != null && absoluteDuration.compareTo(BigDecimal.ZERO) == 0) {
                // 开始时间 相对工期 如果绝对工期是0 那么planstarttime改变 更新绝对工期
                if (planEndTime != null) {
                    model.beginInit();
                    BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(),
                            planStartTime, planEndTime, appId);
                    model.setValue("absoluteduration", newAbsoluteDuration, curIndex);
                    model.endInit();
                    view.updateView("taskentity");
                }
            } else if (absoluteDuration != null && absoluteDuration.compareTo(BigDecimal.ZERO) > 0) {
                // 开始时间 相对工期 如果绝对工期不是0 那么planstarttime改变 更新需要更新结束时间
                model.beginInit();
                // Positive duration: the end moves to the start plus the duration minus one, after
                // the main-plan check, and the deviation is recomputed inside the init block.
                Date newPlanEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planStartTime,
                        absoluteDuration.intValue() - 1, appId);
                // 校验
                if (newCheckOutMainTaskTime(view, model, curIndex, "planendtime", newPlanEndTime,
                        appId)) {
                    model.endInit();
                    return;
                }
                model.setValue("planendtime", newPlanEndTime, curIndex);
                calCompTimeDeviation(view, model, curIndex, appId);
                model.endInit();
                view.updateView("taskentity");
            }
            break;
        default:
            break;
        }
    }

    /**
     * 修改相关任务时间
     * 
     * @param view
     *            表单视图
     * @param model
     *            当前视图模型
     */
    public static void updateEntryTaskTimeWhenCalModify(IFormView view, IDataModel model, String appId) {
        // Recomputes the end dates of a group of rows, cascades the changes and saves them. The
        // group depends on the plan type of the header's majortype: MAINPLAN takes every row, and
        // MAJORPLAN takes only rows whose task belongs to a MAJORPLAN type. Any other type, or no
        // majortype, leaves the group empty, so only an empty save and a refresh follow. Each
        // selected task is loaded, overlaid with its row values, and mapped to its row index so
        // results can be written back.
        int rowCount = model.getEntryRowCount("taskentity");
        if (rowCount == 0) {
            return;
        }
        Map<String, Integer> taskIdIndexMap = new HashMap<>(); // taskId -> index 映射
        List<DynamicObject> referTaskList = new ArrayList<>(); // 需要更新的任务
        DynamicObject majorType = model.getDataEntity().getDynamicObject("majortype");
        if (majorType != null) {
            majorType = BusinessDataServiceHelper.loadSingle(majorType.getPkValue(),
                    appId + "_" + "majortype");
            String planType = majorType.getString("plantype");
            if (StringUtils.equals(PlanTypeEnum.MAINPLAN.getValue(), planType)) {
                // 主计划类型的 全部任务
                for (int i = 0; i < rowCount; i++) {
                    String taskId = (String) model.getValue("id", i);
                    DynamicObject rowTask = BusinessDataServiceHelper.loadSingle(taskId,
                            MetaDataUtil.getEntityId(appId, "task"));
                    setRowValToTask(view, model, rowTask, i);
                    referTaskList.add(rowTask);
                    taskIdIndexMap.put(taskId, i);
                }
            } else if (StringUtils.equals(PlanTypeEnum.MAJORPLAN.getValue(), planType)) {
                // 专项计划类型的 任务的所属计划是专项计划的任务
                for (int i = 0; i < rowCount; i++) {
                    String taskId = (String) model.getValue("id", i);
                    DynamicObject rowTask = BusinessDataServiceHelper.loadSingle(taskId,
                            MetaDataUtil.getEntityId(appId, "task"));
                    DynamicObject belongPlanType = rowTask.getDynamicObject("belongplantype");
                    if (belongPlanType != null) {
                        String taskBelongPlanType = belongPlanType.getString("plantype");
                        if (StringUtils.equals(PlanTypeEnum.MAJORPLAN.getValue(), taskBelongPlanType)) {
                            // 专项计划类型的任务
                            setRowValToTask(view, model, rowTask, i);
                            referTaskList.add(rowTask);
                            taskIdIndexMap.put(taskId, i);
                        }
                    }
                }
            }
        }
        DynamicObject[] referTaskArr = referTaskList.toArray(new DynamicObject[referTaskList.size()]);
        // 更新planendtime和comptimedeviation
        DynamicObject prObject = (DynamicObject) model.getValue("project");
        for (int i = 0; i < referTaskArr.length; i++) {
            Date planStartTime = referTaskArr[i].getDate("planstarttime");
            BigDecimal absoluteDuration = referTaskArr[i].getBigDecimal("absoluteduration");
            // For each task the end is the start plus the duration minus one on the project
            // calendar, so the project, the start and the duration must all be set. Example:
            // duration 4 puts the end three days after the start.
            Date planEndTime = TaskUtil.getDateAfterAddDays(prObject.getPkValue(), planStartTime,
                    absoluteDuration.intValue() - 1, appId);
            // When the check fails it has already cleared planendtime in the grid row; the task
            // then gets no end, no aim finish and deviation 0. On success the deviation is the
            // calendar day count from the end to the aim finish minus one, the same rule as in
            // calCompTimeDeviation.
            if (newCheckOutMainTaskTime(view, model, taskIdIndexMap.get(referTaskArr[i].getString("id")),
                    "planendtime", planEndTime, appId)) {
                // 校验失败
                referTaskArr[i].set("planendtime", null);
                referTaskArr[i].set("aimfinishtime", null);
                referTaskArr[i].set("comptimedeviation", 0);
            } else {
                // 校验成功
                referTaskArr[i].set("planendtime", planEndTime);
                Date aimEndTime = referTaskArr[i].getDate("aimfinishtime");
                BigDecimal compTimeDeviation = TaskUtil.getDaysBetweenTwoDate(prObject.getPkValue(), planEndTime,
                        aimEndTime, appId).subtract(BigDecimal.ONE);
                referTaskArr[i].set("comptimedeviation", compTimeDeviation);
            }
        }
        // 更新后序任务和父任务的时间
        for (int i = 0; i < referTaskArr.length; i++) {
            // Each task in turn is handed to the successor and parent cascades together with the
            // full array. The write-back below reads its values from these same objects.
            TaskUtil.updataAfterTaskTime(referTaskArr, referTaskArr[i], appId);
            TaskUtil.updateParentTaskTime(referTaskArr, referTaskArr[i], appId);
        }
        // Five fields go back to each task's own row through the id-to-index map; every task in
        // the array has an entry because both were filled in the same loop.
        for (DynamicObject taskObj : referTaskArr) {
            String taskId = taskObj.getString("id");
            int index = taskIdIndexMap.get(taskId);
            model.beginInit();
            model.setValue("absoluteduration", taskObj.get("absoluteduration"),
                    index);
            model.setValue("planstarttime", taskObj.get("planstarttime"), index);
            model.setValue("planendtime", taskObj.get("planendtime"), index);
            model.setValue("aimfinishtime", taskObj.get("aimfinishtime"), index);
            model.setValue("comptimedeviation", taskObj.get("comptimedeviation"),
                    index);
            model.endInit();
        }
        // This method saves the adjusted tasks before refreshing the grid; updateReferTaskTime
        // only updates the grid.
        SaveServiceHelper.save(referTaskArr);
        view.updateView("taskentity");
    }

    /**
     * 更新相关任务时间（项目日历下）
     * 
     * @param view
     *            当前视图
     * @param model
     *            当前视图模型
     * @param task
     *            当前修改任务
     * @param appId
     */
    public static void updateReferTaskTime(IFormView view, IDataModel model, DynamicObject task, String appId) {
        // Cascades a change of one task to related tasks across the whole grid without saving.
        // Every row's task is loaded and overlaid with the row values first, so the cascade works
        // on what the user sees. Afterwards the five schedule fields of every row are rewritten in
        // init mode and their cells refreshed. If two rows share an id, the map keeps the later
        // row's index.
        int rowCount = model.getEntryRowCount("taskentity");
        if (rowCount == 0) {
            return;
        }
        Map<String, Integer> taskIdIndexMap = new HashMap<>(rowCount);
        DynamicObject[] referTaskArr = new DynamicObject[rowCount];
        for (int i = 0; i < rowCount; i++) {
            String taskId = (String) model.getValue("id", i);
            DynamicObject rowTask = BusinessDataServiceHelper.loadSingle(taskId,
                    MetaDataUtil.getEntityId(appId, "task"));
            referTaskArr[i] = rowTask;
            PlanEntryUtil.setRowValToTask(view, model, rowTask, i);
            taskIdIndexMap.put(taskId, i);
        }
        // task is passed on as the caller gave it; only the array elements are written back to the
        // grid, so changes made to task reach the grid only if it is one of those objects.
        TaskUtil.updataAfterTaskTime(referTaskArr, task, appId);
        TaskUtil.updateParentTaskTime(referTaskArr, task, appId);
        // Every row is written back, each in its own init block, and its five cells are refreshed
        // one by one.
        for (DynamicObject taskObj : referTaskArr) {
            String taskId = taskObj.getString("id");
            int index = taskIdIndexMap.get(taskId);
            model.beginInit();
            model.setValue("absoluteduration", taskObj.get("absoluteduration"),
                    index);
            model.setValue("planstarttime", taskObj.get("planstarttime"), index);
            model.setValue("planendtime", taskObj.get("planendtime"), index);
            model.setValue("aimfinishtime", taskObj.get("aimfinishtime"), index);
            model.setValue("comptimedeviation", taskObj.get("comptimedeviation"),
                    index);
            model.endInit();
            view.updateView("absoluteduration", index);
            view.updateView("planstarttime", index);
            view.updateView("planendtime", index);
            view.updateView("aimfinishtime", index);
            view.updateView("comptimedeviation", index);
        }
    }

    /**
     * 更新相关任务时间（多级树型）
     * 
     * @param view
     *            当前视图
     * @param model
     *            当前视图模型
     * @param task
     *            当前任务
     * @param appId
     */
    public static void updateReferTaskTimeForTreeGrade(IFormView view, IDataModel model, DynamicObject task,
            String appId) {
        // Same flow as updateReferTaskTime, with one extra step before the cascade: checkPreTask
        // drops invalid predecessor links from the loaded tasks and saves those tasks, so the
        // cascade no longer follows them.
        int rowCount = model.getEntryRowCount("taskentity");
        if (rowCount == 0) {
            return;
        }
        Map<String, Integer> taskIdIndexMap = new HashMap<>(rowCount);
        DynamicObject[] referTaskArr = new DynamicObject[rowCount];

        for (int i = 0; i < rowCount; i++) {
            String taskId = (String) model.getValue("id", i);
            DynamicObject rowTask = BusinessDataServiceHelper.loadSingle(taskId,
                    MetaDataUtil.getEntityId(appId, "task"));
            PlanEntryUtil.setRowValToTask(view, model, rowTask, i);
            referTaskArr[i] = rowTask;
            taskIdIndexMap.put(taskId, i);
        }
        // 检查所有任务的前序任务是否合法
        checkPreTask(view, Arrays.asList(referTaskArr), appId);
        TaskUtil.updataAfterTaskTime(referTaskArr, task, appId);
        TaskUtil.updateParentTaskTime(referTaskArr, task, appId);
        for (DynamicObject taskObj : referTaskArr) {
            String taskId = taskObj.getString("id");
            int index = taskIdIndexMap.get(taskId);
            model.beginInit();
            model.setValue("absoluteduration", taskObj.get("absoluteduration"),
                    index);
            model.setValue("planstarttime", taskObj.get("planstarttime"), index);
            model.setValue("planendtime", taskObj.get("planendtime"), index);
            model.setValue("aimfinishtime", taskObj.get("aimfinishtime"), index);
            model.setValue("comptimedeviation", taskObj.get("comptimedeviation"),
                    index);
            model.endInit();
            view.updateView("absoluteduration", index);
            view.updateView("planstarttime", index);
            view.updateView("planendtime", index);
            view.updateView("aimfinishtime", index);
            view.updateView("comptimedeviation", index);
        }
    }

    /**
     * For each task with a predecessor, the link is invalid when the predecessor is the task
     * itself, is found among its ancestors, or is found by the successor walk. An invalid link has
     * pretask and logic cleared on the in-memory task. The scan changes the list as it goes, so
     * later checks in the same pass see links that have already been cleared.
     */
    private static void checkPreTask(IFormView view, List<DynamicObject> taskList, String appId) {
        for (int i = 0; i < taskList.size(); i++) {
            DynamicObject task = taskList.get(i);
            DynamicObject preTask = task.getDynamicObject("pretask");
            if (preTask != null) {
                boolean flag = false;
                // 看看当前任务的前序是不是自己的父
                boolean flag1 = preTaskIdInParentIds(view, taskList, preTask.getString("id"), task, appId);
                // 看看当前任务的前序是不是自己的后序
                boolean flag2 = preTaskIdInAfterTaskIds(taskList, preTask.getString("id"), task);
                // A task naming itself as predecessor is the third invalid case, found by
                // comparing ids as text.
                if (task.getString("id").equals(preTask.getString("id"))) {
                    flag = true;
                }

                if (flag || flag1 || flag2) {
                    // 当前任务的前序是自己、自己的父或者自己的后序，清除前序任务和逻辑关系
                    task.set("pretask", null);
                    task.set("logical", null);
                    // Each invalid task is saved on its own as soon as it is found, so tasks saved
                    // earlier stay saved if a later save fails.
                    SaveServiceHelper.save(new DynamicObject[] { task });
                }
            }
        }
    }

    /**
     * 查看任务的前序是否是自己的父任务
     * 
     * @param taskList
     *            所有任务
     * @param preTaskId
     *            当前任务的前序id
     * @param task
     *            当前任务
     * @return true：是自己的父任务，false：不是
     */
    private static boolean preTaskIdInParentIds(IFormView view, List<DynamicObject> taskList, String preTaskId,
            DynamicObject task, String appId) {
        // Climbs the parent chain from the task and returns true as soon as an ancestor's id
        // equals preTaskId. At each level it prefers the matching object in taskList, which
        // carries values overlaid from the grid, and loads the stored task only when the list has
        // none. A task without a parent gives false at once. The view argument is not used.
        if (task == null || task.getDynamicObject("parent") == null) {
            return false;
        }
        DynamicObject parentTask = task.getDynamicObject("parent");
        while (parentTask != null) {
            boolean hasUpdate = false;
            // Linear search of the list at each level, so the cost grows with the list size times
            // the depth of the tree.
            for (DynamicObject taskObject : taskList) {
                if (taskObject.getString("id").equals(parentTask.getString("id"))) {
                    parentTask = taskObject;
                    hasUpdate = true;
                    break;
                }
            }
            // A parent missing from the list is loaded in full; the loop ends at the first listed
            // or loaded task that has no parent.
            if (!hasUpdate) {
                parentTask = BusinessDataServiceHelper.loadSingle(parentTask.getString("id"),
                        MetaDataUtil.getEntityId(appId, "task"));
            }
            if (preTaskId.equals(parentTask.getString("id"))) {
                return true;
            }
            parentTask = parentTask.getDynamicObject("parent");
        }
        return false;
    }

    /**
     * 查看任务的前序是否是自己后序任务
     * 
     * @param taskList
     *            所有任务
     * @param preTaskId
     *            当前任务的前序id
     * @param task
     *            当前任务
     * @return true：是自己的后序，false：不是
     */
    private static boolean preTaskIdInAfterTaskIds(List<DynamicObject> taskList, String preTaskId,
            DynamicObject task) {
        // Recursive walk over successors: at each level it visits every task in the list whose
        // pretask points at the given task, compares preTaskId with the id of that pointed-at
        // task, and then repeats from the successor. It returns true on the first match and false
        // when the chain ends or task is null.
        if (null == task) {
            return false;
        }
        for (DynamicObject curTask : taskList) {
            DynamicObject preTask = curTask.getDynamicObject("pretask");
            if (preTask != null && preTask.getString("id").equals(task.getString("id"))) {
                if (preTaskId.equals(preTask.getString("id"))) {
                    return true;
                }
                // 递归其后序任务
                if (preTaskIdInAfterTaskIds(taskList, preTaskId, curTask)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 将分录行中的值设置到任务
     * 
     * @param view
     *            当前视图
     * @param model
     *            当前视图模型
     * @param task
     *            当前任务
     * @param curIndex
     *            当前修改的行索引
     */
    public static void setRowValToTask(IFormView view, IDataModel model, DynamicObject task, int curIndex) {
        // Copies the row's schedule and link values onto a task in memory: both durations, plan
        // start and end, aim finish, deviation, the row's pid as parent_id, and the predecessor.
        // Nothing is saved here; the cascades and predecessor calculations call it so that they
        // work on the grid's unsaved values rather than on what was last stored.
        BigDecimal absoluteShedule = (BigDecimal) model.getValue("absoluteduration", curIndex);
        BigDecimal relativeSchedule = (BigDecimal) model.getValue("relativeduration", curIndex);
        Date planbegindate = (Date) model.getValue("planstarttime", curIndex);
        Date planenddate = (Date) model.getValue("planendtime", curIndex);
        Date aimfinishtime = (Date) model.getValue("aimfinishtime", curIndex);
        BigDecimal comptimedeviation = (BigDecimal) model.getValue("comptimedeviation", curIndex);
        Object parentTaskId = model.getValue("pid", curIndex);
        DynamicObject preTask = (DynamicObject) model.getValue("pretask", curIndex);
        task.set("absoluteduration", absoluteShedule);
        task.set("relativeduration", relativeSchedule);
        task.set("planstarttime", planbegindate);
        task.set("planendtime", planenddate);
        task.set("aimfinishtime", aimfinishtime);
        task.set("comptimedeviation", comptimedeviation);
        task.set("parent_id", parentTaskId);
        task.set("pretask", preTask);
    }

    /**
     * 设置前序任务过滤
     * 
     * @param event
     * @param taskId
     */
    public static void setPreTaskFilter(BeforeF7SelectEvent event, String taskId, String appId) {
        // Limits the predecessor picker for the given task. In every case a candidate needs a name
        // and both plan dates, and may be neither the task itself nor in the id set from
        // TaskUtil.getParentAndAfterTaskIdSet. The task's project and plan type then decide the
        // scope. Filters are appended to the list's existing filters, unlike the setFilter calls
        // in beforeEntryF7Select.
        if (StringUtils.isEmpty(taskId)) {
            return;
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getEntityId(appId, "task"));
        QFilter mulInPutFilter = new QFilter("name", "is not null", "")
                .and(new QFilter("planstarttime", "is not null", "")) // 过滤开始时间为空的
                .and(new QFilter("planendtime", "is not null", "")); // 过滤完成时间为空的

        DynamicObject belongPlanType = task.getDynamicObject("belongplantype");
        Set<Object> parentIdSet = TaskUtil.getParentAndAfterTaskIdSet(task, appId);

        QFilter notParentFilter = new QFilter("id", "not in", parentIdSet);
        QFilter notSelfPkFilter = new QFilter("id", "!=", taskId);
        // 源任务编码为0
        QFilter sourceTaskFilter = new QFilter("sourcetask", "=", "0");
        // The source-task and status conditions are used only in the MAJORPLAN branch.
        QFilter statusFilter = new QFilter("status", "=", "C");

        QFilter notFenjieFilter = new QFilter("belongplantype.plantype", "!=",
                PlanTypeEnum.DEPTFENJIEPLAN.getValue()); // 所属计划类型不是分级计划分解

        DynamicObject prObject = task
                .getDynamicObject("project");
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // The task's own project, not the form header's, decides the project scope.
        if (prObject != null) {
            QFilter projectFilter = new QFilter("project", "=", prObject.getPkValue());
            if (belongPlanType != null) {
                // 当前任务的所属计划类型不为空
                if (StringUtils.equals(PlanTypeEnum.MAJORPLAN.getValue(),
                        belongPlanType.getString("plantype"))) {
                    // 专项计划类型的任务时
                    DynamicObject[] taskArr = getThisTaskBelongPlanTask(task, appId);
                    // Ids of every task in the same plan; this set forms the second alternative of
                    // the MAJORPLAN filter.
                    Set<Object> thisIdSet = new HashSet<>(16);
                    for (DynamicObject thisTask : taskArr) {
                        thisIdSet.add(thisTask.getPkValue());
                    }
                    Set<Object> prePlanTaskIdSet = getThisTaskBelongPlanPrePlanTaskIdSet(task, appId);
                    QFilter notInPrePlanTaskIdSet = new QFilter("id", "not in", prePlanTaskIdSet);
                    // MAJORPLAN: a candidate qualifies either as a task in the same project whose
                    // sourcetask and status match the two fixed values and which is not the
                    // pre-change counterpart of a task in this plan, or as a task of the same
                    // plan. The shared conditions and the exclusion of the DEPTFENJIEPLAN plan
                    // type are then chained on.
                    QFilter filter = projectFilter.and(sourceTaskFilter).and(statusFilter)
                            .and(notInPrePlanTaskIdSet);
                    QFilter filter2 = new QFilter("id", "in", thisIdSet);
                    QFilter filter3 = filter.or(filter2).and(mulInPutFilter).and(notSelfPkFilter)
                            .and(notParentFilter);
                    showParameter.getListFilterParameter().getQFilters().add(filter3.and(notFenjieFilter));
                } else {
                    // 不是专项计划类型的任务
                    Set<Object> taskIdSet = getThisTaskBelongPlanTaskIdSet(task, appId);
                    // Any other plan type: candidates must share this task's plan id, on top of
                    // the shared conditions.
                    QFilter filter = new QFilter("id", "in", taskIdSet);
                    showParameter.getListFilterParameter().getQFilters()
                            .add(filter.and(notSelfPkFilter).and(notParentFilter).and(mulInPutFilter));
                }
            } else {
                // No plan type on the task: candidates are limited to the task's project.
                showParameter.getListFilterParameter().getQFilters()
                        .add(projectFilter.and(notSelfPkFilter).and(notParentFilter).and(mulInPutFilter));
            }
        } else {
            // No project on the task: only the shared conditions apply, so tasks from any project
            // can be picked.
            showParameter.getListFilterParameter().getQFilters()
                    .add(notSelfPkFilter.and(notParentFilter).and(mulInPutFilter));
        }
    }

    /**
     * 本任务所属计划的任务在计划变更前对应的任务
     */
    public static Set<Object> getThisTaskBelongPlanPrePlanTaskIdSet(DynamicObject task, String appId) {

        // Collects the prechangetask keys of all tasks that share this task's plan id and skips
        // tasks without one; the set drops duplicates. The MAJORPLAN predecessor filter excludes
        // these ids.
        Set<Object> idSet = new HashSet<>();
        for (DynamicObject planTask : getThisTaskBelongPlanTask(task, appId)) {
            DynamicObject preChangeTask = planTask.getDynamicObject("prechangetask");
            if (preChangeTask != null) {
                idSet.add(preChangeTask.getPkValue());
            }
        }
        return idSet;
    }

    /**
     * 与本任务属于同一计划（planid相同）的任务
     */
    public static DynamicObject[] getThisTaskBelongPlanTask(DynamicObject task, String appId) {

        // Loads every task whose planid equals this task's, selecting only id, planid and
        // prechangetask, so callers may read only those fields. A stored task is among its own
        // results.
        QFilter planFilter = new QFilter("planid", "=", task.get("planid"));
        return BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "task"), "id,planid,prechangetask",
                new QFilter[]{planFilter});
    }

    public static Set<Object> getThisTaskBelongPlanTaskIdSet(DynamicObject task, String appId) {

        // A null task gives an empty set without querying.
        Set<Object> idSet = new HashSet<>();
        if (task == null) {
            return idSet;
        }
        for (DynamicObject planTask : getThisTaskBelongPlanTask(task, appId)) {
            idSet.add(planTask.getPkValue());
        }
        return idSet;
    }
}
