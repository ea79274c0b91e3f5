/*
 * Exports plan tasks to Excel templates, checks imported task rows cell by cell and turns accepted
 * rows into saved task objects, then recomputes durations, end dates and deviation days. Exports
 * map each task to a JSON row keyed by the column-key arrays, whose order matches the caption
 * arrays. Imports read rows back with those keys, put a message cell in front of every row, and
 * either download a result file or build tasks in row order. Project plans use importTask and
 * createTask; department plans use importDeptTask, checkoutData and createDeptTask.
 * exportCommonModel and importPlanTask go through the inherited export and import tasks instead.
 */
package kd.pccs.placs.business.utils.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.ctrl.common.util.StringUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.excelimport.CommonDataExporter;
import kd.pccs.placs.business.excelimport.CommonImportAndExport;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.LogicalEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.MatcherUtils;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.poi.POIHelper;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 导入导出工具
 *
 */
public class PlanTaskImpAndExpUtil extends CommonImportAndExport {

    /**
     * Logger used when a date cell cannot be parsed while building a task, and when
     * department-plan validation cannot parse a pair of dates it compares.
     */
    protected static final Log logger = LogFactory.getLog(PlanTaskImpAndExpUtil.class);
    /**
     * Column key of the extra column that carries each row's import message. It leads every
     * "unnormal" key list, so it lines up with the message cell that import inserts at index 0 of
     * each row.
     */
    protected static final String ERRORINFOCOLUMN = "errorinfo";
    protected static final String TASKSHEET = "tasksheet";
    protected static final String RESULTSHEET = "resultsheet";

    /**
     * Form the utility was built for. getControlLevelList, getMajorTypeList, getTaskTypeList and
     * importDeptTask read this field and its parent view, so those paths need the one-argument
     * constructor. The other methods take their view as a parameter.
     */
    protected IFormView view;

    /**
     * Leaves view null. The dropdown builders and importDeptTask dereference the field, so this
     * constructor suits only the methods that receive a view as an argument.
     */
    public PlanTaskImpAndExpUtil() {
    }

    /**
     * Keeps the form so the dropdown builders can derive the app id from its form id and reach the
     * parent plan's model.
     */
    public PlanTaskImpAndExpUtil(IFormView view) {
        this.view = view;
    }

    /**
     * Chooses the download name. YES gives the task-list caption used for a clean template; any
     * other value gives the import-result caption. For example, importTask's failure path passes
     * NO, so the downloaded file is named after import results.
     */
    protected String getFileName(DefaultEnum isNormal) {
        // 导出模型没有错误信息列
        if (DefaultEnum.YES.getValue().equalsIgnoreCase(isNormal.getValue())) {
            return ResManager.loadKDString("任务清单", "PlanTaskImpAndExpUtil_0", "pccs-placs-business");
        }
        return ResManager.loadKDString("导入结果", "PlanTaskImpAndExpUtil_1", "pccs-placs-business");
    }

    /**
     * Sheet caption chosen on the same YES/NO rule as getFileName, so a file's name and its sheet
     * always describe the same kind of file.
     */
    protected String getSheetName(DefaultEnum isNormal) {
        // 导出模型没有错误信息列
        if (DefaultEnum.YES.getValue().equalsIgnoreCase(isNormal.getValue())) {
            return ResManager.loadKDString("任务清单列表", "PlanTaskImpAndExpUtil_2",
                    "pccs-placs-business");
        }
        return ResManager.loadKDString("导入结果列表", "PlanTaskImpAndExpUtil_3",
                "pccs-placs-business");
    }

    /**
     * 子业务逻辑扩展字段
     *
     * @return
     */
    protected String[] getBusiExtendsColumnKey() {
        // Empty by default. Subclass keys are appended after the common keys in every key list, so
        // their order must match getExtendsHeads entry for entry.
        return new String[]{};
    }

    /**
     * 导入导出需要隐藏的字段
     *
     * @return
     */
    protected String[] getHiddenColumnKey() {
        // Keys that columnHidden strips from the writer format before the common template is
        // built, so these fields never appear as columns there. Removing a key the format does not
        // contain leaves the field list unchanged.
        return new String[]{"level", "isleaf", "realendtime", "percent", "status", "relationtask", "cooperationperson", "cooperationdept",
                "achievementnode", "enable", "islatest", "prechangetask", "sourcetask", "tasksource", "taskversion", "taskproject",
                "completionstatus", "templatetask", "responsiblepost", "associatepost", "expecttime", "aimfinishtime", "comptimedeviation",
                "completedescription", "number", "belongplantype", "sourcetask", "isrelated", "meetassigncount", "realtimedeviation"};
    }

    protected String[] getNormalCommonColumnKey() {
        // Column order of a template without messages. Index i here must name the same field as
        // index i of getNormalCommonHeads (22 entries each), because columns are paired with
        // captions by position. responsibleperson must stay before responsibledept, and
        // multicooperationperson before multicooperationdept, because createTask derives the
        // departments from the people already set on the task.
        return new String[]{"name", // 任务名称
                "controllevel", // 管控级别
                "majortype", // 专业类别
                "tasktype", // 任务类型
                "achievementnode", // 成果节点
                "pretask", // 前置任务
                "logical", // 逻辑关系
                "parent", // 上级
                "relativeduration", // 相对工期
                "absoluteduration", // 绝对工期
                "planstarttime", // 计划开始时间
                "planendtime", // 计划完成时间
                "aimfinishtime", // 内控（目标）完成时间
                "responsibleperson", // 责任人
                "responsibleperson.number", // 责任人.工号
                "responsibledept", // 责任部门
                "multicooperationperson", // 直接协办人
                "multicooperationperson.number", // 直接协办人.工号
                "multicooperationdept", // 直接协办部门
                "relationtask", // 关联任务.主键
                "id", // 任务.主键
                "comment" // 备注
        };
    }

    protected String[] getUnNormalCommonColumnKey() {
        // Same 22 keys with ERRORINFOCOLUMN in front, matching the message cell that importTask
        // inserts at the start of each row. Paired by position with getUnNormalCommonHeads.
        return new String[]{ERRORINFOCOLUMN, // 错误信息列
                "name", // 任务名称
                "controllevel", // 管控级别
                "majortype", // 专业类别
                "tasktype", // 任务类型
                "achievementnode", // 成果节点
                "pretask", // 前置任务
                "logical", // 逻辑关系
                "parent", // 上级
                "relativeduration", // 相对工期
                "absoluteduration", // 绝对工期
                "planstarttime", // 计划开始时间
                "planendtime", // 计划完成时间
                "aimfinishtime", // 内控（目标）完成时间
                "responsibleperson", // 责任人
                "responsibleperson.number", // 责任人.工号
                "responsibledept", // 责任部门
                "multicooperationperson", // 直接协办人
                "multicooperationperson.number", // 直接协办人.工号
                "multicooperationdept", // 直接协办部门
                "relationtask", // 关联任务.主键
                "id", // 任务.主键
                "comment" // 备注
        };
    }

    /**
     * Joins the common keys with the subclass keys. YES yields the plain template keys; anything
     * else yields the keys with the message column first. With no extension keys, the YES array
     * has 22 entries and the NO array 23.
     */
    protected String[] getColumnKey(DefaultEnum isNormal) {
        String[] commColumnKeys;
        if (DefaultEnum.YES.getValue().equalsIgnoreCase(isNormal.getValue())) {
            commColumnKeys = ArrayUtils.addAll(getNormalCommonColumnKey(), getBusiExtendsColumnKey());
        } else {
            commColumnKeys = ArrayUtils.addAll(getUnNormalCommonColumnKey(), getBusiExtendsColumnKey());
        }
        return commColumnKeys;
    }

    /**
     * Department-plan version of getColumnKey, on the same YES/NO rule, used by exportDeptModel
     * and importDeptTask. Its 15 common keys leave out control level, major type, achievement
     * node, pretask, logic, relative duration and comment.
     */
    protected String[] getDeptColumnKey(DefaultEnum isNormal) {
        String[] commColumnKeys;
        if (DefaultEnum.YES.getValue().equalsIgnoreCase(isNormal.getValue())) {
            commColumnKeys = ArrayUtils.addAll(getNormalCommonDeptColumnKey(), getBusiExtendsColumnKey());
        } else {
            commColumnKeys = ArrayUtils.addAll(getUnNormalCommonDeptColumnKey(), getBusiExtendsColumnKey());
        }
        return commColumnKeys;
    }

    /**
     * Department-plan key order, paired by position with getNormalCommonDeptHeads. Person columns
     * precede department columns for the same reason as in the project-plan list, since
     * createDeptTask reads the people first.
     */
    protected String[] getNormalCommonDeptColumnKey() {
        return new String[]{"name", // 任务名称
                "tasktype", // 任务类型
                "parent", // 上级
                "absoluteduration", // 绝对工期
                "planstarttime", // 计划开始时间
                "planendtime", // 计划完成时间
                "aimfinishtime", // 内控（目标）完成时间
                "responsibleperson", // 责任人
                "responsibleperson.number", // 责任人.工号
                "responsibledept", // 责任部门
                "multicooperationperson", // 直接协办人
                "multicooperationperson.number", // 直接协办人.工号
                "multicooperationdept", // 直接协办部门
                "relationtask", // 关联任务.主键
                "id" // 任务.主键
        };
    }

    /**
     * Department-plan keys with ERRORINFOCOLUMN in front, used for the result file written when
     * checkoutData reports errors.
     */
    protected String[] getUnNormalCommonDeptColumnKey() {
        return new String[]{ERRORINFOCOLUMN, // 错误信息列
                "name", // 任务名称
                "tasktype", // 任务类型
                "parent", // 上级
                "absoluteduration", // 绝对工期
                "planstarttime", // 计划开始时间
                "planendtime", // 计划完成时间
                "aimfinishtime", // 内控（目标）完成时间
                "responsibleperson", // 责任人
                "responsibleperson.number", // 责任人.工号
                "responsibledept", // 责任部门
                "multicooperationperson", // 直接协办人
                "multicooperationperson.number", // 直接协办人.工号
                "multicooperationdept", // 直接协办部门
                "relationtask", // 关联任务.主键
                "id" // 任务.主键
        };
    }

    /**
     * 子业务逻辑字段标题
     *
     * @return
     */
    protected String[] getExtendsHeads() {
        // Empty by default. Captions appended here must line up one for one with
        // getBusiExtendsColumnKey, or every extension column gets the wrong heading.
        return new String[]{};
    }

    protected String[] getNormalCommonHeads() {
        // Localized captions in the same order as getNormalCommonColumnKey. Adding or removing an
        // entry in one list but not the other shifts every later column's heading.
        return new String[]{ResManager.loadKDString("任务名称", "PlanTaskImpAndExpUtil_4", "pccs-placs-business"), // 任务名称
                ResManager.loadKDString("管控级别", "PlanTaskImpAndExpUtil_5", "pccs-placs-business"), // 管控级别
                ResManager.loadKDString("专业类型", "PlanTaskImpAndExpUtil_6", "pccs-placs-business"), // 专业类型
                ResManager.loadKDString("任务类型", "PlanTaskImpAndExpUtil_7", "pccs-placs-business"), // 任务类型
                ResManager.loadKDString("成果节点", "PlanTaskImpAndExpUtil_8", "pccs-placs-business"), // 成果节点
                ResManager.loadKDString("前置任务", "PlanTaskImpAndExpUtil_9", "pccs-placs-business"), // 前置任务
                ResManager.loadKDString("逻辑关系", "PlanTaskImpAndExpUtil_10", "pccs-placs-business"), // 逻辑关系
                ResManager.loadKDString("上级", "PlanTaskImpAndExpUtil_11", "pccs-placs-business"), // 上级
                ResManager.loadKDString("相对工期", "PlanTaskImpAndExpUtil_12", "pccs-placs-business"), // 相对工期
                ResManager.loadKDString("绝对工期", "PlanTaskImpAndExpUtil_13", "pccs-placs-business"), // 绝对工期
                ResManager.loadKDString("计划开始时间", "PlanTaskImpAndExpUtil_14", "pccs-placs-business"), // 计划开始时间
                ResManager.loadKDString("计划完成时间", "PlanTaskImpAndExpUtil_15", "pccs-placs-business"), // 计划完成时间
                ResManager.loadKDString("内控完成时间", "PlanTaskImpAndExpUtil_16", "pccs-placs-business"), // 内控（目标）完成时间
                ResManager.loadKDString("责任人.姓名", "PlanTaskImpAndExpUtil_17", "pccs-placs-business"), // 责任人
                ResManager.loadKDString("责任人.工号", "PlanTaskImpAndExpUtil_18", "pccs-placs-business"), // 责任人工号
                ResManager.loadKDString("责任人部门", "PlanTaskImpAndExpUtil_19", "pccs-placs-business"), // 责任部门
                ResManager.loadKDString("协办人.姓名", "PlanTaskImpAndExpUtil_20", "pccs-placs-business"), // 直接协办人
                ResManager.loadKDString("协办人.工号", "PlanTaskImpAndExpUtil_21", "pccs-placs-business"), // 直接协办人工号
                ResManager.loadKDString("协办部门", "PlanTaskImpAndExpUtil_22", "pccs-placs-business"), // 直接协办部门
                ResManager.loadKDString("关联任务.主键", "PlanTaskImpAndExpUtil_23", "pccs-placs-business"), // 关联任务主键
                ResManager.loadKDString("任务.主键", "PlanTaskImpAndExpUtil_24", "pccs-placs-business"), // 任务主键
                ResManager.loadKDString("备注", "PlanTaskImpAndExpUtil_25", "pccs-placs-business") // 备注
        };
    }

    protected String[] getUnNormalCommonHeads() {
        // Captions for the result file, with the message caption first to sit over the
        // ERRORINFOCOLUMN cells.
        return new String[]{ResManager.loadKDString("导入失败提示信息", "PlanTaskImpAndExpUtil_26", "pccs-placs-business"), // 错误信息列
                ResManager.loadKDString("任务名称", "PlanTaskImpAndExpUtil_4", "pccs-placs-business"), // 任务名称
                ResManager.loadKDString("管控级别", "PlanTaskImpAndExpUtil_5", "pccs-placs-business"), // 管控级别
                ResManager.loadKDString("专业类型", "PlanTaskImpAndExpUtil_6", "pccs-placs-business"), // 专业类型
                ResManager.loadKDString("任务类型", "PlanTaskImpAndExpUtil_7", "pccs-placs-business"), // 任务类型
                ResManager.loadKDString("成果节点", "PlanTaskImpAndExpUtil_8", "pccs-placs-business"), // 成果节点
                ResManager.loadKDString("前置任务", "PlanTaskImpAndExpUtil_9", "pccs-placs-business"), // 前置任务
                ResManager.loadKDString("逻辑关系", "PlanTaskImpAndExpUtil_10", "pccs-placs-business"), // 逻辑关系
                ResManager.loadKDString("上级", "PlanTaskImpAndExpUtil_11", "pccs-placs-business"), // 上级
                ResManager.loadKDString("相对工期", "PlanTaskImpAndExpUtil_12", "pccs-placs-business"), // 相对工期
                ResManager.loadKDString("绝对工期", "PlanTaskImpAndExpUtil_13", "pccs-placs-business"), // 绝对工期
                ResManager.loadKDString("计划开始时间", "PlanTaskImpAndExpUtil_14", "pccs-placs-business"), // 计划开始时间
                ResManager.loadKDString("计划完成时间", "PlanTaskImpAndExpUtil_15", "pccs-placs-business"), // 计划完成时间
                ResManager.loadKDString("内控完成时间", "PlanTaskImpAndExpUtil_16", "pccs-placs-business"), // 内控（目标）完成时间
                ResManager.loadKDString("责任人.姓名", "PlanTaskImpAndExpUtil_17", "pccs-placs-business"), // 责任人
                ResManager.loadKDString("责任人.工号", "PlanTaskImpAndExpUtil_18", "pccs-placs-business"), // 责任人工号
                ResManager.loadKDString("责任人部门", "PlanTaskImpAndExpUtil_19", "pccs-placs-business"), // 责任部门
                ResManager.loadKDString("协办人.姓名", "PlanTaskImpAndExpUtil_20", "pccs-placs-business"), // 直接协办人
                ResManager.loadKDString("协办人.工号", "PlanTaskImpAndExpUtil_21", "pccs-placs-business"), // 直接协办人工号
                ResManager.loadKDString("协办部门", "PlanTaskImpAndExpUtil_22", "pccs-placs-business"), // 直接协办部门
                ResManager.loadKDString("关联任务.主键", "PlanTaskImpAndExpUtil_23", "pccs-placs-business"), // 关联任务主键
                ResManager.loadKDString("任务.主键", "PlanTaskImpAndExpUtil_24", "pccs-placs-business"), // 任务主键
                ResManager.loadKDString("备注", "PlanTaskImpAndExpUtil_25", "pccs-placs-business") // 备注
        };
    }


    /**
     * Builds header captions on the same YES/NO rule as getColumnKey. The two arrays are passed
     * together to exportExcel, so they stay equal in length as long as the subclass arrays are.
     */
    protected String[] getHeader(DefaultEnum isNormal) {
        String[] commHead;
        if (DefaultEnum.YES.getValue().equalsIgnoreCase(isNormal.getValue())) {
            commHead = ArrayUtils.addAll(getNormalCommonHeads(), getExtendsHeads());
        } else {
            commHead = ArrayUtils.addAll(getUnNormalCommonHeads(), getExtendsHeads());
        }
        return commHead;
    }

    /**
     * Department-plan header selection, paired with getDeptColumnKey in exportDeptModel and in the
     * department result file.
     */
    protected String[] getDeptHeader(DefaultEnum isNormal) {
        String[] commHead;
        if (DefaultEnum.YES.getValue().equalsIgnoreCase(isNormal.getValue())) {
            commHead = ArrayUtils.addAll(getNormalCommonDeptHeads(), getExtendsHeads());
        } else {
            commHead = ArrayUtils.addAll(getUnNormalCommonDeptHeads(), getExtendsHeads());
        }
        return commHead;
    }

    /**
     * Captions in the order of getNormalCommonDeptColumnKey, 15 entries.
     */
    protected String[] getNormalCommonDeptHeads() {
        return new String[]{ResManager.loadKDString("任务名称", "PlanTaskImpAndExpUtil_4", "pccs-placs-business"), // 任务名称
                ResManager.loadKDString("任务类型", "PlanTaskImpAndExpUtil_7", "pccs-placs-business"), // 任务类型
                ResManager.loadKDString("上级", "PlanTaskImpAndExpUtil_11", "pccs-placs-business"), // 上级
                ResManager.loadKDString("绝对工期", "PlanTaskImpAndExpUtil_13", "pccs-placs-business"), // 绝对工期
                ResManager.loadKDString("计划开始时间", "PlanTaskImpAndExpUtil_14", "pccs-placs-business"), // 计划开始时间
                ResManager.loadKDString("计划完成时间", "PlanTaskImpAndExpUtil_15", "pccs-placs-business"), // 计划完成时间
                ResManager.loadKDString("内控完成时间", "PlanTaskImpAndExpUtil_16", "pccs-placs-business"), // 内控（目标）完成时间
                ResManager.loadKDString("责任人.姓名", "PlanTaskImpAndExpUtil_17", "pccs-placs-business"), // 责任人
                ResManager.loadKDString("责任人.工号", "PlanTaskImpAndExpUtil_18", "pccs-placs-business"), // 责任人工号
                ResManager.loadKDString("责任人部门", "PlanTaskImpAndExpUtil_19", "pccs-placs-business"), // 责任部门
                ResManager.loadKDString("协办人.姓名", "PlanTaskImpAndExpUtil_20", "pccs-placs-business"), // 直接协办人
                ResManager.loadKDString("协办人.工号", "PlanTaskImpAndExpUtil_21", "pccs-placs-business"), // 直接协办人工号
                ResManager.loadKDString("协办部门", "PlanTaskImpAndExpUtil_22", "pccs-placs-business"), // 直接协办部门
                ResManager.loadKDString("关联任务.主键", "PlanTaskImpAndExpUtil_23", "pccs-placs-business"), // 关联任务主键
                ResManager.loadKDString("任务.主键", "PlanTaskImpAndExpUtil_24", "pccs-placs-business") // 任务主键

        };
    }

    /**
     * Department result-file captions, with the message caption first, matching
     * getUnNormalCommonDeptColumnKey.
     */
    protected String[] getUnNormalCommonDeptHeads() {
        return new String[]{ResManager.loadKDString("导入失败提示信息", "PlanTaskImpAndExpUtil_26", "pccs-placs-business"), // 错误信息列
                ResManager.loadKDString("任务名称", "PlanTaskImpAndExpUtil_4", "pccs-placs-business"), // 任务名称
                ResManager.loadKDString("任务类型", "PlanTaskImpAndExpUtil_7", "pccs-placs-business"), // 任务类型
                ResManager.loadKDString("上级", "PlanTaskImpAndExpUtil_11", "pccs-placs-business"), // 上级
                ResManager.loadKDString("绝对工期", "PlanTaskImpAndExpUtil_13", "pccs-placs-business"), // 绝对工期
                ResManager.loadKDString("计划开始时间", "PlanTaskImpAndExpUtil_14", "pccs-placs-business"), // 计划开始时间
                ResManager.loadKDString("计划完成时间", "PlanTaskImpAndExpUtil_15", "pccs-placs-business"), // 计划完成时间
                ResManager.loadKDString("内控完成时间", "PlanTaskImpAndExpUtil_16", "pccs-placs-business"), // 内控（目标）完成时间
                ResManager.loadKDString("责任人.姓名", "PlanTaskImpAndExpUtil_17", "pccs-placs-business"), // 责任人
                ResManager.loadKDString("责任人.工号", "PlanTaskImpAndExpUtil_18", "pccs-placs-business"), // 责任人工号
                ResManager.loadKDString("责任人部门", "PlanTaskImpAndExpUtil_19", "pccs-placs-business"), // 责任部门
                ResManager.loadKDString("协办人.姓名", "PlanTaskImpAndExpUtil_20", "pccs-placs-business"), // 直接协办人
                ResManager.loadKDString("协办人.工号", "PlanTaskImpAndExpUtil_21", "pccs-placs-business"), // 直接协办人工号
                ResManager.loadKDString("协办部门", "PlanTaskImpAndExpUtil_22", "pccs-placs-business"), // 直接协办部门
                ResManager.loadKDString("关联任务.主键", "PlanTaskImpAndExpUtil_23", "pccs-placs-business"), // 关联任务主键
                ResManager.loadKDString("任务.主键", "PlanTaskImpAndExpUtil_24", "pccs-placs-business") // 任务主键
        };
    }

    /**
     * 必输字段
     *
     * @return
     */
    protected List<String> getDeptMustFillColumn() {
        // Captions, not column keys, of the columns the department template marks as required.
        // Unlike getMustFillColumn, it leaves out control level and achievement node, because the
        // department template has no such columns.
        return Arrays.asList(new String[]{ResManager.loadKDString("任务名称", "PlanTaskImpAndExpUtil_4", "pccs-placs-business"), // 任务名称
                ResManager.loadKDString("任务类型", "PlanTaskImpAndExpUtil_7", "pccs-placs-business"), // 任务类型
                ResManager.loadKDString("计划开始时间", "PlanTaskImpAndExpUtil_14", "pccs-placs-business"), // 计划开始时间
                ResManager.loadKDString("计划完成时间", "PlanTaskImpAndExpUtil_15", "pccs-placs-business"), // 计划完成时间
                ResManager.loadKDString("责任人.姓名", "PlanTaskImpAndExpUtil_17", "pccs-placs-business"), // 责任人
                ResManager.loadKDString("责任部门", "PlanTaskImpAndExpUtil_27", "pccs-placs-business") // 责任部门
        });
    }

    /**
     * 必输字段
     *
     * @return
     */
    protected List<String> getMustFillColumn() {
        // Captions of the required columns for the project-plan template and its result file.
        // importTask checks most of them again row by row and reports a blank name, control level,
        // task type, achievement node, start, end or responsible person.
        return Arrays.asList(new String[]{ResManager.loadKDString("任务名称", "PlanTaskImpAndExpUtil_4", "pccs-placs-business"), // 任务名称
                ResManager.loadKDString("管控级别", "PlanTaskImpAndExpUtil_5", "pccs-placs-business"), // 管控级别
                ResManager.loadKDString("任务类型", "PlanTaskImpAndExpUtil_7", "pccs-placs-business"), // 任务类型
                ResManager.loadKDString("成果节点", "PlanTaskImpAndExpUtil_8", "pccs-placs-business"), // 成果节点
                ResManager.loadKDString("计划开始时间", "PlanTaskImpAndExpUtil_14", "pccs-placs-business"), // 计划开始时间
                ResManager.loadKDString("计划完成时间", "PlanTaskImpAndExpUtil_15", "pccs-placs-business"), // 计划完成时间
                ResManager.loadKDString("责任人.姓名", "PlanTaskImpAndExpUtil_17", "pccs-placs-business"), // 责任人
                ResManager.loadKDString("责任部门", "PlanTaskImpAndExpUtil_27", "pccs-placs-business") // 责任部门
        });
    }

    /**
     * 导出数据的扩展，子业务可补充导出字段值
     *
     * @param task
     * @param taskData
     */
    protected void exportModelExtend(DynamicObject task, JSONObject taskData) {
        // 预留的扩展方法
    }

    /**
     * 导出任务计划模板
     */
    public void exportModel(IFormView view, DynamicObjectCollection tasks, String appId) {
        // Builds one JSON object per task, keyed by the normal column keys. Reference fields are
        // written as their localized names so that import can look them up by name again, and null
        // references become empty strings. A null task collection still produces a template with
        // headers and dropdown lists but no rows.
        JSONArray data = new JSONArray();
        if (tasks != null) {
            for (DynamicObject task : tasks) {
                JSONObject taskData = new JSONObject();
                taskData.put("name", task.getLocaleString("name").getLocaleValue());
                DynamicObject controlLevel = task.getDynamicObject("controllevel");
                taskData.put("controllevel", controlLevel == null ? "" : controlLevel.getLocaleString("name").getLocaleValue());

                DynamicObject specType = task.getDynamicObject("majortype");
                taskData.put("majortype", specType == null ? "" : specType.getLocaleString("name").getLocaleValue());

                DynamicObject taskType = task.getDynamicObject("tasktype");
                taskData.put("tasktype", taskType == null ? "" : taskType.getLocaleString("name").getLocaleValue());

                String achievementNode = task.getString("achievementnode");
                // The stored achievement-node value is turned into the enum's display name.
                // createTask maps the name back, treating the YES name as YES and any other text
                // as NO.
                taskData.put("achievementnode", DefaultEnum.getEnumByValue(achievementNode).getName());


                DynamicObject preTask = task.getDynamicObject("pretask");
                taskData.put("pretask", preTask == null ? "" : preTask.getLocaleString("name").getLocaleValue());

                // A blank logical value is exported empty. Otherwise the stored value becomes the
                // LogicalEnum name that createTask compares against on import.
                taskData.put("logical",
                        StringUtils.isBlank(task.getString("logical")) ? "" : LogicalEnum.getEnumByValue(task.getString("logical")).getName());

                DynamicObject parent = task.getDynamicObject("parent");
                taskData.put("parent", parent == null ? "" : parent.getLocaleString("name").getLocaleValue());

                // Durations are exported as BigDecimal values. On import they are checked through
                // MatcherUtils and then parsed by createTask with new BigDecimal.
                taskData.put("relativeduration", task.getBigDecimal("relativeduration"));
                taskData.put("absoluteduration", task.getBigDecimal("absoluteduration"));
                // Dates are written through the inherited sdf, the same formatter the import
                // checks try when a cell is not a plain number, so an exported date can be read
                // back.
                taskData.put("planstarttime", task.getDate("planstarttime") == null ? "" : sdf.format(task.getDate("planstarttime")));
                taskData.put("planendtime", task.getDate("planendtime") == null ? "" : sdf.format(task.getDate("planendtime")));
                taskData.put("aimfinishtime", task.getDate("aimfinishtime") == null ? "" : sdf.format(task.getDate("aimfinishtime")));

                DynamicObject directPerson = task.getDynamicObject("responsibleperson");
                taskData.put("responsibleperson", directPerson == null ? "" : directPerson.getLocaleString("name").getLocaleValue());
                taskData.put("responsibleperson.number", directPerson == null ? "" : directPerson.getString("number"));
                DynamicObject directOrg = task.getDynamicObject("responsibledept");
                taskData.put("responsibledept", directOrg == null ? "" : directOrg.getLocaleString("name").getLocaleValue());
                // Each multi-select row holds its referenced record under fbasedataid. Names are
                // joined with ";" and the trailing separator is cut off, so two co-persons A and B
                // give "A;B" rather than "A;B;".
                DynamicObjectCollection indirectPerson = task.getDynamicObjectCollection("multicooperationperson");
                StringBuilder indirectPersonStr = new StringBuilder();
                indirectPerson.stream()
                        .forEach(coPerson -> indirectPersonStr
                                .append(coPerson == null ? "" : coPerson.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue() + ";"));
                if (indirectPersonStr.length() > 0) {
                    indirectPersonStr.deleteCharAt(indirectPersonStr.length() - 1);
                }
                taskData.put("multicooperationperson", indirectPersonStr);

                // Numbers are joined in the same order as the names above, so position i in both
                // cells refers to the same person. importTask and createTask rely on that pairing
                // when they split both cells.
                StringBuilder indirectPersonNumStr = new StringBuilder();
                indirectPerson.stream()
                        .forEach(coPerson -> indirectPersonNumStr
                                .append(coPerson == null ? "" : coPerson.getDynamicObject("fbasedataid").getString("number") + ";"));
                if (indirectPersonNumStr.length() > 0) {
                    indirectPersonNumStr.deleteCharAt(indirectPersonNumStr.length() - 1);
                }
                taskData.put("multicooperationperson.number", indirectPersonNumStr);
                DynamicObjectCollection indirectOrg = task.getDynamicObjectCollection("multicooperationdept");
                StringBuilder indirectOrgStr = new StringBuilder();
                indirectOrg.stream()
                        .forEach(coOrg -> indirectOrgStr
                                .append(coOrg == null ? "" : coOrg.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue() + ";"));
                if (indirectOrgStr.length() > 0) {
                    indirectOrgStr.deleteCharAt(indirectOrgStr.length() - 1);
                }
                taskData.put("multicooperationdept", indirectOrgStr);
                DynamicObject relationTask = task.getDynamicObject("relationtask");
                // Relation-task and task primary keys are exported so that createTask can
                // recognise referenced template tasks and reload existing tasks by id.
                taskData.put("relationtask", relationTask == null ? "" : relationTask.getPkValue());
                taskData.put("id", task.getPkValue());
                taskData.put("comment", task.getString("comment"));
                // The hook runs after the common columns are filled, so a subclass can overwrite
                // any of them or add values under its extension keys.
                exportModelExtend(task, taskData);
                data.add(taskData);
            }
        }
        // The helper receives its dropdown sources before exportExcel runs. The control-level,
        // major-type and task-type lists are built from enabled records through the view field.
        PlanTaskPOIHelper helper = getPlanTaskPOIHelper();

        // 任务管控级别、专业类型、任务类型
        helper.setControlLevelList(getControlLevelList());
        helper.setMajorTypeList(getMajorTypeList());
        helper.setTaskTypeList(getTaskTypeList(appId));

        // Exports with YES throughout, so the file has no message column and uses the project-plan
        // required captions.
        String url = helper.exportExcel(getFileName(DefaultEnum.YES), getSheetName(DefaultEnum.YES), getHeader(DefaultEnum.YES),
                getColumnKey(DefaultEnum.YES), getMustFillColumn(), data);
        view.download(url);

        view.showSuccessNotification(ResManager.loadKDString("下载成功。", "PlanTaskImpAndExpUtil_28", "pccs-placs-business"), 2000);
    }

    /**
     * 导出任务计划模板(部门计划)
     */
    public void exportDeptModel(IFormView view, DynamicObjectCollection tasks, String appId) {
        // Department version of exportModel. Only the department columns are filled: no control
        // level, major type, achievement node, pretask, logic, relative duration or comment. The
        // multi-select collections are checked for null and empty before they are joined.
        JSONArray data = new JSONArray();
        if (tasks != null) {
            for (DynamicObject task : tasks) {
                JSONObject taskData = new JSONObject();
                taskData.put("name", task.getLocaleString("name").getLocaleValue());

                DynamicObject taskType = task.getDynamicObject("tasktype");
                taskData.put("tasktype", taskType == null ? "" : taskType.getLocaleString("name").getLocaleValue());

                DynamicObject parent = task.getDynamicObject("parent");
                taskData.put("parent", parent == null ? "" : parent.getLocaleString("name").getLocaleValue());

                taskData.put("absoluteduration", task.getBigDecimal("absoluteduration"));
                taskData.put("planstarttime", task.getDate("planstarttime") == null ? "" : sdf.format(task.getDate("planstarttime")));
                taskData.put("planendtime", task.getDate("planendtime") == null ? "" : sdf.format(task.getDate("planendtime")));
                taskData.put("aimfinishtime", task.getDate("aimfinishtime") == null ? "" : sdf.format(task.getDate("aimfinishtime")));

                DynamicObject directPerson = task.getDynamicObject("responsibleperson");
                taskData.put("responsibleperson", directPerson == null ? "" : directPerson.getLocaleString("name").getLocaleValue());
                taskData.put("responsibleperson.number", directPerson == null ? "" : directPerson.getString("number"));
                DynamicObject directOrg = task.getDynamicObject("responsibledept");
                taskData.put("responsibledept", directOrg == null ? "" : directOrg.getLocaleString("name").getLocaleValue());
                DynamicObjectCollection indirectPersons = task.getDynamicObjectCollection("multicooperationperson");
                StringBuilder indPerStr = new StringBuilder();
                StringBuilder indPerNumStr = new StringBuilder();
                // ';' is appended after each entry and the last one removed, giving "A;B" for two
                // entries. An empty collection leaves both builders empty, so those cells export
                // blank.
                if (indirectPersons != null && indirectPersons.size() > 0) {
                    indirectPersons.stream()
                            .forEach(coPerson -> indPerStr
                                    .append(coPerson.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue()).append(';'));
                    if (indPerStr.length() > 0) {
                        indPerStr.deleteCharAt(indPerStr.length() - 1);
                    }
                    indirectPersons.stream()
                            .forEach(coPerson -> indPerNumStr
                                    .append(coPerson.getDynamicObject("fbasedataid").getString("number")).append(';'));
                    if (indPerNumStr.length() > 0) {
                        indPerNumStr.deleteCharAt(indPerNumStr.length() - 1);
                    }
                }
                taskData.put("multicooperationperson", indPerStr);
                taskData.put("multicooperationperson.number", indPerNumStr);
                DynamicObjectCollection indirectOrgs = task.getDynamicObjectCollection("multicooperationdept");
                StringBuilder indOrgsStr = new StringBuilder();
                if (indirectOrgs != null && indirectOrgs.size() > 0) {
                    indirectOrgs.stream()
                            .forEach(coOrg -> indOrgsStr
                                    .append(coOrg.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue()).append(';'));
                    if (indOrgsStr.length() > 0) {
                        indOrgsStr.deleteCharAt(indOrgsStr.length() - 1);
                    }
                }
                taskData.put("multicooperationdept", indOrgsStr);
                DynamicObject relationTask = task.getDynamicObject("relationtask");
                taskData.put("relationtask", relationTask == null ? "" : relationTask.getPkValue());
                taskData.put("id", task.getPkValue());
                exportModelExtend(task, taskData);
                data.add(taskData);
            }
        }
        PlanTaskPOIHelper helper = getPlanTaskPOIHelper();
        // Only the task-type dropdown is set, because the department template has no control-level
        // or major-type column to feed.
        helper.setTaskTypeList(getTaskTypeList(appId));
        String url = helper.exportExcel(getFileName(DefaultEnum.YES), getSheetName(DefaultEnum.YES), getDeptHeader(DefaultEnum.YES),
                getDeptColumnKey(DefaultEnum.YES), getDeptMustFillColumn(), data);
        view.download(url);
        view.showSuccessNotification(ResManager.loadKDString("下载成功。", "PlanTaskImpAndExpUtil_28", "pccs-placs-business"), 2000);
    }

    @Override
    public String executeExportTask(Map<String, Object> params) throws KDException {

        // Merges the caller's parameters into the inherited params map, which loadExportFormat
        // also writes to.
        this.params.putAll(params);

        // isExportData decides whether task rows are written or only the template structure is
        // produced.
        boolean exportData = (Boolean) this.params.get("isExportData");

        // formator is the inherited field holding the tailored format. loadExportFormat returns
        // null when no sub-format carries the entry key.
        formator = loadExportFormat();

        List<ExportWriterFormat> formats = new ArrayList<>(10);
        formats.add(formator);

        // The exporter writes to one sheet named "sheet1", using the single tailored format.
        CommonDataExporter exporter = new CommonDataExporter("sheet1", formats);
        // The file name is derived from today's date through the inherited genDataExportFileName.
        String fileName = genDataExportFileName(LocalDate.now());

        if (exportData) {
            exportData(exporter, formats);
        }

        // The string flush returns is what exportCommonModel hands to view.download.
        return exporter.flush(fileName, 5000);
    }

    @Override
    public ExportWriterFormat loadExportFormat() {
        // 1. 加载写入插件
        MetadataService metaService = (MetadataService) ServiceFactory.getService(MetadataService.class);

        // Asks the metadata service for the export writer definition of the entity. The result is
        // parsed as a JSON array of formats; only the first is used, and its next list holds the
        // entry-level formats.
        String formatJson = metaService.getExportWriter(getEntityNumber(), 0L, null, null);
        List<ExportWriterFormat> formats = JSONObject.parseArray(formatJson, ExportWriterFormat.class);
        ExportWriterFormat format = formats.get(0);

        ExportWriterFormat entryFormat = null;
        // Looks for the entry format by name. When none matches, entryFormat stays null and is
        // returned as is, with none of the tailoring below applied.
        for (ExportWriterFormat subFormat : format.next) {
            if (subFormat.name.equals(getEntryKey())) {
                entryFormat = subFormat;
                break;
            }
        }

        if (entryFormat != null) {
            // 名称放在第一列
            entryFormat.fields.remove("name");
            entryFormat.fields.add(0, "name");

            // Records the name mapping in the shared params map used by the inherited export.
            params.put("name", "name");

            // 上级名称列
            entryFormat.fields.add(1, "parent");

            // Parent is inserted right after name as a non-required multilanguage column, and its
            // property map is built here because the writer format has none for it.
            Map<String, Object> parentValue = new HashMap<>();
            parentValue.put("InputType", "multilang");
            parentValue.put("MustInput", "false");
            parentValue.put("DisplayName",
                    ResManager.loadKDString("上级名称", "PlanTaskImpAndExpUtil_72", "pccs-placs-business"));
            // Copies name's DataKey into the parent property, so both columns use the same data
            // key.
            parentValue.put("DataKey", ((Map<String, Object>) entryFormat.properties.get("name")).get("DataKey"));
            parentValue.put("propName", "parent");

            entryFormat.properties.put("parent", parentValue);

            List<String> parentColumn = new ArrayList<>(1);
            parentColumn.add("parent");
            // flexColumn, flexColumnDisplay and flexColumnDesc each get a one-entry list for
            // parent: its field, its caption and its type description.
            entryFormat.flexColumn.put("parent", parentColumn);

            List<String> parentDisplay = new ArrayList<>(1);
            parentDisplay.add(
                    ResManager.loadKDString("上级名称", "PlanTaskImpAndExpUtil_72", "pccs-placs-business"));
            entryFormat.flexColumnDisplay.put("parent", parentDisplay);

            List<String> parentDesc = new ArrayList<>(1);
            parentDesc.add(ResManager.loadKDString("文本", "PlanTaskImpAndExpUtil_73", "pccs-placs-business"));

            entryFormat.flexColumnDesc.put("parent", parentDesc);

            // Hidden keys are removed after name and parent are placed, so a subclass that lists
            // either of them in getHiddenColumnKey would drop it again.
            this.columnHidden(entryFormat);
            // Matching sub-formats are collected first and removed after the loop, because
            // removing from entryFormat.next while iterating over it would throw a
            // ConcurrentModificationException.
            List<ExportWriterFormat> removeSubs = new ArrayList<>();
            // 子分录处理
            for (ExportWriterFormat subFormat : entryFormat.next) {
                if (subFormat.name.equals("taskresultdocentry")) {
                    // 是否强控
                    JSONArray option = new JSONArray();
                    // The force property of result-document rows gets a fixed list of two
                    // localized options, one for true and one for false, in place of its previous
                    // input type.
                    option.add(ResManager.loadKDString("是 # true", "PlanTaskImpAndExpUtil_74", "pccs-placs-business"));
                    option.add(ResManager.loadKDString("否 # false", "PlanTaskImpAndExpUtil_75", "pccs-placs-business"));
                    ((Map<String, Object>) subFormat.properties.get("force")).put("InputType", option);
                } else if (subFormat.name.equals("taskreferdocentry")) {
                    // Reference-document sub-entries are dropped from the template entirely.
                    removeSubs.add(subFormat);
                }
            }
            if (removeSubs != null) {
                entryFormat.next.removeAll(removeSubs);
            }

            // Both helpers act on the property map and flexColumnDesc, not on the field list.
            // updateMustInputFieds casts each named property map directly, so the four properties
            // it touches must exist in the entry format.
            updateMustInputFieds(entryFormat);
            updateMulBasedataTips(entryFormat);
        }

        return entryFormat;

    }

    /**
     * Marks plan start, plan end, responsible person and responsible department as optional in the
     * writer format. If the property map for any of the four is missing, the call fails with a
     * NullPointerException.
     */
    public void updateMustInputFieds(ExportWriterFormat entryFormat) {
        ((Map<String, Object>) entryFormat.properties.get("planstarttime")).put("MustInput", false);
        ((Map<String, Object>) entryFormat.properties.get("planendtime")).put("MustInput", false);
        ((Map<String, Object>) entryFormat.properties.get("responsibleperson")).put("MustInput", false);
        ((Map<String, Object>) entryFormat.properties.get("responsibledept")).put("MustInput", false);
    }

    /**
     * Two tip lines, the first about codes and the second about names, are attached to the three
     * multi-select columns. The same list object is stored under all three keys, so changing it
     * for one column changes it for all.
     */
    public void updateMulBasedataTips(ExportWriterFormat entryFormat) {
        List<String> tips = new ArrayList<>();
        tips.add(0, ResManager.loadKDString("多个基础资料用分号（;）分隔，支持录入编码。", "PlanTaskImpAndExpUtil_84", "pccs-placs-business"));
        tips.add(1, ResManager.loadKDString("多个基础资料用分号（;）分隔，支持录入名称。", "PlanTaskImpAndExpUtil_85", "pccs-placs-business"));
        entryFormat.flexColumnDesc.put("multicooperationperson", tips);
        entryFormat.flexColumnDesc.put("multicooperationdept", tips);
        entryFormat.flexColumnDesc.put("transactiontype", tips);
    }

    /**
     * Removes each hidden key from the field list only; the property entries for those keys remain
     * in the format.
     */
    public void columnHidden(ExportWriterFormat entryFormat) {
        for (String column : getHiddenColumnKey()) {
            entryFormat.fields.remove(column);
        }
    }


    /**
     * Factory hook so subclasses can supply their own helper. Every export and import path in this
     * class gets its helper through it.
     */
    protected PlanTaskPOIHelper getPlanTaskPOIHelper() {
        return new PlanTaskPOIHelper();
    }

    /**
     * key 任务名称 value 上级名称
     *
     * @param data
     * @return
     */
    protected Map<String, String> preTaskRelationMap(JSONArray data) {
        // Maps each row's task name to its parent name. Each row is a JSON array of cells, each
        // with a columnKey and a cellValue. A row without a name cell puts a null key, and for
        // duplicate names the later row wins because HashMap.put replaces the value.
        Map<String, String> maps = new HashMap<>();
        for (Object row : data) {
            JSONArray column = JSONArray.parseArray(row.toString());
            String taskName = null, parentName = null;
            for (Object columnName : column) {
                JSONObject columnValue = JSONObject.parseObject(columnName.toString());
                String cellValue = columnValue.getString("cellValue");
                String columnKey = columnValue.getString("columnKey");
                if ("name".equalsIgnoreCase(columnKey)) {
                    taskName = cellValue;
                } else if ("parent".equalsIgnoreCase(columnKey)) {
                    parentName = cellValue;
                }
            }
            maps.put(taskName, parentName);
        }
        return maps;
    }

    /**
     * 判断前置任务是否为当前任务的上级（含各级上级）
     *
     * @param currentRowTaskName
     * @param preTaskName
     * @return
     */
    protected boolean preTaskValid(JSONArray data, String currentRowTaskName, String preTaskName) {
        // The map is rebuilt from all rows on each call. The walk starts at the current task's
        // parent and follows parent names upward. Example: rows A, B (parent A) and C (parent B);
        // for C it collects B and then A, so a pretask of A returns true.
        Map<String, String> preTaskRelation = preTaskRelationMap(data);
        List<String> parentTaskNameList = new ArrayList<>(10);
        if (preTaskRelation.containsKey(currentRowTaskName)) {
            String parentTaskName = preTaskRelation.get(currentRowTaskName);
            while (StringUtils.isNotBlank(parentTaskName)) {
                parentTaskNameList.add(parentTaskName);
                // remove returns the parent of the name just added and deletes that entry, so a
                // name that comes round again finds nothing and the loop ends. Example: A with
                // parent B and B with parent A yields B, A, B and then stops.
                parentTaskName = preTaskRelation.remove(parentTaskName);
            }
        }
        return parentTaskNameList.contains(preTaskName);
    }

    /**
     * 子业务逻辑校验
     *
     * @param view
     * @param columnKey
     * @param cellValue
     * @param errorMsg
     * @return
     */
    protected boolean busiExtendsVail(IFormView view, String columnKey, String cellValue, JSONArray errorMsg) {
        // Returns false by default, so it never raises hasError. Overrides append their own
        // messages to errorMsg and return true when a cell fails.
        return false;
    }

    public List<DynamicObject> importTask(IFormView view, String url, String appId) {
        // The hash of the YES column keys is passed to the reader, which ties the accepted file to
        // the template column set built by getColumnKey.
        String columnKeyHash = POIHelper.stringArrayToHash(getColumnKey(DefaultEnum.YES));
        PlanTaskPOIHelper helper = getPlanTaskPOIHelper();
        JSONArray data = helper.newInputExcelForTask(url, columnKeyHash);
        // An empty result is reported as a business exception whose message names a mismatched
        // template or an empty file as the cause.
        if (data == null || data.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("导入内容为空。请检查模板是否匹配，或者导入文件是否为空。", "PlanTaskImpAndExpUtil_87",
                            "pccs-placs-business"));
        }

        // hasError spans the whole file: one bad cell in any row sends every row to the result
        // file, and no task is created.
        boolean hasError = false;
        JSONArray errorData = new JSONArray();
        // 名称判重集合
        List<String> nameList = new ArrayList<>(10);
        // nameList keeps the names accepted across rows. A name repeated in a later row is
        // reported there, while its first occurrence passes.
        for (Object row : data) {
            JSONArray column = JSONArray.parseArray(row.toString());
            // Message cell for this row. It is filled after all the row's cells are checked and
            // then inserted at index 0.
            JSONObject errorInfo = new JSONObject();
            errorInfo.put("columnKey", ERRORINFOCOLUMN);
            errorInfo.put("columnName", ResManager.loadKDString("导入失败提示信息", "PlanTaskImpAndExpUtil_26",
                    "pccs-placs-business"));
            JSONArray errorMsg = new JSONArray();
            // Row-scoped values shared between cells: the accepted name for the pretask and parent
            // checks, the responsible person for the co-person check, and the start text for the
            // end-date comparisons. Each is read from a cell earlier in the row, so the column
            // order decides what they hold.
            String currentRowTaskName = null;
            String responsiblepersonName = null;
            String responsiblepersonNumber = null;
            String planstarttime = null;
            for (Object columnName : column) {
                JSONObject columnValue = JSONObject.parseObject(columnName.toString());
                String cellValue = columnValue.getString("cellValue");
                String columnKey = columnValue.getString("columnKey");
                if ("name".equalsIgnoreCase(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        errorMsg.add(ResManager.loadKDString("请填写“任务名称”。", "PlanTaskImpAndExpUtil_88",
                                "pccs-placs-business"));
                        hasError = true;
                    } else if (nameList.contains(cellValue)) {
                        errorMsg.add(ResManager.loadKDString("任务名称已存在。", "PlanTaskImpAndExpUtil_89",
                                "pccs-placs-business"));
                        hasError = true;
                    } else if (StringUtils.isNotBlank(cellValue) && cellValue.length() > 50) {
                        errorMsg.add(ResManager.loadKDString("任务名称过长，应该小于50个字符。", "PlanTaskImpAndExpUtil_32",
                                "pccs-placs-business"));
                        hasError = true;
                    } else {
                        currentRowTaskName = cellValue;
                        nameList.add(cellValue);
                    }
                } else if ("controllevel".equalsIgnoreCase(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        errorMsg.add(ResManager.loadKDString("请填写“管控级别”。", "PlanTaskImpAndExpUtil_90",
                                "pccs-placs-business"));
                        hasError = true;
                    } else {
                        // The control level must match an enabled record, by exact name, in the
                        // app's controllevel entity. loadSingle returns null when nothing matches,
                        // and that becomes the error message.
                        QFilter nameFilter = new QFilter("name", "=", cellValue);
                        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
                        DynamicObject controlLevel = BusinessDataServiceHelper.loadSingle(
                                MetaDataUtil.getEntityId(appId, "controllevel"), "", new QFilter[]{nameFilter, enableFilter});
                        if (controlLevel == null) {
                            errorMsg.add(String.format(
                                    ResManager.loadKDString("管控级别“%s”不存在。", "PlanTaskImpAndExpUtil_34",
                                            "pccs-placs-business"),
                                    cellValue));
                            hasError = true;
                        }
                    }
                } else if ("tasktype".equalsIgnoreCase(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        errorMsg.add(ResManager.loadKDString("请填写“任务类型”。", "PlanTaskImpAndExpUtil_91",
                                "pccs-placs-business"));
                        hasError = true;
                    } else {
                        QFilter nameFilter = new QFilter("name", "=", cellValue);
                        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
                        DynamicObject taskType = BusinessDataServiceHelper.loadSingle(
                                MetaDataUtil.getEntityId(appId, "tasktype"), "", new QFilter[]{nameFilter, enableFilter});
                        if (taskType == null) {
                            errorMsg.add(String.format(
                                    ResManager.loadKDString("任务类型“%s”不存在。", "PlanTaskImpAndExpUtil_36",
                                            "pccs-placs-business"),
                                    cellValue));
                            hasError = true;
                        }
                    }
                } else if ("achievementnode".equalsIgnoreCase(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        errorMsg.add(ResManager.loadKDString("请填写“成果节点”。", "PlanTaskImpAndExpUtil_92",
                                "pccs-placs-business"));
                        hasError = true;
                    } else {
                        // The cell must carry the display name of YES or NO. The check compares
                        // the enum value that getEnumByName returns against both stored values.
                        String achievementNode = DefaultEnum.getEnumByName(cellValue).getValue();
                        if (!DefaultEnum.YES.getValue().equalsIgnoreCase(achievementNode)
                                && !DefaultEnum.NO.getValue().equalsIgnoreCase(achievementNode)) {
                            errorMsg.add(String.format(
                                    ResManager.loadKDString("成果节点的值只能为“%1$s”或“%2$s”。", "PlanTaskImpAndExpUtil_93",
                                            "pccs-placs-business"),
                                    DefaultEnum.YES.getName(), DefaultEnum.NO.getName()));
                            hasError = true;
                        }
                    }
                } else if ("planstarttime".equalsIgnoreCase(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        planstarttime = null;
                        errorMsg.add(ResManager.loadKDString("请填写“计划开始时间”。", "PlanTaskImpAndExpUtil_94",
                                "pccs-placs-business"));
                        hasError = true;
                    }
                    // A date cell passes if it is a whole number, which createTask later takes as
                    // milliseconds since the epoch through Date.setTime, or text the inherited sdf
                    // can parse. planstarttime keeps the raw cell text for the end-date
                    // comparisons later in the row.
                    try {
                        planstarttime = cellValue;
                        Long.parseLong(cellValue);
                    } catch (NumberFormatException e) {
                        try {
                            sdf.parse(cellValue);
                        } catch (Exception e1) {
                            errorMsg.add(ResManager.loadKDString("“计划开始时间”格式有误。", "PlanTaskImpAndExpUtil_95",
                                    "pccs-placs-business"));
                            hasError = true;
                        }
                    }
                } else if ("planendtime".equalsIgnoreCase(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        errorMsg.add(ResManager.loadKDString("请填写“计划完成时间”。", "PlanTaskImpAndExpUtil_96",
                                "pccs-placs-business"));
                        hasError = true;
                    }
                    try {
                        Long.parseLong(cellValue);
                    } catch (NumberFormatException e) {
                        try {
                            sdf.parse(cellValue);
                        } catch (Exception e1) {
                            errorMsg.add(ResManager.loadKDString("“计划完成时间”格式有误。", "PlanTaskImpAndExpUtil_97",
                                    "pccs-placs-business"));
                            hasError = true;
                        }
                    }
                    // When both texts parse with sdf, the dates are compared. If parsing throws
                    // ParseException, the raw texts are compared as strings instead; for two digit
                    // strings of equal length, string order matches numeric order.
                    try {
                        if (planstarttime != null && StringUtils.isNotBlank(cellValue)
                                && sdf.parse(cellValue).compareTo(sdf.parse(planstarttime)) < 0) {
                            errorMsg.add(ResManager.loadKDString("计划完成时间应晚于计划开始时间。", "PlanTaskImpAndExpUtil_98",
                                    "pccs-placs-business"));
                            hasError = true;
                        }

                    } catch (ParseException e) {
                        if (planstarttime != null && StringUtils.isNotBlank(cellValue) && cellValue.compareTo(planstarttime) < 0) {
                            errorMsg.add(ResManager.loadKDString("计划完成时间应晚于计划开始时间。", "PlanTaskImpAndExpUtil_98",
                                    "pccs-placs-business"));
                            hasError = true;
                        }
                    }
                } else if ("responsibleperson".equalsIgnoreCase(columnKey)) {
                    // responsiblepersonName is recorded even when blank, so the co-person check
                    // later in the row sees exactly what this cell held.
                    responsiblepersonName = cellValue;
                    if (!StringUtils.isBlank(cellValue)) {
                        String number = null;
                        // The number is taken from the responsibleperson.number cell of the same
                        // row, wherever that cell sits, and is also kept for the co-person check.
                        for (Object columnData : column) {
                            JSONObject columnValue1 = JSONObject.parseObject(columnData.toString());
                            String columnKey1 = columnValue1.getString("columnKey");
                            if (columnKey1.equalsIgnoreCase("responsibleperson.number")) {
                                number = columnValue1.getString("cellValue");
                                responsiblepersonNumber = number;
                                break;
                            }
                        }
                        QFilter nameFilter = new QFilter("name", "=", cellValue);
                        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
                        QFilter numberFilter = null;
                        if (StringUtils.isNotBlank(number)) {
                            numberFilter = new QFilter("number", "=", number);
                        }
                        // Looks up enabled users by name, narrowed by number when one was given.
                        // Exactly one match passes. None or several each produce a message that
                        // mentions the number only when one was supplied.
                        DynamicObject[] responsiblePersons = BusinessDataServiceHelper.load("bos_user", "id,name,number",
                                new QFilter[]{nameFilter, numberFilter, enableFilter});
                        if (responsiblePersons.length > 1) {// 姓名重复
                            if (StringUtils.isBlank(number)) {
                                errorMsg.add(String.format(
                                        ResManager.loadKDString("系统中存在多个姓名为“%s”的责任人。", "PlanTaskImpAndExpUtil_44",
                                                "pccs-placs-business"),
                                        cellValue));
                            } else {
                                errorMsg.add(String.format(
                                        ResManager.loadKDString("系统中存在多个姓名为“%1$s”，工号为“%2$s”的责任人。", "PlanTaskImpAndExpUtil_79",
                                                "pccs-placs-business"),
                                        cellValue, number));
                            }
                            hasError = true;
                        } else if (responsiblePersons.length == 0) {
                            if (StringUtils.isBlank(number)) {
                                errorMsg.add(String.format(
                                        ResManager.loadKDString("系统中不存在姓名为“%s”的责任人。", "PlanTaskImpAndExpUtil_46",
                                                "pccs-placs-business"),
                                        cellValue));
                            } else {
                                errorMsg.add(String.format(ResManager.loadKDString("系统中不存在姓名为“%1$s”,编号为“%2$s”的责任人。",
                                                "PlanTaskImpAndExpUtil_80",
                                                "pccs-placs-business"),
                                        cellValue, number));
                            }
                            hasError = true;
                        }
                    } else {
                        errorMsg.add(ResManager.loadKDString("请填写“责任人”。", "PlanTaskImpAndExpUtil_99",
                                "pccs-placs-business"));
                        hasError = true;
                    }
                } else if ("aimfinishtime".equalsIgnoreCase(columnKey)) {
                    // Target completion is optional. A blank cell skips every check for it,
                    // including the extension hook at the end of the loop.
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    try {
                        Long.parseLong(cellValue);
                    } catch (NumberFormatException e) {
                        try {
                            sdf.parse(cellValue);
                        } catch (Exception e1) {
                            errorMsg.add(ResManager.loadKDString("“内控完成时间”格式有误。", "PlanTaskImpAndExpUtil_100",
                                    "pccs-placs-business"));
                            hasError = true;
                        }
                    }
                    // Same comparison scheme as for the plan end date, against the start text kept
                    // from earlier in the row.
                    try {
                        if (planstarttime != null && StringUtils.isNotBlank(cellValue)
                                && sdf.parse(cellValue).compareTo(sdf.parse(planstarttime)) < 0) {
                            errorMsg.add(
                                    ResManager.loadKDString("内控完成时间必须晚于计划开始时间。", "PlanTaskImpAndExpUtil_101",
                                            "pccs-placs-business"));
                            hasError = true;
                        }
                    } catch (ParseException e) {
                        if (planstarttime != null && StringUtils.isNotBlank(cellValue) && cellValue.compareTo(planstarttime) < 0) {
                            errorMsg.add(
                                    ResManager.loadKDString("内控完成时间必须晚于计划开始时间。", "PlanTaskImpAndExpUtil_101",
                                            "pccs-placs-business"));
                            hasError = true;
                        }
                    }
                } else if ("majortype".equalsIgnoreCase(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    // Major types are looked up under the category of the project on the current
                    // form. A miss names the project and its category when the project has one.
                    DynamicObject project = (DynamicObject) view.getModel().getValue("project");
                    DynamicObject projectKind = getGroup(project);
                    DynamicObject majorType = validMajorType(cellValue, appId, projectKind);
                    if (majorType == null) {
                        if (projectKind == null) {
                            errorMsg.add(String.format(
                                    ResManager.loadKDString("不存在名称为“%s”的专业类型。", "PlanTaskImpAndExpUtil_49",
                                            "pccs-placs-business"),
                                    cellValue));
                        } else {
                            errorMsg.add(String.format(ResManager.loadKDString(
                                            "项目“%1$s”所属的项目分类“%2$s”下不存在名称为“%3$s”的专业类型。",
                                            "PlanTaskImpAndExpUtil_81",
                                            "pccs-placs-business"),
                                    project.getLocaleString("name").getLocaleValue(),
                                    projectKind.getLocaleString("name").getLocaleValue(), cellValue));
                        }
                        hasError = true;
                    }
                } else if ("responsibledept".equalsIgnoreCase(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    QFilter nameFilter = new QFilter("name", "=", cellValue);
                    QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
                    // The responsible department is optional here. A non-blank name must match an
                    // enabled organization, read through the cache.
                    DynamicObject responsibleDept = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                            "id,name", new QFilter[]{nameFilter, enableFilter});
                    if (responsibleDept == null) {
                        errorMsg.add(String.format(
                                ResManager.loadKDString("系统中不存在名称为“%s”的责任部门。", "PlanTaskImpAndExpUtil_51",
                                        "pccs-placs-business"),
                                cellValue));
                        hasError = true;
                    }

                } else if ("multicooperationperson".equalsIgnoreCase(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    // Names and numbers are split on ASCII or full-width semicolons and paired by
                    // index. Example: "A;B" with "001；002" gives A/001 and B/002; with numbers
                    // "001" only, B is looked up by name alone.
                    String number = null;
                    for (Object columnData : column) {
                        JSONObject columnValue1 = JSONObject.parseObject(columnData.toString());
                        String columnKey1 = columnValue1.getString("columnKey");
                        if (columnKey1.equalsIgnoreCase("multicooperationperson.number")) {
                            number = columnValue1.getString("cellValue");
                            break;
                        }
                    }
                    String[] cooPersonStrs = cellValue.split(";|；");
                    String[] cooPersonNumStrs = new String[0];
                    if (StringUtils.isNotBlank(number)) {
                        cooPersonNumStrs = number.split(";|；");
                    }
                    // Rejects a co-person who is the responsible person. Where a number exists at
                    // the same index and the responsible number is known, both name and number
                    // must match; otherwise the name alone decides. The first hit adds one message
                    // and ends the loop.
                    if (responsiblepersonName != null) {
                        for (int i = 0; i < cooPersonStrs.length; i++) {
                            if (cooPersonNumStrs.length > i && responsiblepersonNumber != null) {
                                if (cooPersonStrs[i].equalsIgnoreCase(responsiblepersonName)
                                        && cooPersonNumStrs[i].equalsIgnoreCase(responsiblepersonNumber)) {
                                    errorMsg.add(ResManager.loadKDString("协办人与责任人不能为同一人。", "PlanTaskImpAndExpUtil_52",
                                            "pccs-placs-business"));
                                    hasError = true;
                                    break;
                                }
                            } else if (cooPersonStrs[i].equalsIgnoreCase(responsiblepersonName)) {
                                errorMsg.add(ResManager.loadKDString("协办人与责任人不能为同一人。", "PlanTaskImpAndExpUtil_52",
                                        "pccs-placs-business"));
                                hasError = true;
                                break;
                            }

                        }
                    }
                    // Each co-person must resolve to exactly one enabled user. The messages
                    // mention the number whenever one was paired with that name.
                    for (int i = 0; i < cooPersonStrs.length; i++) {
                        QFilter nameFilter = new QFilter("name", "=", cooPersonStrs[i]);
                        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
                        QFilter numberFilter = null;
                        if (cooPersonNumStrs.length > i && StringUtils.isNotBlank(cooPersonNumStrs[i])) {
                            numberFilter = new QFilter("number", "=", cooPersonNumStrs[i]);
                        }
                        DynamicObject[] cooPersons = BusinessDataServiceHelper.load("bos_user", "id,name,number",
                                new QFilter[]{nameFilter, numberFilter, enableFilter});
                        if (cooPersons.length == 0) {
                            if (cooPersonNumStrs.length > i && StringUtils.isNotBlank(cooPersonNumStrs[i])) {
                                errorMsg.add(String.format(ResManager.loadKDString(
                                                "系统中没有找到姓名为“%1$s”，编号为“%2$s”的协办人。",
                                                "PlanTaskImpAndExpUtil_102",
                                                "pccs-placs-business"),
                                        cooPersonStrs[i], cooPersonNumStrs[i]));
                            } else {
                                errorMsg.add(String.format(
                                        ResManager.loadKDString("系统中不存在姓名为“%s”的协办人。", "PlanTaskImpAndExpUtil_55",
                                                "pccs-placs-business"),
                                        cooPersonStrs[i]));
                            }
                            hasError = true;
                        } else if (cooPersons.length > 1) {
                            if (cooPersonNumStrs.length > i && StringUtils.isNotBlank(cooPersonNumStrs[i])) {
                                errorMsg.add(String.format(ResManager.loadKDString(
                                                "系统中存在多个姓名为“%1$s”，编号为“%2$s”的协办人。",
                                                "PlanTaskImpAndExpUtil_103",
                                                "pccs-placs-business"),
                                        cooPersonStrs[i], cooPersonNumStrs[i]));
                            } else {
                                errorMsg.add(String.format(ResManager.loadKDString(
                                                "系统中存在多个姓名为“%s”的协办人，请输入所有协办人的工号。",
                                                "PlanTaskImpAndExpUtil_71",
                                                "pccs-placs-business"),
                                        cooPersonStrs[i]));
                            }
                            hasError = true;
                        }
                    }
                } else if ("multicooperationdept".equalsIgnoreCase(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    // All names are queried at once with "in". The cell fails only when none of
                    // them matches an enabled organization, so a list in which some names are
                    // known passes this check.
                    QFilter nameFilter = new QFilter("name", "in", cellValue.split(";|；"));
                    QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
                    DynamicObject[] cooperationDept = BusinessDataServiceHelper.load("bos_org", "id,name",
                            new QFilter[]{nameFilter, enableFilter});
                    if (cooperationDept.length == 0) {
                        errorMsg.add(String.format(
                                ResManager.loadKDString("系统中不存在名称为“%s”的协办部门。", "PlanTaskImpAndExpUtil_57",
                                        "pccs-placs-business"),
                                cellValue));
                        hasError = true;
                    }
                } else if ("pretask".equals(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    // currentRowTaskName is null when the name cell failed, so the self-reference
                    // test only catches a pretask equal to an accepted name. The ancestor test
                    // below walks the parent chain of the whole file to stop a task from depending
                    // on one of its own ancestors.
                    if (cellValue.equals(currentRowTaskName)) {
                        errorMsg.add(
                                String.format(
                                        ResManager.loadKDString("前置任务名称不能与当前任务名称“%s”相同。", "PlanTaskImpAndExpUtil_58",
                                                "pccs-placs-business"),
                                        cellValue));
                        hasError = true;
                    }
                    // 当前任务的上级不能作为前置任务
                    if (preTaskValid(data, currentRowTaskName, cellValue)) {
                        errorMsg.add(ResManager.loadKDString("当前任务的上级，不能作为其前置任务，请重新选择。",
                                "PlanTaskImpAndExpUtil_104", "pccs-placs-business"));
                        hasError = true;
                    }
                } else if ("parent".equals(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    // Only a direct self-reference is checked. Whether the named parent exists is
                    // settled in createTask, which links only to tasks built from earlier rows.
                    if (cellValue.equals(currentRowTaskName)) {
                        errorMsg.add(
                                String.format(
                                        ResManager.loadKDString("上级任务名称不能与当前任务名称“%s”相同。", "PlanTaskImpAndExpUtil_60",
                                                "pccs-placs-business"),
                                        cellValue));
                        hasError = true;
                    }

                } else if ("comment".equals(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    // A 51-character comment is rejected; one of 50 passes.
                    if (cellValue.length() > 50) {
                        errorMsg.add(
                                ResManager.loadKDString("备注内容应小于50个字符。", "PlanTaskImpAndExpUtil_105", "pccs-placs-business"));
                        hasError = true;
                    }

                } else if ("relativeduration".equals(columnKey) && StringUtils.isNotBlank(cellValue)) {
                    // Relative duration passes when the value MatcherUtils.getActualValue extracts
                    // satisfies isNumeric; the message calls it an integer. createTask later
                    // parses the cell text with new BigDecimal.
                    String relativedurationValue = MatcherUtils.getActualValue(cellValue);
                    if (!MatcherUtils.isNumeric(relativedurationValue)) {
                        errorMsg.add(String.format(
                                ResManager.loadKDString("相对工期“%s”不是整数。", "PlanTaskImpAndExpUtil_67",
                                        "pccs-placs-business"),
                                cellValue));
                        hasError = true;
                    }
                } else if ("absoluteduration".equals(columnKey) && StringUtils.isNotBlank(cellValue)) {
                    // Absolute duration uses isPureDigital, which the message describes as a
                    // positive integer.
                    String absolutedurationValue = MatcherUtils.getActualValue(cellValue);
                    if (!MatcherUtils.isPureDigital(absolutedurationValue)) {
                        errorMsg.add(String.format(
                                ResManager.loadKDString("绝对工期“%s”必须为正整数。", "PlanTaskImpAndExpUtil_106",
                                        "pccs-placs-business"),
                                cellValue));
                        hasError = true;
                    }
                }
                // Because of the short-circuit ||, busiExtendsVail is invoked only while hasError
                // is still false for the whole import. After the first error in any row, later
                // cells skip the hook.
                hasError = hasError || busiExtendsVail(view, columnKey, cellValue, errorMsg);
            }
            // String.format prints the JSONArray as JSON text, so several problems appear as one
            // bracketed, comma-separated list inside the message.
            if (errorMsg.size() > 0) {
                errorInfo.put("cellValue",
                        String.format(ResManager.loadKDString("数据有误：%s。", "PlanTaskImpAndExpUtil_107",
                                "pccs-placs-business"), errorMsg));
            } else {
                errorInfo.put("cellValue", ResManager.loadKDString("数据无误。", "PlanTaskImpAndExpUtil_108",
                        "pccs-placs-business"));
            }
            // Inserting at index 0 puts the message in the column that getColumnKey(NO) lists
            // first.
            column.add(0, errorInfo);
            errorData.add(column);
        }
        if (hasError) {
            // The result file is written with NO keys and headers so that the message column
            // shows. Returning null tells the caller that no task was created or saved.
            String exportUrl = helper.exportExcel(getFileName(DefaultEnum.NO), getSheetName(DefaultEnum.NO), getHeader(DefaultEnum.NO),
                    getColumnKey(DefaultEnum.NO), getMustFillColumn(), errorData);
            view.download(exportUrl);
            view.showTipNotification(ResManager.loadKDString("导入失败，请检查《导入结果.xls》。", "PlanTaskImpAndExpUtil_86",
                    "pccs-placs-business"), 3000);
            return null;
        }

        // 生成任务
        int seq = 0;
        List<DynamicObject> taskList = new ArrayList<>();
        // Rows become tasks in file order with taskseq 0, 1, 2 and so on. The order matters
        // because createTask resolves pretask and parent only among the tasks already in taskList.
        for (Object obj : data) {
            createTask(view, JSONArray.parseArray(obj.toString()), taskList, seq, appId);
            seq++;
        }

        // selRule comes from the form's custom parameters. Any value other than "1" or "2" leaves
        // durations and end dates as imported.
        String selRule = (String) view.getFormShowParameter().getCustomParam("selRule");

        // rule = 1时，根据计划开始、完成时间计算绝对工期和偏差天数
        if (!taskList.isEmpty() && "1".equals(selRule)) {
            calculateByDate(view, taskList, appId);
        } else if (!taskList.isEmpty() && "2".equals(selRule)) {
            // rule = 2时，根据绝对工期计算计划完成时间和偏差天数
            calculateByAbsoluteDuration(view, taskList, appId);
        }

        // 保存任务
        if (!taskList.isEmpty()) {
            // All tasks are saved in one call, including tasks reloaded unchanged for referenced
            // template rows.
            SaveServiceHelper.save(taskList.toArray(new DynamicObject[taskList.size()]));
        }
        return taskList;
    }

    public List<DynamicObject> importDeptTask(IFormView view, String url, String appId) {
        // Department-plan import. Unlike importTask, it reads the parent plan's entries and
        // organization through the view field, so the utility must have been built with the
        // one-argument constructor.
        String columnKeyHash = POIHelper.stringArrayToHash(getDeptColumnKey(DefaultEnum.YES));
        PlanTaskPOIHelper helper = getPlanTaskPOIHelper();
        JSONArray data = helper.newInputExcelForTask(url, columnKeyHash);
        if (data == null || data.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("导入内容为空。请检查模板是否匹配，或者导入文件是否为空。", "PlanTaskImpAndExpUtil_87",
                            "pccs-placs-business"));
        }
        // checkoutData fills errorData with every row, message cell first, and returns true if any
        // row failed.
        JSONArray errorData = new JSONArray();
        // 校验导入数据
        boolean hasError = checkoutData(view, appId, data, errorData);
        if (hasError) {
            String exportUrl = helper.exportExcel(getFileName(DefaultEnum.NO), getSheetName(DefaultEnum.NO), getDeptHeader(DefaultEnum.NO),
                    getDeptColumnKey(DefaultEnum.NO), getDeptMustFillColumn(), errorData);
            view.download(exportUrl);
            view.showTipNotification(ResManager.loadKDString("导入失败，请检查《导入结果.xls》",
                            "PlanTaskImpAndExpUtil_64", "pccs-placs-business"),
                    3000);
            return null;
        }
        // 生成任务
        List<DynamicObject> taskList = new ArrayList<>();
        // The sequence continues after the entries already on the parent plan: with 3 existing
        // entries, the first imported task gets taskseq 4.
        DynamicObjectCollection tasks = this.view.getParentView().getModel().getEntryEntity("taskentity");
        int seq = tasks.size() + 1;
        for (Object obj : data) {
            createDeptTask(view, JSONArray.parseArray(obj.toString()), taskList, appId, seq);
            seq++;
        }
        String selRule = (String) view.getFormShowParameter().getCustomParam("selRule");

        // The organization on the parent plan supplies the calendar for both date calculations,
        // and it must be set because its primary key is read without a check.
        DynamicObject dept = (DynamicObject) this.view.getParentView().getModel().getValue("org");
        // 组织id
        Object orgId = dept.getPkValue();

        // Same selRule choice as importTask, but with the organization calendar in place of a
        // project.
        if (!taskList.isEmpty() && "1".equals(selRule)) {
            calculateDeptByDate(view, taskList, orgId, appId);
        } else if (!taskList.isEmpty() && "2".equals(selRule)) {
            calculateDeptByAbsoluteDuration(view, taskList, orgId, appId);
        }

        // 保存任务
        if (!taskList.isEmpty()) {
            SaveServiceHelper.save(taskList.toArray(new DynamicObject[taskList.size()]));
        }

        return taskList;
    }

    /**
     * Department-plan validation with the same row format and message-cell scheme as importTask,
     * but covering fewer columns: no control level, achievement node, major type, pretask, comment
     * or relative duration. Names may have up to 80 characters. Where a date comparison cannot
     * parse, the exception is logged and no text comparison follows.
     */
    protected boolean checkoutData(IFormView view, String appId, JSONArray data, JSONArray errorData) {
        boolean hasError = false;
        // 名称判重集合
        List<String> nameList = new ArrayList<>(10);
        for (Object row : data) {
            JSONArray column = JSONArray.parseArray(row.toString());
            JSONObject errorInfo = new JSONObject();
            errorInfo.put("columnKey", ERRORINFOCOLUMN);
            errorInfo.put("columnName", ResManager.loadKDString("导入失败提示信息", "PlanTaskImpAndExpUtil_26",
                    "pccs-placs-business"));
            JSONArray errorMsg = new JSONArray();
            String currentRowTaskName = null;
            String responsiblepersonName = null;
            String responsiblepersonNumber = null;
            String planstarttime = null;
            for (Object columnName : column) {
                JSONObject columnValue = JSONObject.parseObject(columnName.toString());
                String cellValue = columnValue.getString("cellValue");
                String columnKey = columnValue.getString("columnKey");
                if ("name".equalsIgnoreCase(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        errorMsg.add(ResManager.loadKDString("请填写“任务名称”。", "PlanTaskImpAndExpUtil_88",
                                "pccs-placs-business"));
                        hasError = true;
                    } else if (nameList.contains(cellValue)) {
                        errorMsg.add(ResManager.loadKDString("任务名称已存在。", "PlanTaskImpAndExpUtil_89",
                                "pccs-placs-business"));
                        hasError = true;
                    } else if (StringUtils.isNotBlank(cellValue) && cellValue.length() > 80) {
                        errorMsg.add(ResManager.loadKDString("任务名称应小于80个字符。", "PlanTaskImpAndExpUtil_109",
                                "pccs-placs-business"));
                        hasError = true;
                    } else {
                        currentRowTaskName = cellValue;
                        nameList.add(cellValue);
                    }
                } else if ("tasktype".equalsIgnoreCase(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        errorMsg.add(ResManager.loadKDString("请填写“任务类型”。", "PlanTaskImpAndExpUtil_91",
                                "pccs-placs-business"));
                        hasError = true;
                    } else {
                        QFilter nameFilter = new QFilter("name", "=", cellValue);
                        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
                        DynamicObject taskType = BusinessDataServiceHelper.loadSingle(
                                MetaDataUtil.getEntityId(appId, "tasktype"), "", new QFilter[]{nameFilter, enableFilter});
                        if (taskType == null) {
                            errorMsg.add(String.format(
                                    ResManager.loadKDString("任务类型“%s”不存在。", "PlanTaskImpAndExpUtil_36",
                                            "pccs-placs-business"),
                                    cellValue));
                            hasError = true;
                        }
                    }
                } else if ("planstarttime".equalsIgnoreCase(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        planstarttime = null;
                        errorMsg.add(ResManager.loadKDString("请填写“计划开始时间”。", "PlanTaskImpAndExpUtil_94",
                                "pccs-placs-business"));
                        hasError = true;
                    }
                    try {
                        planstarttime = cellValue;
                        Long.parseLong(cellValue);
                    } catch (NumberFormatException e) {
                        try {
                            sdf.parse(cellValue);
                        } catch (Exception e1) {
                            errorMsg.add(ResManager.loadKDString("“计划开始时间”格式有误。", "PlanTaskImpAndExpUtil_95",
                                    "pccs-placs-business"));
                            hasError = true;
                        }
                    }
                } else if ("planendtime".equalsIgnoreCase(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        errorMsg.add(ResManager.loadKDString("请填写“计划完成时间”。", "PlanTaskImpAndExpUtil_96",
                                "pccs-placs-business"));
                        hasError = true;
                    }
                    try {
                        Long.parseLong(cellValue);
                    } catch (NumberFormatException e) {
                        try {
                            sdf.parse(cellValue);
                        } catch (Exception e1) {
                            errorMsg.add(ResManager.loadKDString("“计划完成时间”格式有误。", "PlanTaskImpAndExpUtil_97",
                                    "pccs-placs-business"));
                            hasError = true;
                        }
                    }
                    // Unlike importTask, a ParseException here only logs, so an unparseable pair
                    // of dates adds no ordering message.
                    try {
                        if (planstarttime != null && StringUtils.isNotBlank(cellValue)
                                && sdf.parse(cellValue).compareTo(sdf.parse(planstarttime)) < 0) {
                            errorMsg.add(ResManager.loadKDString("计划完成时间应晚于计划开始时间。", "PlanTaskImpAndExpUtil_98",
                                    "pccs-placs-business"));
                            hasError = true;
                        }
                    } catch (ParseException e) {
                        logger.error("ParseException：", e);
                    }
                } else if ("responsibleperson".equalsIgnoreCase(columnKey)) {
                    responsiblepersonName = cellValue;
                    if (!StringUtils.isBlank(cellValue)) {
                        String number = null;
                        for (Object columnData : column) {
                            JSONObject columnValue1 = JSONObject.parseObject(columnData.toString());
                            String columnKey1 = columnValue1.getString("columnKey");
                            if (columnKey1.equalsIgnoreCase("responsibleperson.number")) {
                                number = columnValue1.getString("cellValue");
                                responsiblepersonNumber = number;
                                break;
                            }
                        }
                        QFilter nameFilter = new QFilter("name", "=", cellValue);
                        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
                        QFilter numberFilter = null;
                        if (StringUtils.isNotBlank(number)) {
                            numberFilter = new QFilter("number", "=", number);
                        }
                        DynamicObject[] responsiblePersons = BusinessDataServiceHelper.load("bos_user", "id,name,number",
                                new QFilter[]{nameFilter, numberFilter, enableFilter});
                        if (responsiblePersons.length > 1) {// 姓名重复
                            if (StringUtils.isBlank(number)) {
                                errorMsg.add(String.format(
                                        ResManager.loadKDString("系统中存在多个姓名为“%s”的责任人。", "PlanTaskImpAndExpUtil_44",
                                                "pccs-placs-business"),
                                        cellValue));
                            } else {
                                errorMsg.add(String.format(
                                        ResManager.loadKDString("系统中存在多个姓名为“%1$s”，工号为“%2$s”的责任人。", "PlanTaskImpAndExpUtil_79",
                                                "pccs-placs-business"),
                                        cellValue, number));
                            }
                            hasError = true;
                        } else if (responsiblePersons.length == 0) {
                            if (StringUtils.isBlank(number)) {
                                errorMsg.add(String.format(
                                        ResManager.loadKDString("系统中不存在姓名为“%s”的责任人。", "PlanTaskImpAndExpUtil_46",
                                                "pccs-placs-business"),
                                        cellValue));
                            } else {
                                errorMsg.add(String.format(ResManager.loadKDString("系统中不存在姓名为“%1$s”,编号为“%2$s”的责任人。",
                                                "PlanTaskImpAndExpUtil_80",
                                                "pccs-placs-business"),
                                        cellValue, number));
                            }
                            hasError = true;
                        }
                    } else {
                        errorMsg.add(ResManager.loadKDString("请填写“责任人”。", "PlanTaskImpAndExpUtil_99",
                                "pccs-placs-business"));
                        hasError = true;
                    }
                } else if ("aimfinishtime".equalsIgnoreCase(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    try {
                        Long.parseLong(cellValue);
                    } catch (NumberFormatException e) {
                        try {
                            sdf.parse(cellValue);
                        } catch (Exception e1) {
                            errorMsg.add(ResManager.loadKDString("“内控完成时间”格式有误。", "PlanTaskImpAndExpUtil_100",
                                    "pccs-placs-business"));
                            hasError = true;
                        }
                    }
                    try {
                        if (planstarttime != null && StringUtils.isNotBlank(cellValue)
                                && sdf.parse(cellValue).compareTo(sdf.parse(planstarttime)) < 0) {
                            errorMsg.add(
                                    ResManager.loadKDString("内控完成时间必须晚于计划开始时间。", "PlanTaskImpAndExpUtil_101",
                                            "pccs-placs-business"));
                            hasError = true;
                        }
                    } catch (ParseException e) {
                        logger.error("ParseException：", e);
                    }
                } else if ("responsibledept".equalsIgnoreCase(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    QFilter nameFilter = new QFilter("name", "=", cellValue);
                    QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
                    DynamicObject responsibleDept = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                            "id,name", new QFilter[]{nameFilter, enableFilter});
                    if (responsibleDept == null) {
                        errorMsg.add(String.format(
                                ResManager.loadKDString("系统中不存在名称为“%s”的责任部门。", "PlanTaskImpAndExpUtil_51",
                                        "pccs-placs-business"),
                                cellValue));
                        hasError = true;
                    }
                } else if ("multicooperationperson".equalsIgnoreCase(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    String number = null;
                    for (Object columnData : column) {
                        JSONObject columnValue1 = JSONObject.parseObject(columnData.toString());
                        String columnKey1 = columnValue1.getString("columnKey");
                        if (columnKey1.equalsIgnoreCase("multicooperationperson.number")) {
                            number = columnValue1.getString("cellValue");
                            break;
                        }
                    }
                    String[] cooPersonStrs = cellValue.split(";|；");
                    String[] cooPersonNumStrs = new String[0];
                    if (StringUtils.isNotBlank(number)) {
                        cooPersonNumStrs = number.split(";|；");
                    }
                    if (responsiblepersonName != null) {
                        for (int i = 0; i < cooPersonStrs.length; i++) {
                            if (cooPersonNumStrs.length > i && responsiblepersonNumber != null) {
                                if (cooPersonStrs[i].equalsIgnoreCase(responsiblepersonName)
                                        && cooPersonNumStrs[i].equalsIgnoreCase(responsiblepersonNumber)) {
                                    errorMsg.add(ResManager.loadKDString("协办人与责任人不能为同一人。", "PlanTaskImpAndExpUtil_52",
                                            "pccs-placs-business"));
                                    hasError = true;
                                    break;
                                }
                            } else if (cooPersonStrs[i].equalsIgnoreCase(responsiblepersonName)) {
                                errorMsg.add(ResManager.loadKDString("协办人与责任人不能为同一人。", "PlanTaskImpAndExpUtil_52",
                                        "pccs-placs-business"));
                                hasError = true;
                                break;
                            }

                        }
                    }
                    for (int i = 0; i < cooPersonStrs.length; i++) {
                        QFilter nameFilter = new QFilter("name", "=", cooPersonStrs[i]);
                        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
                        QFilter numberFilter = null;
                        if (cooPersonNumStrs.length > i && StringUtils.isNotBlank(cooPersonNumStrs[i])) {
                            numberFilter = new QFilter("number", "=", cooPersonNumStrs[i]);
                        }
                        DynamicObject[] cooPersons = BusinessDataServiceHelper.load("bos_user", "id,name,number",
                                new QFilter[]{nameFilter, numberFilter, enableFilter});
                        if (cooPersons.length == 0) {
                            if (cooPersonNumStrs.length > i && StringUtils.isNotBlank(cooPersonNumStrs[i])) {
                                errorMsg.add(String.format(ResManager.loadKDString(
                                                "系统中没有找到姓名为“%1$s”，编号为“%2$s”的协办人。",
                                                "PlanTaskImpAndExpUtil_102",
                                                "pccs-placs-business"),
                                        cooPersonStrs[i], cooPersonNumStrs[i]));
                            } else {
                                errorMsg.add(String.format(
                                        ResManager.loadKDString("系统中不存在姓名为“%s”的协办人。", "PlanTaskImpAndExpUtil_55",
                                                "pccs-placs-business"),
                                        cooPersonStrs[i]));
                            }
                            hasError = true;
                        } else if (cooPersons.length > 1) {
                            if (cooPersonNumStrs.length > i && StringUtils.isNotBlank(cooPersonNumStrs[i])) {
                                errorMsg.add(String.format(ResManager.loadKDString(
                                                "系统中存在多个姓名为“%1$s”，编号为“%2$s”的协办人。",
                                                "PlanTaskImpAndExpUtil_103",
                                                "pccs-placs-business"),
                                        cooPersonStrs[i], cooPersonNumStrs[i]));
                            } else {
                                errorMsg.add(String.format(ResManager.loadKDString(
                                                "系统中存在多个姓名为“%s”的协办人，请输入所有协办人的工号。",
                                                "PlanTaskImpAndExpUtil_71",
                                                "pccs-placs-business"),
                                        cooPersonStrs[i]));
                            }
                            hasError = true;
                        }
                    }
                } else if ("multicooperationdept".equalsIgnoreCase(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    QFilter nameFilter = new QFilter("name", "in", cellValue.split(";|；"));
                    QFilter enableFilter = new QFilter("enable", "in", DefaultEnum.YES.getValue());
                    DynamicObject[] cooperationDepts = BusinessDataServiceHelper.load("bos_org", "id,name",
                            new QFilter[]{nameFilter, enableFilter});
                    if (cooperationDepts.length == 0) {
                        errorMsg.add(String.format(
                                ResManager.loadKDString("系统中不存在名称为“%s”的协办部门。", "PlanTaskImpAndExpUtil_57",
                                        "pccs-placs-business"),
                                cellValue));
                        hasError = true;
                    }
                } else if ("parent".equals(columnKey)) {
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    if (cellValue.equals(currentRowTaskName)) {
                        errorMsg.add(
                                String.format(
                                        ResManager.loadKDString("上级任务名称不能与当前任务名称“%s”相同。", "PlanTaskImpAndExpUtil_60",
                                                "pccs-placs-business"),
                                        cellValue));
                        hasError = true;
                    }

                } else if ("absoluteduration".equals(columnKey) && StringUtils.isNotBlank(cellValue)) {
                    String absolutedurationValue = MatcherUtils.getActualValue(cellValue);
                    if (!MatcherUtils.isPureDigital(absolutedurationValue)) {
                        errorMsg.add(String.format(
                                ResManager.loadKDString("绝对工期“%s”必须为正整数。", "PlanTaskImpAndExpUtil_106",
                                        "pccs-placs-business"),
                                cellValue));
                        hasError = true;
                    }
                }
                // Same short-circuit as in importTask: after the first error, the extension hook
                // is no longer called.
                hasError = hasError || busiExtendsVail(view, columnKey, cellValue, errorMsg);
            }
            if (errorMsg.size() > 0) {
                errorInfo.put("cellValue",
                        String.format(ResManager.loadKDString("数据有误：%s。", "PlanTaskImpAndExpUtil_107",
                                "pccs-placs-business"), errorMsg));
            } else {
                errorInfo.put("cellValue", ResManager.loadKDString("数据无误。", "PlanTaskImpAndExpUtil_108",
                        "pccs-placs-business"));
            }
            column.add(0, errorInfo);
            errorData.add(column);
        }
        return hasError;
    }


    /**
     * With data, the current view's page and entity are exported; for a bare template, the parent
     * view's page and entity are used instead.
     */
    public void exportCommonModel(IFormView view, boolean isExportData) {
        String parentPageId = null;
        String entityNumber = null;
        if (isExportData) {
            parentPageId = view.getPageId();
            entityNumber = view.getEntityId();
        } else {
            parentPageId = view.getParentView().getPageId();
            entityNumber = view.getParentView().getEntityId();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("parentpageid", parentPageId);
        params.put("isExportData", isExportData);
        params.put("entitynumber", entityNumber);
        // Names the entry collection to export, taskentity, in the parameters handed to
        // executeExportTask.
        params.put("entryKey", "taskentity");


        String url = executeExportTask(params);

        view.download(url);

        view.showSuccessNotification(ResManager.loadKDString("下载成功。", "PlanTaskImpAndExpUtil_28", "pccs-placs-business"), 2000);
    }


    /**
     * Imports through the inherited executeImportTask, then fills each entry's project from the
     * plan in parentView when it is empty, and recomputes according to selRule. Nothing is saved
     * here, and the result of executeImportTask, possibly null, is returned as is.
     */
    public DynamicObjectCollection importPlanTask(IFormView view, String url, String appId, String entryKey) {
        Map<String, Object> params = new HashMap<>();
        params.put("parentpageid", view.getPageId());
        params.put("url", url);
        params.put("appId", appId);
        params.put("entitynumber", view.getEntityId());
        params.put("entryKey", entryKey);
        DynamicObjectCollection entrys = executeImportTask(params);
        // 关联任务计划
        DynamicObject plan = parentView.getModel().getDataEntity();
        // parentView is inherited. The plan's project is read once and given to every entry that
        // has none.
        DynamicObject project = plan.getDynamicObject("project");
        if (entrys != null) {
            // 任务所属项目为空时，带出计划关联的项目
            for (DynamicObject entry : entrys) {
                if (entry.getDynamicObject("taskproject") == null) {
                    entry.set("taskproject", project);
                }
            }
            String selRule = (String) view.getFormShowParameter().getCustomParam("selRule");
            if ("1".equals(selRule)) {
                calculateDurationByDate(view, entrys, appId);
            } else if ("2".equals(selRule)) {
                calculateTimeByAbsoluteDuration(view, entrys, appId);
            }
        }
        return entrys;
    }


    /**
     * 根据计划开始时间、计划完成时间计算绝对工期和偏差天数
     */
    public static void calculateDurationByDate(IFormView view, DynamicObjectCollection entrys, String appId) {
        // Reads taskproject, the field importPlanTask fills. A task without a project passes a
        // null project id to TaskUtil.
        for (DynamicObject task : entrys) {
            DynamicObject project = task.getDynamicObject("taskproject");
            Date planStartTime = task.getDate("planstarttime");
            Date planEndTime = task.getDate("planendtime");
            // 绝对工期
            BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(
                    project != null ? project.getPkValue() : null, planStartTime, planEndTime, appId);
            task.set("absoluteduration", newAbsoluteDuration);

            // The plan-type reference is replaced by the record loadSingleFromCache returns for
            // the same id from the app's majortype entity.
            if (task.getDynamicObject("belongplantype") != null) {
                DynamicObject belongPlanType =
                        BusinessDataServiceHelper.loadSingleFromCache(task.getDynamicObject("belongplantype").getString("id"),
                                MetaDataUtil.getEntityId(appId, "majortype"));
                task.set("belongplantype", belongPlanType);
            }

            calCompTimeDeviationNew(view, task, appId);
        }
    }

    /**
     * 偏差天数根据计划完成时间、内控完成时间计算
     */
    public static void calCompTimeDeviationNew(IFormView view, DynamicObject task, String appId) {
        // Leaves comptimedeviation untouched unless both the target and the plan end dates are
        // set. With a project, the TaskUtil count from plan end to target, minus one, is stored; a
        // count of 4 stores 3. On KDBizException the message is shown and DateUtil's count is
        // stored as returned, without subtracting one.
        Date aimFinishTime = task.getDate("aimfinishtime");
        Date planEndTime = task.getDate("planendtime");
        DynamicObject project = task.getDynamicObject("taskproject");
        BigDecimal days;
        if (aimFinishTime != null && planEndTime != null) {
            if (project != null) {
                try {
                    // 偏差天数（内控完成时间-计划结束时间）
                    days = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), planEndTime, aimFinishTime, appId).subtract(BigDecimal.ONE);
                } catch (KDBizException e) {
                    view.showTipNotification(e.getMessage());
                    days = new BigDecimal(DateUtil.getDaysBetweenTwoDate(planEndTime, aimFinishTime));
                }
            } else {
                days = new BigDecimal(DateUtil.getDaysBetweenTwoDate(planEndTime, aimFinishTime));
            }
            task.set("comptimedeviation", days);
        } else {
            return;
        }
    }


    /**
     * 根据计划开始时间、绝对工期计算计划完成时间，偏差天数根据内控完成时间、计划完成时间计算
     */
    public static void calculateTimeByAbsoluteDuration(IFormView view, DynamicObjectCollection taskList, String appId) {
        // Recomputes plan end from start and absolute duration, passing duration minus one as the
        // offset: a duration of 5 passes 4, and a one-day task passes 0. The duration must be set,
        // because intValue is called on it.
        for (DynamicObject task : taskList) {
            DynamicObject project = task.getDynamicObject("taskproject");
            Date planStartTime = task.getDate("planstarttime");
            BigDecimal absoluteDuration = task.getBigDecimal("absoluteduration");
            // 计算新的计划完成时间
            Date newPlanEndTime = TaskUtil.getDateAfterAddDays(project != null ? project.getPkValue() : null, planStartTime,
                    absoluteDuration.intValue() - 1, appId);
            // 回写计划完成时间
            task.set("planendtime", newPlanEndTime);

            // 偏差天数
            calCompTimeDeviationNew(view, task, appId);

        }
    }

    /**
     * 按名称查找项目分类下（或通用）的专业类型
     *
     * @param cellValue
     * @param appId
     * @param projectKind
     * @return
     */
    protected DynamicObject validMajorType(String cellValue, String appId, DynamicObject projectKind) {
        // Matches enabled major types with the exact name whose group is either the project's
        // category or 0. Example: category id 100 gives group 100 or 0; with no category, both
        // sides compare with 0, so only general types match.
        QFilter nameFilter = new QFilter("name", "=", cellValue);
        QFilter projectKindFilter = new QFilter("group", "=",
                projectKind == null ? 0L : projectKind.getPkValue()).or("group", "=", 0L);
        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
        return BusinessDataServiceHelper.loadSingleFromCache(MetaDataUtil.getEntityId(appId, "majortype"), "id,name",
                new QFilter[]{projectKindFilter, enableFilter, nameFilter});
    }

    /**
     * 返回项目分类
     *
     * @param project
     * @return
     */
    protected DynamicObject getGroup(DynamicObject project) {
        // Category of the project; the project must not be null here.
        return project.getDynamicObject("group");
    }


    /**
     * 根据计划开始时间、计划完成时间计算绝对工期和偏差天数
     */
    public static void calculateByDate(IFormView view, List<DynamicObject> taskList, String appId) {
        // Project-plan version that reads "project", which createTask sets from the form. The
        // project must be present, because its id is read without a check.
        for (DynamicObject task : taskList) {
            DynamicObject project = task.getDynamicObject("project");
            Date planStartTime = task.getDate("planstarttime");
            Date planEndTime = task.getDate("planendtime");
            // 绝对工期
            BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), planStartTime, planEndTime, appId);
            task.set("absoluteduration", newAbsoluteDuration);

            if (task.getDynamicObject("belongplantype") != null) {
                DynamicObject belongPlanType =
                        BusinessDataServiceHelper.loadSingleFromCache(task.getDynamicObject("belongplantype").getString("id"),
                                MetaDataUtil.getEntityId(appId, "majortype"));
                task.set("belongplantype", belongPlanType);
            }

            calCompTimeDeviation(view, task, appId);
        }
    }


    /**
     * 根据计划开始时间、绝对工期计算计划完成时间，偏差天数根据内控完成时间、计划完成时间计算
     */
    public static void calculateByAbsoluteDuration(IFormView view, List<DynamicObject> taskList, String appId) {
        for (DynamicObject task : taskList) {
            // Same offset rule as calculateTimeByAbsoluteDuration, with a duration of 5 passing 4,
            // but it reads "project" and requires it to be set.
            DynamicObject project = task.getDynamicObject("project");
            Date planStartTime = task.getDate("planstarttime");
            BigDecimal absoluteDuration = task.getBigDecimal("absoluteduration");
            // 计算新的计划完成时间
            Date newPlanEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planStartTime, absoluteDuration.intValue() - 1,
                    appId);
            // 回写计划完成时间
            task.set("planendtime", newPlanEndTime);

            // 偏差天数
            calCompTimeDeviation(view, task, appId);

        }
    }

    /**
     * 按组织日历，根据计划开始时间、计划完成时间计算绝对工期和偏差天数
     */
    public static void calculateDeptByDate(IFormView view, List<DynamicObject> taskList, Object orgId, String appId) {
        // Uses the organisation calendar, counting both plan dates as the project calendar does.
        // Dept tasks have no project, so the deviation below takes the plain day count.
        for (DynamicObject task : taskList) {
            Date planStartTime = task.getDate("planstarttime");
            Date planEndTime = task.getDate("planendtime");
            // 绝对工期
            BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(orgId, planStartTime, planEndTime, appId);
            task.set("absoluteduration", newAbsoluteDuration);

            calCompTimeDeviation(view, task, appId);
        }
    }


    /**
     * 按组织日历，根据计划开始时间、绝对工期计算计划完成时间，偏差天数根据内控完成时间、计划完成时间计算
     */
    public static void calculateDeptByAbsoluteDuration(IFormView view, List<DynamicObject> taskList, Object orgId, String appId) {
        // Organization-calendar version of the end-date rule: a duration of 3 passes offset 2 to
        // TaskUtil together with the organization id.
        for (DynamicObject task : taskList) {
            Date planStartTime = task.getDate("planstarttime");
            BigDecimal absoluteDuration = task.getBigDecimal("absoluteduration");
            // 计算新的计划完成时间
            Date newPlanEndTime = TaskUtil.getDateAfterAddDaysByOrg(orgId, planStartTime, absoluteDuration.intValue() - 1, appId);
            // 回写计划完成时间
            task.set("planendtime", newPlanEndTime);

            // 偏差天数
            calCompTimeDeviation(view, task, appId);

        }
    }

    /**
     * 偏差天数根据计划完成时间、内控完成时间计算
     */
    public static void calCompTimeDeviation(IFormView view, DynamicObject task, String appId) {
        // Same rule as calCompTimeDeviationNew, but it reads "project". On KDBizException it shows
        // the message on the view and stores DateUtil's count as returned.
        Date aimFinishTime = task.getDate("aimfinishtime");
        Date planEndTime = task.getDate("planendtime");
        DynamicObject project = task.getDynamicObject("project");
        BigDecimal days;
        if (aimFinishTime != null && planEndTime != null) {
            if (project != null) {
                try {
                    // 偏差天数（内控完成时间-计划结束时间）
                    days = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), planEndTime, aimFinishTime, appId).subtract(BigDecimal.ONE);
                    task.set("comptimedeviation", days);
                } catch (KDBizException e) {
                    view.showTipNotification(e.getMessage());
                    days = new BigDecimal(DateUtil.getDaysBetweenTwoDate(planEndTime, aimFinishTime));
                }
            } else {
                days = new BigDecimal(DateUtil.getDaysBetweenTwoDate(planEndTime, aimFinishTime));
            }
            task.set("comptimedeviation", days);
        } else {
            return;
        }
    }

    /**
     * 偏差天数根据计划完成时间、内控完成时间计算
     */
    public static void calCompTimeDeviation(DynamicObject task, String appId) {
        // Overload for callers without a view. On KDBizException it falls back to DateUtil's count
        // without showing anything.
        Date aimFinishTime = task.getDate("aimfinishtime");
        Date planEndTime = task.getDate("planendtime");
        DynamicObject project = task.getDynamicObject("project");
        BigDecimal days;
        if (aimFinishTime != null && planEndTime != null) {
            if (project != null) {
                try {
                    // 偏差天数（内控完成时间-计划结束时间）
                    days = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), planEndTime, aimFinishTime, appId).subtract(BigDecimal.ONE);
                } catch (KDBizException e) {
                    days = new BigDecimal(DateUtil.getDaysBetweenTwoDate(planEndTime, aimFinishTime));
                }
            } else {
                days = new BigDecimal(DateUtil.getDaysBetweenTwoDate(planEndTime, aimFinishTime));
            }
            task.set("comptimedeviation", days);
        } else {
            return;
        }
    }

    /**
     * 子业务逻辑扩展字段对应属性赋值
     *
     * @param project
     * @param columnKey
     * @param cellValue
     * @param task
     * @param enableFilter
     */
    protected void extendsProperty(DynamicObject project, String columnKey, String cellValue, DynamicObject task, QFilter enableFilter) {

    }


    /**
     * Builds one task from one row and appends it to taskList, reading majortype and project from
     * the form model. It makes two passes over the row: the first detects a referenced template
     * task and finds the id, and the second fills fields in column order.
     */
    protected void createTask(IFormView view, JSONArray jArray, List<DynamicObject> taskList, int seq, String appId) {
        IDataModel model = view.getModel();
        // The form's majortype becomes both belongplantype and tasksource of every new or updated
        // task.
        DynamicObject majorType = (DynamicObject) model.getValue("majortype");

        // 关联任务有值时表示引用任务清单中的任务，直接加载“任务.主键”对应的任务，不做变更

        // 是否引用任务清单的标识
        boolean isFromMasterPlan = false;
        // 任务主键
        Object taskPk = 0L;

        for (Object taskColumn : jArray) {
            JSONObject jObject = JSONObject.parseObject(taskColumn.toString());
            String columnKey = jObject.getString("columnKey");
            Object cellValueObject = jObject.get("cellValue");
            // A non-blank relation-task cell marks the row as copied from a template list. The id
            // is captured in the same pass, wherever its column sits.
            if ("relationtask".equalsIgnoreCase(columnKey)) {// 关联任务不为空代表引用任务清单
                if (StringUtils.isNotBlank(cellValueObject)) {
                    isFromMasterPlan = true;
                }
            } else if ("id".equalsIgnoreCase(columnKey)) {
                taskPk = cellValueObject;
            }
        }
        // 引用任务清单的任务，不做其他改动
        if (isFromMasterPlan) {
            // Referenced tasks are reloaded by primary key and appended unchanged. None of the
            // row's other cells are applied, and their taskseq is not set here.
            taskList.add(BusinessDataServiceHelper.loadSingle(taskPk, MetaDataUtil.getDT(appId, "task")));
            return;
        }

        DynamicObject task = null;

        ORM orm = ORM.create();
        // A fresh id is generated for every non-referenced row and is used only when the row ends
        // up as a new task.
        Long taskId = orm.genLongId(MetaDataUtil.getEntityId(appId, "task"));// 任务ID
        for (Object taskColumn : jArray) {
            JSONObject jObject = JSONObject.parseObject(taskColumn.toString());
            String columnKey = jObject.getString("columnKey");
            Object cellValueObject = jObject.get("cellValue");
            // The id cell decides between update and create: a key that loads a task reuses that
            // task, while an empty or unknown key creates a new task with the generated id. The
            // loop stops at the id cell.
            if (columnKey.equalsIgnoreCase("id")) {
                if (cellValueObject != null && !StringUtils.isEmpty(cellValueObject.toString())) {
                    DynamicObject[] tasks = BusinessDataServiceHelper.load(new Object[]{cellValueObject}, MetaDataUtil.getDT(appId, "task"));
                    if (tasks == null || tasks.length == 0) {
                        task = new DynamicObject(MetaDataUtil.getDT(appId, "task"));
                        task.set("id", taskId);
                    } else {
                        task = tasks[0];
                    }
                } else {
                    task = new DynamicObject(MetaDataUtil.getDT(appId, "task"));
                    task.set("id", taskId);
                }
                break;
            }
        }
        if (task == null) {
            task = new DynamicObject(MetaDataUtil.getDT(appId, "task"));
            task.set("id", taskId);
        }
        // The fixed fields below overwrite whatever a reloaded task held: plan, project, unstarted
        // completion, sequence, enabled flag, temp-save status, latest flag, version 1, level 1
        // and leaf flag.
        task.set("planid", model.getDataEntity().getPkValue());
        DynamicObject project = (DynamicObject) model.getValue("project");
        task.set("project", project);
        task.set("completionstatus", CompletionStatusEnum.UNSTART.getValue());// 初始状态为未开始
        task.set("taskseq", seq);
        task.set("enable", 1);// 是否启用
        task.set("status", StatusEnum.TEMPSAVE.getValue());// 状态
        task.set("islatest", DefaultEnum.YES.getValue());// 是否最新
        task.set("version", BigDecimal.ONE);// 版本号
        task.set("level", 1);
        task.set("isleaf", Boolean.TRUE);
        task.set("belongplantype", majorType);// 所属计划
        task.set("tasksource", majorType);
        // isSamePerson carries the outcome of the co-person cell to the co-department cell, so the
        // departments are cleared when the co-persons were.
        boolean isSamePerson = false;
        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());// 是否启用-有效
        for (Object column : jArray) {
            JSONObject jObject = JSONObject.parseObject(column.toString());
            String columnKey = jObject.getString("columnKey");
            Object cellValueObject = jObject.get("cellValue");
            // 由于允许单独对责任部门、协办部门设值，故此处特殊判断，但是赋值时仍需要判断是否为空
            if ((cellValueObject != null && !StringUtils.isEmpty((cellValueObject.toString())))
                    || ("responsibledept".equalsIgnoreCase(columnKey) || "multicooperationdept".equalsIgnoreCase(columnKey))) {
                // Non-empty cells are applied. The two department columns pass even when empty so
                // they can be derived from people already on the task, and cellValue is then "".
                String cellValue = cellValueObject != null ? cellValueObject.toString() : "";
                if (columnKey.equalsIgnoreCase("name")) {// 任务名称
                    task.set("name", cellValue);
                } else if (columnKey.equalsIgnoreCase("controllevel")) {// 管控级别
                    QFilter nameFilter = new QFilter("name", "=", cellValue);
                    // The control level found by name among enabled records is set as found, so no
                    // match sets the field to null.
                    DynamicObject controlLevel = BusinessDataServiceHelper.loadSingleFromCache(
                            MetaDataUtil.getEntityId(appId, "controllevel"), "id", new QFilter[]{nameFilter, enableFilter});
                    task.set("controllevel", controlLevel);
                } else if (columnKey.equalsIgnoreCase("majortype")) {// 专业类型
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    DynamicObject majorTypeObj = validMajorType(cellValue, appId, getGroup(project));
                    if (majorTypeObj != null) {
                        task.set("majortype", majorTypeObj);
                    }
                } else if (columnKey.equalsIgnoreCase("tasktype")) {// 任务类型
                    QFilter nameFilter = new QFilter("name", "=", cellValue);
                    // Only enabled task types flagged as project tasks are accepted. Without a
                    // match, the field keeps its previous value.
                    QFilter proFilter = new QFilter("checkboxisprojecttask", "=", DefaultEnum.YES.getValue());// 是否项目任务-是
                    DynamicObject taskType = BusinessDataServiceHelper.loadSingleFromCache(
                            MetaDataUtil.getEntityId(appId, "tasktype"), "id,name",
                            new QFilter[]{enableFilter, nameFilter, proFilter});
                    if (taskType != null) {
                        task.set("tasktype", taskType);
                    }
                } else if (columnKey.equalsIgnoreCase("achievementnode")) {// 成果节点
                    // The YES display name stores YES; any other text stores NO.
                    if (DefaultEnum.YES.getName().equals(cellValue)) {
                        task.set("achievementnode", DefaultEnum.YES.getValue());
                    } else {
                        task.set("achievementnode", DefaultEnum.NO.getValue());
                    }
                } else if (columnKey.equalsIgnoreCase("pretask")) {// 前置任务
                    // The pretask resolves only to a task built from an earlier row in this file,
                    // taking the first name match. A name that appears only in a later row leaves
                    // pretask unset.
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    // 从本次导入结果中查找
                    for (DynamicObject preTask : taskList) {
                        if (cellValue.equals(preTask.getString("name"))) {
                            task.set("pretask", preTask);
                            break;
                        }
                    }
                } else if (columnKey.equalsIgnoreCase("logical")) {// 逻辑关系
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    // Compared case-insensitively with the four LogicalEnum names. Unknown text
                    // leaves the field unset.
                    if (cellValue.equalsIgnoreCase(LogicalEnum.START_START.getName())) {
                        task.set("logical", LogicalEnum.START_START.getValue());
                    } else if (cellValue.equalsIgnoreCase(LogicalEnum.START_FINISH.getName())) {
                        task.set("logical", LogicalEnum.START_FINISH.getValue());
                    } else if (cellValue.equalsIgnoreCase(LogicalEnum.FINISH_START.getName())) {
                        task.set("logical", LogicalEnum.FINISH_START.getValue());
                    } else if (cellValue.equalsIgnoreCase(LogicalEnum.FINISH_FINISH.getName())) {
                        task.set("logical", LogicalEnum.FINISH_FINISH.getValue());
                    }
                } else if (columnKey.equalsIgnoreCase("parent")) {// 上级
                    // The parent is linked among the tasks built from earlier rows; names are
                    // unique after validation. The task becomes one level deeper than its parent,
                    // and the parent is marked as not a leaf: a level-2 parent gives level 3.
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    // 从本次导入结果中查找
                    for (DynamicObject parentTask : taskList) {
                        if (cellValue.equals(parentTask.getString("name"))) {
                            task.set("parent", parentTask);
                            BigDecimal level = parentTask.getBigDecimal("level").add(BigDecimal.ONE);
                            task.set("level", level);// 层级
                            parentTask.set("isleaf", Boolean.FALSE);
                        }
                    }
                } else if (columnKey.equalsIgnoreCase("relativeduration")) {// 相对工期
                    // Parsed with new BigDecimal on the cell text as it stands.
                    task.set("relativeduration", new BigDecimal(cellValue));
                } else if (columnKey.equalsIgnoreCase("absoluteduration")) {// 绝对工期
                    task.set("absoluteduration", new BigDecimal(cellValue));
                } else if (columnKey.equalsIgnoreCase("planstarttime")) {// 计划开始时间
                    // Numeric text is taken as epoch milliseconds through setTime; otherwise sdf
                    // parses it. If both fail, only a log line is written and the field keeps the
                    // current time set by new Date().
                    Date planStartTime = new Date();
                    try {
                        planStartTime.setTime(Long.parseLong(cellValue));
                    } catch (NumberFormatException e) {
                        try {
                            planStartTime = sdf.parse(cellValue);
                        } catch (ParseException e1) {
                            logger.info(String.format("Excel中导入的日期“%s”格式不正确。", cellValue));
                        }
                    }
                    task.set("planstarttime", planStartTime);
                } else if (columnKey.equalsIgnoreCase("planendtime")) {// 计划完成时间
                    Date planEndTime = new Date();
                    try {
                        planEndTime.setTime(Long.parseLong(cellValue));
                    } catch (NumberFormatException e) {
                        try {
                            planEndTime = sdf.parse(cellValue);
                        } catch (ParseException e1) {
                            logger.info(String.format("Excel中导入的日期“%s”格式不正确。", cellValue));
                        }
                    }
                    task.set("planendtime", planEndTime);
                } else if (columnKey.equalsIgnoreCase("aimfinishtime")) {// 内控（目标）完成时间
                    if (StringUtils.isNotBlank(cellValue)) {
                        Date aimFinishTime = new Date();
                        try {
                            aimFinishTime.setTime(Long.parseLong(cellValue));
                        } catch (NumberFormatException e) {
                            try {
                                aimFinishTime = sdf.parse(cellValue);
                            } catch (ParseException e1) {
                                logger.info(String.format("Excel中导入的日期“%s”格式不正确。", cellValue));
                            }
                        }
                        task.set("aimfinishtime", aimFinishTime);
                    }
                } else if (columnKey.equalsIgnoreCase("responsibleperson")) {// 责任人
                    // The name is narrowed by the number cell of the same row when it is present.
                    // No match leaves responsibleperson unset, which changes how the department
                    // column behaves below.
                    String number = null;
                    for (Object columnData : jArray) {
                        JSONObject columnValue1 = JSONObject.parseObject(columnData.toString());
                        String columnKey1 = columnValue1.getString("columnKey");
                        if (columnKey1.equalsIgnoreCase("responsibleperson.number")) {
                            number = columnValue1.getString("cellValue");
                            break;
                        }
                    }
                    QFilter numberFilter = null;
                    if (StringUtils.isNotBlank(number)) {
                        numberFilter = new QFilter("number", "=", number);
                    }
                    QFilter nameFilter = new QFilter("name", "=", cellValue);
                    DynamicObject directPerson = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,name",
                            new QFilter[]{nameFilter, numberFilter, enableFilter});
                    if (directPerson != null) {
                        task.set("responsibleperson", directPerson);
                    }
                } else if (columnKey.equalsIgnoreCase("responsibledept")) {
                    // Depends on responsibleperson set by an earlier column. With a person and a
                    // name, the name must be one of the person's departments and its primary key
                    // is stored. With a person and no name, the person's main organization id is
                    // stored. Without a person, the name is looked up among enabled organizations.
                    DynamicObject directPerson = task.getDynamicObject("responsibleperson");
                    if (directPerson != null && StringUtils.isNotBlank(cellValue)) {
                        List<Long> deptIds =
                                UserServiceHelper.getUserDepartment(Long.parseLong(directPerson.getPkValue().toString()), false);
                        QFilter directPersonFilter = new QFilter("id", "in", deptIds);
                        Map<Object, DynamicObject> directOrgs = BusinessDataServiceHelper.loadFromCache("bos_org",
                                "id,name", new QFilter[]{directPersonFilter, enableFilter});
                        for (Map.Entry<Object, DynamicObject> item : directOrgs.entrySet()) {
                            DynamicObject entry = item.getValue();
                            if (cellValue.equals(entry.getString("name"))) {
                                task.set("responsibledept", entry.getPkValue());
                                break;
                            }
                        }
                    } else if (directPerson != null && StringUtils.isBlank(cellValue)) {
                        // 责任人所在主部门
                        long orgid = UserServiceHelper.getUserMainOrgId(Long.parseLong(directPerson.getPkValue().toString()));
                        task.set("responsibledept", orgid);
                    } else {
                        QFilter nameFilter = new QFilter("name", "=", cellValue);
                        DynamicObject directOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                                "id,name", new QFilter[]{nameFilter, enableFilter});
                        if (directOrg != null) {
                            task.set("responsibledept", directOrg);
                        }
                    }
                } else if (columnKey.equalsIgnoreCase("multicooperationperson")) {// 协办人
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    String number = null;
                    for (Object columnData : jArray) {
                        JSONObject columnValue1 = JSONObject.parseObject(columnData.toString());
                        String columnKey1 = columnValue1.getString("columnKey");
                        if (columnKey1.equalsIgnoreCase("multicooperationperson.number")) {
                            number = columnValue1.getString("cellValue");
                            break;
                        }
                    }
                    // Split and paired by index exactly as in importTask, so "A;B" with "001；002"
                    // loads A/001 and B/002.
                    String[] cooPersonStrs = cellValue.split(";|；");
                    String[] cooPersonNumStrs = new String[0];
                    if (StringUtils.isNotBlank(number)) {
                        cooPersonNumStrs = number.split(";|；");
                    }
                    // One enabled user is loaded per name, narrowed by the paired number when
                    // there is one.
                    DynamicObjectCollection cooPersonCol = new DynamicObjectCollection();
                    for (int i = 0; i < cooPersonStrs.length; i++) {
                        QFilter nameFilter = new QFilter("name", "=", cooPersonStrs[i]);
                        QFilter numberFilter = null;
                        if (cooPersonNumStrs.length > i && StringUtils.isNotBlank(cooPersonNumStrs[i])) {
                            numberFilter = new QFilter("number", "=", cooPersonNumStrs[i]);
                        }
                        DynamicObject cooPerson = BusinessDataServiceHelper.loadSingle("bos_user", "id,name",
                                new QFilter[]{nameFilter, numberFilter, enableFilter});
                        cooPersonCol.add(cooPerson);
                    }
                    // The task's own collection is cleared and refilled with new rows, each
                    // holding a generated pkid, the user under fbasedataid and its id under
                    // fbasedataid_id.
                    DynamicObjectCollection cooperationPerson = task.getDynamicObjectCollection("multicooperationperson");
                    DynamicObjectType dt = cooperationPerson.getDynamicObjectType();
                    cooperationPerson.clear();
                    for (DynamicObject coper : cooPersonCol) {
                        DynamicObject copersonRow = new DynamicObject(dt);
                        copersonRow.set("pkid", orm.genLongId(dt));
                        copersonRow.set("fbasedataid", coper);
                        copersonRow.set("fbasedataid_id", coper.getPkValue());
                        cooperationPerson.add(copersonRow);
                    }
                    // If any co-person is the responsible person, the whole co-person field is
                    // cleared, not just that entry, and isSamePerson tells the co-department cell
                    // to clear as well.
                    if (cooperationPerson.size() != 0) {
                        task.set("multicooperationperson", cooperationPerson);
                        // 协办人与责任人相同时，清空协办人
                        DynamicObject responsiblePerson = task.getDynamicObject("responsibleperson");
                        if (responsiblePerson != null) {
                            long sameCount = cooperationPerson.stream()
                                    .map(coPerson -> responsiblePerson.getPkValue().equals(coPerson.get("fbasedataid_id"))).filter(isSame -> isSame)
                                    .count();
                            if (sameCount > 0L) {
                                task.set("multicooperationperson", null);
                                isSamePerson = true;
                            }
                        }
                    }
                } else if (columnKey.equalsIgnoreCase("multicooperationdept")) {// 协办部门
                    // 若组织填空，则根据协办人信息进行关联
                    if (StringUtils.isBlank(cellValue)) {
                        // For an empty department cell, the departments come from each co-person's
                        // main organization, skipping ids not above 0 and loading the rest from
                        // bos_org. Without co-persons, nothing is set.
                        DynamicObjectCollection cooPersons = task.getDynamicObjectCollection("multicooperationperson");
                        if (cooPersons != null && cooPersons.size() > 0) {
                            // 1根据协办人找出不为空的id信息
                            List<Long> cooDeptIds = new ArrayList<>();
                            cooPersons.stream()
                                    .forEach(coPerson -> cooDeptIds.add(UserServiceHelper.getUserMainOrgId(coPerson.getLong("fbasedataid_id"))));
                            // 2根据id得到基础资料对象
                            DynamicObjectCollection cooDepts = new DynamicObjectCollection();
                            for (Long cooDeptId : cooDeptIds) {
                                if (cooDeptId > 0L) {
                                    // 组织占用的是bos_org的基础资料
                                    DynamicObject cooDept = BusinessDataServiceHelper.loadSingle(cooDeptId, "bos_org");
                                    cooDepts.add(cooDept);
                                }
                            }
                            // 3放置在实体上
                            DynamicObjectType DT = task.getDynamicObjectCollection("multicooperationdept")
                                    .getDynamicObjectType();
                            DynamicObjectCollection cooDeptsCOL = new DynamicObjectCollection();
                            for (DynamicObject cooD : cooDepts) {
                                DynamicObject cooDept = new DynamicObject(DT);
                                cooDept.set("pkid", orm.genLongId(DT));
                                cooDept.set("fbasedataid", cooD);
                                cooDept.set("fbasedataid_id", cooD.getPkValue());
                                cooDeptsCOL.add(cooDept);
                            }
                            task.set("multicooperationdept", cooDeptsCOL);
                        }
                        continue;
                    } else if (isSamePerson) {
                        // The departments are cleared because the co-persons were cleared for
                        // matching the responsible person.
                        task.set("multicooperationdept", null);
                        continue;
                    } else {
                        // With co-persons, all departments of all co-persons are gathered, and
                        // each is kept when its name appears anywhere in the cell text. contains
                        // is a substring test, so a department named "A" also matches a cell
                        // reading "AB;C".
                        DynamicObjectCollection inDirectPerson =
                                (DynamicObjectCollection) task.get("multicooperationperson");
                        if (inDirectPerson != null && inDirectPerson.size() > 0) {
                            List<Long> inDeptIds = new ArrayList<>();
                            inDirectPerson.stream().forEach(
                                            coPerson -> inDeptIds.addAll(UserServiceHelper.getUserDepartment(coPerson.getLong("fbasedataid_id"), false)));
                            QFilter inDirectDeptsFilter = new QFilter("id", "in", inDeptIds);
                            Map<Object, DynamicObject> indirectOrgs = BusinessDataServiceHelper.loadFromCache(
                                    "bos_org", "id,name", new QFilter[]{inDirectDeptsFilter, enableFilter});
                            DynamicObjectCollection depts = task.getDynamicObjectCollection("multicooperationdept");
                            DynamicObjectType dt = depts.getDynamicObjectType();
                            depts.clear();
                            for (Map.Entry<Object, DynamicObject> item : indirectOrgs.entrySet()) {
                                DynamicObject entry = item.getValue();
                                DynamicObject entrydept = new DynamicObject(dt);
                                if (cellValue.contains(entry.getString("name"))) {
                                    entrydept.set("pkid", orm.genLongId(dt));
                                    entrydept.set("fbasedataid", entry);
                                    entrydept.set("fbasedataid_id", entry.getPkValue());
                                    depts.add(entrydept);
                                }
                            }
                            task.set("multicooperationdept", depts);
                        } else {
                            // Reached when the task has no co-persons. Each name is then
                            // looked up on its own among enabled organisations.
                            String[] cooDeptStrs = cellValue.split(";|；");
                            DynamicObjectCollection indirectOrgs = new DynamicObjectCollection();
                            for (int i = 0; i < cooDeptStrs.length; i++) {
                                QFilter nameFilter = new QFilter("name", "=", cooDeptStrs[i]);
                                DynamicObject indirectOrg = BusinessDataServiceHelper.loadSingle("bos_org",
                                        "id,name", new QFilter[]{nameFilter, enableFilter});
                                indirectOrgs.add(indirectOrg);
                            }
                            DynamicObjectCollection orgs = task.getDynamicObjectCollection("multicooperationdept");
                            DynamicObjectType dt = orgs.getDynamicObjectType();
                            orgs.clear();
                            for (DynamicObject indOrg : indirectOrgs) {
                                DynamicObject iOrg = new DynamicObject(dt);
                                iOrg.set("pkid", orm.genLongId(dt));
                                iOrg.set("fbasedataid", indOrg);
                                iOrg.set("fbasedataid_id", indOrg.getPkValue());
                                orgs.add(iOrg);
                            }
                            if (indirectOrgs != null) {
                                task.set("multicooperationdept", orgs);
                            }
                        }
                    }
                } else if (columnKey.equalsIgnoreCase("comment")) {// 备注
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    task.set("comment", cellValue);
                }
                // The hook runs for each applied cell; cells that hit a continue above skip it. It
                // receives the project from the form model.
                extendsProperty(project, columnKey, cellValue, task, enableFilter);
            }
        }

        // Appended last, so later rows can name this task as their pretask or parent.
        taskList.add(task);
    }


    /**
     * Department version of createTask. It always creates a new task, with no project, achievement
     * node NO, a task source found by a fixed number and the department plan type. It uses the
     * same skip rule for empty cells and the same people-before-departments dependency.
     */
    protected void createDeptTask(IFormView view, JSONArray jArray, List<DynamicObject> taskList, String appId, int seq) {
        IDataModel model = view.getModel();

        DynamicObject task = new DynamicObject(MetaDataUtil.getDT(appId, "task"));
        ORM orm = ORM.create();
        Long taskId = orm.genLongId(MetaDataUtil.getEntityId(appId, "task"));// 任务ID
        task.set("id", taskId);
        task.set("taskseq", seq);
        task.set("planid", model.getDataEntity().getPkValue());
        task.set("project", null);
        task.set("completionstatus", CompletionStatusEnum.UNSTART.getValue());// 初始状态为未开始
        task.set("enable", 1);// 是否启用
        task.set("status", StatusEnum.TEMPSAVE.getValue());// 状态
        task.set("islatest", DefaultEnum.YES.getValue());// 是否最新
        task.set("version", BigDecimal.ONE);// 版本号
        task.set("level", 1);
        task.set("isleaf", Boolean.TRUE);
        // The task source is looked up by the fixed number in the app's tasksource entity; if
        // nothing matches, loadSingle yields null and that is stored.
        QFilter tasksourceFilter = new QFilter("number", "=", "TRANSACTIONPLAN_S");
        // 从任务来源基础资料中查询
        DynamicObject tasksource = BusinessDataServiceHelper.loadSingle(appId + "_tasksource", "id,number,name,group",
                new QFilter[]{tasksourceFilter});
        task.set("tasksource", tasksource);
        // The plan type is the record of the app's plantype entity whose plantype equals the
        // department-plan value.
        QFilter plantypeFilter = new QFilter("plantype", "=", PlanTypeEnum.DEPTPLAN.getValue());// 部门计划
        // 从计划类型基础资料中查询
        DynamicObject belongplantype = BusinessDataServiceHelper.loadSingle(appId + "_plantype", "id,number,name,plantype,group",
                new QFilter[]{plantypeFilter});
        task.set("belongplantype", belongplantype);// 所属计划
        task.set("achievementnode", DefaultEnum.NO.getValue());
        boolean isSamePerson = false;
        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());// 是否启用-有效
        for (Object column : jArray) {
            JSONObject jObject = JSONObject.parseObject(column.toString());
            String columnKey = jObject.getString("columnKey");
            Object cellValueObject = jObject.get("cellValue");
            // 由于允许单独对责任部门、协办部门设值，故此处特殊判断，但是赋值时仍需要判断是否为空
            if ((cellValueObject != null && !StringUtils.isEmpty((cellValueObject.toString())))
                    || ("responsibledept".equalsIgnoreCase(columnKey) || "multicooperationdept".equalsIgnoreCase(columnKey))) {
                String cellValue = cellValueObject != null ? cellValueObject.toString() : "";
                if (columnKey.equalsIgnoreCase("name")) {// 任务名称
                    task.set("name", cellValue);
                } else if (columnKey.equalsIgnoreCase("tasktype")) {// 任务类型
                    QFilter nameFilter = new QFilter("name", "=", cellValue);
                    // Only enabled task types not flagged as project tasks are accepted, mirroring
                    // the task-type dropdown of the department template.
                    QFilter proFilter = new QFilter("checkboxisprojecttask", "!=", DefaultEnum.YES.getValue());// 是否项目任务-否
                    DynamicObject taskType = BusinessDataServiceHelper.loadSingleFromCache(
                            MetaDataUtil.getEntityId(appId, "tasktype"), "id,name",
                            new QFilter[]{enableFilter, nameFilter, proFilter});
                    if (taskType != null) {
                        task.set("tasktype", taskType);
                    }
                } else if (columnKey.equalsIgnoreCase("parent")) {// 上级
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    // Department rows have no pretask column. The parent is resolved among earlier
                    // rows exactly as in createTask.
                    for (DynamicObject parentTask : taskList) {
                        if (cellValue.equals(parentTask.getString("name"))) {
                            task.set("parent", parentTask);
                            BigDecimal level = parentTask.getBigDecimal("level").add(BigDecimal.ONE);
                            task.set("level", level);// 层级
                            parentTask.set("isleaf", Boolean.FALSE);
                        }
                    }
                } else if (columnKey.equalsIgnoreCase("absoluteduration")) {// 绝对工期
                    task.set("absoluteduration", new BigDecimal(cellValue));
                } else if (columnKey.equalsIgnoreCase("planstarttime")) {// 计划开始时间
                    Date planStartTime = new Date();
                    try {
                        planStartTime.setTime(Long.parseLong(cellValue));
                    } catch (NumberFormatException e) {
                        try {
                            planStartTime = sdf.parse(cellValue);
                        } catch (ParseException e1) {
                            logger.info(String.format("Excel中导入的日期“%s”格式不正确。", cellValue));
                        }
                    }
                    task.set("planstarttime", planStartTime);
                } else if (columnKey.equalsIgnoreCase("planendtime")) {// 计划完成时间
                    Date planEndTime = new Date();
                    try {
                        planEndTime.setTime(Long.parseLong(cellValue));
                    } catch (NumberFormatException e) {
                        try {
                            planEndTime = sdf.parse(cellValue);
                        } catch (ParseException e1) {
                            logger.info(String.format("Excel中导入的日期“%s”格式不正确。", cellValue));
                        }
                    }
                    task.set("planendtime", planEndTime);
                } else if (columnKey.equalsIgnoreCase("aimfinishtime")) {// 内控（目标）完成时间
                    if (StringUtils.isNotBlank(cellValue)) {
                        Date aimFinishTime = new Date();
                        try {
                            aimFinishTime.setTime(Long.parseLong(cellValue));
                        } catch (NumberFormatException e) {
                            try {
                                aimFinishTime = sdf.parse(cellValue);
                            } catch (ParseException e1) {
                                logger.info(String.format("Excel中导入的日期“%s”格式不正确。", cellValue));
                            }
                        }
                        task.set("aimfinishtime", aimFinishTime);
                    }
                } else if (columnKey.equalsIgnoreCase("responsibleperson")) {// 责任人
                    String number = null;
                    for (Object columnData : jArray) {
                        JSONObject columnValue1 = JSONObject.parseObject(columnData.toString());
                        String columnKey1 = columnValue1.getString("columnKey");
                        if (columnKey1.equalsIgnoreCase("responsibleperson.number")) {
                            number = columnValue1.getString("cellValue");
                            break;
                        }
                    }
                    QFilter numberFilter = null;
                    if (StringUtils.isNotBlank(number)) {
                        numberFilter = new QFilter("number", "=", number);
                    }
                    QFilter nameFilter = new QFilter("name", "=", cellValue);
                    DynamicObject directPerson = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,name",
                            new QFilter[]{nameFilter, numberFilter, enableFilter});
                    if (directPerson != null) {
                        task.set("responsibleperson", directPerson);
                    }
                } else if (columnKey.equalsIgnoreCase("responsibledept")) {
                    DynamicObject directPerson = task.getDynamicObject("responsibleperson");
                    if (directPerson != null && StringUtils.isNotBlank(cellValue)) {
                        List<Long> deptIds =
                                UserServiceHelper.getUserDepartment(Long.parseLong(directPerson.getPkValue().toString()), false);
                        QFilter directPersonFilter = new QFilter("id", "in", deptIds);
                        Map<Object, DynamicObject> directOrgs = BusinessDataServiceHelper.loadFromCache("bos_org",
                                "id,name", new QFilter[]{directPersonFilter, enableFilter});
                        for (Map.Entry<Object, DynamicObject> item : directOrgs.entrySet()) {
                            DynamicObject entry = item.getValue();
                            if (cellValue.equals(entry.getString("name"))) {
                                task.set("responsibledept", entry.getPkValue());
                                break;
                            }
                        }
                    } else if (directPerson != null && StringUtils.isBlank(cellValue)) {
                        // 责任人所在主部门
                        long orgid = UserServiceHelper.getUserMainOrgId(Long.parseLong(directPerson.getPkValue().toString()));
                        task.set("responsibledept", orgid);
                    } else {
                        QFilter nameFilter = new QFilter("name", "=", cellValue);
                        DynamicObject directOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                                "id,name", new QFilter[]{nameFilter, enableFilter});
                        if (directOrg != null) {
                            task.set("responsibledept", directOrg);
                        }
                    }
                } else if (columnKey.equalsIgnoreCase("multicooperationperson")) {// 协办人
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    String number = null;
                    for (Object columnData : jArray) {
                        JSONObject columnValue1 = JSONObject.parseObject(columnData.toString());
                        String columnKey1 = columnValue1.getString("columnKey");
                        if (columnKey1.equalsIgnoreCase("multicooperationperson.number")) {
                            number = columnValue1.getString("cellValue");
                            break;
                        }
                    }
                    String[] cooPersonStrs = cellValue.split(";|；");
                    String[] cooPersonNumStrs = new String[0];
                    if (StringUtils.isNotBlank(number)) {
                        cooPersonNumStrs = number.split(";|；");
                    }
                    DynamicObjectCollection cooPersonCol = new DynamicObjectCollection();
                    for (int i = 0; i < cooPersonStrs.length; i++) {
                        QFilter nameFilter = new QFilter("name", "=", cooPersonStrs[i]);
                        QFilter numberFilter = null;
                        if (cooPersonNumStrs.length > i && StringUtils.isNotBlank(cooPersonNumStrs[i])) {
                            numberFilter = new QFilter("number", "=", cooPersonNumStrs[i]);
                        }
                        DynamicObject cooPerson = BusinessDataServiceHelper.loadSingle("bos_user", "id,name",
                                new QFilter[]{nameFilter, numberFilter, enableFilter});
                        cooPersonCol.add(cooPerson);
                    }
                    DynamicObjectCollection cooperationPerson = task.getDynamicObjectCollection("multicooperationperson");
                    DynamicObjectType dt = cooperationPerson.getDynamicObjectType();
                    cooperationPerson.clear();
                    for (DynamicObject coper : cooPersonCol) {
                        DynamicObject copersonRow = new DynamicObject(dt);
                        copersonRow.set("pkid", orm.genLongId(dt));
                        copersonRow.set("fbasedataid", coper);
                        copersonRow.set("fbasedataid_id", coper.getPkValue());
                        cooperationPerson.add(copersonRow);
                    }
                    if (cooperationPerson.size() != 0) {
                        task.set("multicooperationperson", cooperationPerson);
                        // 协办人与责任人相同时，清空协办人
                        DynamicObject responsiblePerson = task.getDynamicObject("responsibleperson");
                        if (responsiblePerson != null) {
                            long sameCount = cooperationPerson.stream()
                                    .map(coPerson -> responsiblePerson.getPkValue().equals(coPerson.get("fbasedataid_id"))).filter(isSame -> isSame)
                                    .count();
                            if (sameCount > 0L) {
                                task.set("multicooperationperson", null);
                                isSamePerson = true;
                            }
                        }
                    }
                } else if (columnKey.equalsIgnoreCase("multicooperationdept")) {// 协办部门
                    // 若组织填空，则根据协办人信息进行关联
                    if (StringUtils.isBlank(cellValue)) {
                        DynamicObjectCollection cooPersons = task.getDynamicObjectCollection("multicooperationperson");
                        if (cooPersons != null && cooPersons.size() > 0) {
                            // 1根据协办人找出不为空的id信息
                            List<Long> cooDeptIds = new ArrayList<>();
                            cooPersons.stream()
                                    .forEach(coPerson -> cooDeptIds.add(UserServiceHelper.getUserMainOrgId(coPerson.getLong("fbasedataid_id"))));
                            // 2根据id得到基础资料对象
                            DynamicObjectCollection cooDepts = new DynamicObjectCollection();
                            for (Long cooDeptId : cooDeptIds) {
                                if (cooDeptId > 0L) {
                                    DynamicObject cooDept = BusinessDataServiceHelper.loadSingle(cooDeptId, "bos_org");
                                    cooDepts.add(cooDept);
                                }
                            }
                            // 3放置在实体上
                            DynamicObjectType DT = task.getDynamicObjectCollection("multicooperationdept")
                                    .getDynamicObjectType();
                            DynamicObjectCollection cooDeptsCOL = new DynamicObjectCollection();
                            for (DynamicObject cooD : cooDepts) {
                                DynamicObject cooDept = new DynamicObject(DT);
                                cooDept.set("pkid", orm.genLongId(DT));
                                cooDept.set("fbasedataid", cooD);
                                cooDept.set("fbasedataid_id", cooD.getPkValue());
                                cooDeptsCOL.add(cooDept);
                            }
                            task.set("multicooperationdept", cooDeptsCOL);
                        }
                        continue;
                    } else if (isSamePerson) {
                        // Unlike createTask, this clears the co-persons again as well as the
                        // departments.
                        task.set("multicooperationperson", null);
                        task.set("multicooperationdept", null);
                        continue;
                    } else {
                        DynamicObjectCollection inDirectPerson =
                                (DynamicObjectCollection) task.get("multicooperationperson");
                        if (inDirectPerson != null && inDirectPerson.size() > 0) {
                            List<Long> inDeptIds = new ArrayList<>();
                            inDirectPerson.stream().forEach(
                                            coPerson -> inDeptIds.addAll(UserServiceHelper.getUserDepartment(coPerson.getLong("fbasedataid_id"), false)));
                            QFilter inDirectDeptsFilter = new QFilter("id", "in", inDeptIds);
                            Map<Object, DynamicObject> indirectOrgs = BusinessDataServiceHelper.loadFromCache(
                                    "bos_org", "id,name", new QFilter[]{inDirectDeptsFilter, enableFilter});
                            DynamicObjectCollection depts = task.getDynamicObjectCollection("multicooperationdept");
                            DynamicObjectType dt = depts.getDynamicObjectType();
                            depts.clear();
                            for (Map.Entry<Object, DynamicObject> item : indirectOrgs.entrySet()) {
                                DynamicObject entry = item.getValue();
                                DynamicObject entrydept = new DynamicObject(dt);
                                if (cellValue.contains(entry.getString("name"))) {
                                    entrydept.set("pkid", orm.genLongId(dt));
                                    entrydept.set("fbasedataid", entry);
                                    entrydept.set("fbasedataid_id", entry.getPkValue());
                                    depts.add(entrydept);
                                }
                            }
                            task.set("multicooperationdept", depts);
                        } else {
                            // Without co-persons, all names are queried at once with "in", and
                            // every enabled organization found is added; names without a match are
                            // skipped.
                            QFilter nameFilter = new QFilter("name", "in", cellValue.split(";|；"));
                            DynamicObject[] indirectOrg = BusinessDataServiceHelper.load("bos_org", "id,name",
                                    new QFilter[]{nameFilter, enableFilter});
                            DynamicObjectCollection orgs = task.getDynamicObjectCollection("multicooperationdept");
                            DynamicObjectType dt = orgs.getDynamicObjectType();
                            orgs.clear();
                            for (DynamicObject indOrg : indirectOrg) {
                                DynamicObject iOrg = new DynamicObject(dt);
                                iOrg.set("pkid", orm.genLongId(dt));
                                iOrg.set("fbasedataid", indOrg);
                                iOrg.set("fbasedataid_id", indOrg.getPkValue());
                                orgs.add(iOrg);
                            }
                            if (indirectOrg != null) {
                                task.set("multicooperationdept", orgs);
                            }
                        }
                    }
                }
                // 其他预留的扩展字段
                extendsProperty(null, columnKey, cellValue, task, enableFilter);
            }

        }
        // Appended last, so later rows can name this task as their parent.
        taskList.add(task);
    }


    /**
     * 获取管控级别
     *
     * @return
     */
    protected List<String> getControlLevelList() {
        // The app id is the form id up to its first underscore: "abc_x" gives "abc". Enabled
        // control levels are loaded, and their localized names are returned for the dropdown in
        // load order.
        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue().charAt(0));
        DynamicObject[] controlLevelList =
                BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(view.getFormShowParameter().getFormId().split("_")[0], "controllevel"),
                        "name", new QFilter[]{enableFilter});
        return Arrays.stream(controlLevelList).map(entry -> entry.getLocaleString("name").getLocaleValue()).collect(Collectors.toList());
    }


    /**
     * 专业类型放在项目分类下
     *
     * @return
     */
    protected List<String> getMajorTypeList() {
        QFilter projectKindFilter = null;

        // The parent plan's entity may have no project field. In that case only general major
        // types, with group 0, are offered.
        IDataEntityProperty projectProperty = view.getParentView().getModel().getDataEntityType().findProperty("project");

        if (projectProperty != null) {
            DynamicObject project = (DynamicObject) view.getParentView().getModel().getValue("project");
            if (project != null) {
                DynamicObject projectKind = getGroup(project);
                projectKindFilter = new QFilter("group", "=",
                        projectKind == null ? 0L : projectKind.getPkValue()).or("group", "=", 0L);
            } else {
                projectKindFilter = new QFilter("group", "=", 0L);
            }
        } else {
            projectKindFilter = new QFilter("group", "=", 0L);
        }
        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue().charAt(0));
        // Only major types whose plantype is the major-plan value are listed, under the project
        // category or the general group.
        QFilter majorTypeFilter = new QFilter("plantype", "=", PlanTypeEnum.MAJORPLAN.getValue());
        DynamicObject[] majorTypeList =
                BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(view.getFormShowParameter().getFormId().split("_")[0], "majortype"),
                        "name", new QFilter[]{enableFilter, projectKindFilter, majorTypeFilter});

        return Arrays.stream(majorTypeList).map(entry -> entry.getLocaleString("name").getLocaleValue()).collect(Collectors.toList());
    }

    /**
     * 任务类型，下拉填写内容能过滤
     *
     * @param appid
     * @return
     */
    protected List<String> getTaskTypeList(String appid) {
        // The parent plan's entity name decides the filter: for app id "abc", an entity named
        // "abc_deptplan" lists non-project task types, and any other entity lists project task
        // types.
        String name = view.getParentView().getModel().getDataEntityType().getName();
        // 是否启用-有效
        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue().charAt(0));
        QFilter qFilter = null;
        DynamicObject[] taskTypeList = null;
        if (StringUtil.equals(name, appid + "_deptplan")) {
            qFilter = new QFilter("checkboxisprojecttask", "!=", DefaultEnum.YES.getValue());// 是否项目任务-否
        } else {
            qFilter = new QFilter("checkboxisprojecttask", "=", DefaultEnum.YES.getValue());// 是否项目任务-是
        }
        taskTypeList = BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(view.getFormShowParameter().getFormId().split("_")[0], "tasktype"), "name,checkboxisprojecttask",
                new QFilter[]{enableFilter, qFilter});
        return Arrays.stream(taskTypeList).map(entry -> entry.getLocaleString("name").getLocaleValue()).collect(Collectors.toList());
    }

}
