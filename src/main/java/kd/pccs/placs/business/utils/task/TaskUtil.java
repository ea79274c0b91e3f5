/*
 * Keeps plan-task schedules consistent: it moves completion status along as dates pass, converts
 * between dates and working-day durations using work calendars, and carries date changes along
 * predecessor and parent links. Calendar lookups build a list of calendar header records: first
 * the project's, then the organization's and its superiors', then the records whose version is
 * "default". getCalendarDetailList merges their date entries into one list sorted by work date,
 * with individualized entries taking precedence, and every date and duration method walks that
 * list. Propagation methods change an in-memory array of one project's tasks, recurse through
 * successors and parents over that array, recompute status, and then save the whole array at once.
 * Calendar-change entry points first recompute end dates or durations for each affected task and
 * then run the same propagation and save.
 */
package kd.pccs.placs.business.utils.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.LogicalEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

/**
 * 计划管理相关业务方法
 */

public class TaskUtil {
	
	
	/**
	 * Field list loaded by updateReferTaskTime for the array that successor and parent propagation
	 * works on. Those methods only read and write the loaded objects, so any field they touch
	 * (pretask, parent, logical, relativeduration, absoluteduration, aimfinishtime,
	 * comptimedeviation, belongplantype, percent, realendtime) must be listed here. Several
	 * calendar methods below declare a local variable with the same name that hides this field.
	 */
	private static final String selectString = "id,parent,pretask,belongplantype,project,percent,completionstatus,realendtime,planstarttime,aimfinishtime,planendtime,absoluteduration,logical,relativeduration,comptimedeviation";
	
	/**
	 * 日期类型：工作日
	 */
	private static final String DATATYPE_WORK = "1";

    /**
     * 任务状态随着时间的推移自动更新
     * @param taskIdSet 需要更新状态的任务主键集
     */

    public static void updateTaskStatusByIdSet(Set<Object> taskIdSet, String appId) {

        // Loads only the given tasks. Steps 1 and 2 adjust status against today, then
        // updateTaskStatusByPlanTime derives status again from plan dates and the latest report. A
        // single save then writes every loaded task, changed or not.
        QFilter idFilter = new QFilter("id", QCP.in, taskIdSet);
        // Taken once so both passes and the later recomputation compare against the same instant.
        Date nowDate = new Date();
        //1.筛选出未开始的任务，计划开始时间是今天或者今天之前，直接改为进行中。
        DynamicObject[] taskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "task"), "id,completionstatus,percent,planstarttime,planendtime,realendtime", new QFilter[]{idFilter});
        for (int i = 0; i < taskArr.length; i++) {
            String completionStatus = taskArr[i].getString("completionstatus");
            if (StringUtils.equals(completionStatus, CompletionStatusEnum.UNSTART.getValue())) {
                Date planStartTime = taskArr[i].getDate("planstarttime");
                if (planStartTime != null) {
                    int compareResult = DateUtil.compareByDay(planStartTime, nowDate);
                    // Every result except 1 from DateUtil.compareByDay moves the task to in
                    // progress; per the step comment this covers a plan start of today or earlier.
                    // A task without a plan start keeps its status.
                    if (compareResult != 1) {
                        taskArr[i].set("completionstatus", CompletionStatusEnum.PROGRESSING.getValue());
                        continue;
                    }
                }
            }
        }
        //2.已开始的任务，计划完成时间是今天之前，直接改为逾期。
        for (int i = 0; i < taskArr.length; i++) {
            String completionStatus = taskArr[i].getString("completionstatus");
            // Runs after step 1 over the same array, so a task promoted in step 1 can be marked
            // overdue in this pass. For example, a task planned to start and end last week goes
            // from unstarted to overdue in one call.
            if (StringUtils.equals(completionStatus, CompletionStatusEnum.PROGRESSING.getValue())) {
                Date planEndTime = taskArr[i].getDate("planendtime");
                if (planEndTime != null) {
                    int compareResult = DateUtil.compareByDay(planEndTime, nowDate);
                    // Only a result of -1 marks the task overdue; per the step comment that is a
                    // plan end before today, so a task whose plan end is today stays in progress.
                    if (compareResult == -1) {
                        taskArr[i].set("completionstatus", CompletionStatusEnum.OVERDUE.getValue());
                    }
                }
            }
        }
        //3.根据计划时间和进度重新计算任务状态
        updateTaskStatusByPlanTime(taskArr, appId);

        // Tasks unchanged by both passes are saved as well, because the whole loaded array is
        // passed.
        SaveServiceHelper.save(taskArr);
    }

    /**
     * 若超过计划开始时间则状态改为进行中
     */

    public static void  autoUpdateUnStartToInProcess(String appId) {

        // Only tasks whose status actually changes are collected, so the save touches just those.
        // When nothing qualifies, an empty array is saved.
        List<DynamicObject> changedStatusTaskList = new ArrayList<>();

        //1.筛选出未开始的任务，计划开始时间是今天或者今天之前，直接改为进行中。
        Date nowDate = new Date();
        // No project filter, so this scans every unstarted task of the entity in the application.
        QFilter statusFilter = new QFilter("completionstatus", QCP.equals, CompletionStatusEnum.UNSTART.getValue());
        DynamicObject[] unStartTaskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "task"), "id,completionstatus,planstarttime", new QFilter[]{statusFilter});
        for (DynamicObject unStartTask : unStartTaskArr) {
            Date planStartTime = unStartTask.getDate("planstarttime");
            if (planStartTime != null) {
                int compareResult = DateUtil.compareByDay(planStartTime, nowDate);
                // A result of 1 leaves the task unstarted, as does a null plan start.
                if (compareResult != 1) {
                    unStartTask.set("completionstatus", CompletionStatusEnum.PROGRESSING.getValue());
                    changedStatusTaskList.add(unStartTask);
                }
            }
        }
        SaveServiceHelper.save(changedStatusTaskList.toArray(new DynamicObject[changedStatusTaskList.size()]));
    }

    /**
     * 若超过计划完成时间则状态改为逾期
     */

    public static void  autoUpdateInProcessToOverdue(String appId) {

        // Mirrors autoUpdateUnStartToInProcess for the end date: collects only the tasks that turn
        // overdue and saves just those.
        List<DynamicObject> changedStatusTaskList = new ArrayList<>();

        Date nowDate = new Date();

        //1.筛选出进行中和预计延期的任务，计划完成时间是今天之前，直接改为逾期。
        List<String> statusList = new ArrayList<>();
        // Both in-progress and estimated-delay tasks can become overdue. Tasks already overdue are
        // not loaded, so they are not saved again.
        statusList.add(CompletionStatusEnum.PROGRESSING.getValue());
        statusList.add(CompletionStatusEnum.ESTIMATEDELAY.getValue());
        QFilter statusFilter = new QFilter("completionstatus", QCP.in, statusList);
        DynamicObject[] inProcessTaskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "task"), "id,completionstatus,planendtime", new QFilter[]{statusFilter});
        for (DynamicObject inProcessTask : inProcessTaskArr) {
            Date planEndTime = inProcessTask.getDate("planendtime");
            if (planEndTime != null) {
                int compareResult = DateUtil.compareByDay(planEndTime, nowDate);
                // A plan end of today stays in its current state; only -1 from compareByDay
                // triggers the change.
                if (compareResult == -1) {
                    inProcessTask.set("completionstatus", CompletionStatusEnum.OVERDUE.getValue());
                    changedStatusTaskList.add(inProcessTask);
                }
            }
        }
        SaveServiceHelper.save(changedStatusTaskList.toArray(new DynamicObject[changedStatusTaskList.size()]));
    }

    /**
     * 计算出指定时间经过工期后的时间
     */
    public static Date getDateAfterAddDays(Object projectId, Date srcDate, int days, String appId) {

        // getCalendarList falls back to the default calendar itself when the project has no
        // calendar, so the organization chain is never consulted here.
        List<DynamicObject> calList = getCalendarList(projectId, appId);

        return getDateAfterAddDays(calList, srcDate, days);
    }
    /**
     * Organization-aware overload. The organization is used only when the project has no calendar
     * record of its own.
     */
    public static Date getDateAfterAddDays(Object projectId, Object orgId, Date srcDate, int days, String appId) {

        //先查项目里是否有，没有，再查组织和上级组织
        List<DynamicObject> calList = getCalendarListByProject(projectId, appId);
        // getCalendarListByProject returns an empty list when the project has no calendar. The
        // organization chain then supplies the calendar, and it ends at the default version.
        if (calList.size() == 0) {

            calList = getCalListByOrg(orgId, appId);
        }

        return getDateAfterAddDays(calList, srcDate, days);
    }

    /**
     * A null srcDate returns null before any calendar is examined, so an empty calendar list
     * raises no error in that case.
     */
    public static Date getDateAfterAddDays(List<DynamicObject> calList, Date srcDate, int days) {
        if (srcDate == null) {

            return null;
        }

        // With days 0 this returns srcDate when it is a work day, or otherwise the next work day
        // on or after it (see getDateByCalList).
        return getDateByCalList(calList, srcDate, days);
    }
    /**
     * 计算出指定时间经过相对工期后的时间
     */

    public static Date getDateAfterAddRelativeDays(Object projectId, Date srcDate, int relativeDays, String appId) {

        // Same project calendar resolution as getDateAfterAddDays(projectId, ...). The difference
        // is how the offset is counted, in getDateByCalListByRelative.
        List<DynamicObject> calList = getCalendarList(projectId, appId);

        return getDateAfterAddRelativeDays(calList, srcDate, relativeDays);
    }

    /**
     * Project calendar first, then the organization chain when the project has none, as in the
     * matching getDateAfterAddDays overload.
     */
    public static Date getDateAfterAddRelativeDays(Object projectId, Object orgId, Date srcDate, int relativeDays, String appId) {

        //先查项目里是否有，没有，再查组织和上级组织
        List<DynamicObject> calList = getCalendarListByProject(projectId, appId);
        if (calList.size() == 0) {

            calList = getCalListByOrg(orgId, appId);
        }

        return getDateAfterAddRelativeDays(calList, srcDate, relativeDays);
    }

    /**
     * Null srcDate gives null and zero gives srcDate, both without checking the calendar.
     */
    public static Date getDateAfterAddRelativeDays(List<DynamicObject> calList, Date srcDate, int relativeDays) {
        if (srcDate == null) {

            return null;
        }

        // Zero returns srcDate unchanged even when srcDate is not a work day. By contrast,
        // getDateAfterAddDays with 0 moves to the next work day.
        if (relativeDays == 0) {

            return srcDate;
        }

        return getDateByCalListByRelative(calList, srcDate, relativeDays);
    }

    /**
     * 判断指定日是否是工作日
     * @param type 1:按项目日历，其他:按组织日历
     */
    public static boolean checkDateIsWorkDay(Date date, Object id, int type, String appId) {
 
        // Scans the merged, sorted detail list for a work entry whose date equals the given date.
        boolean isWorkDay = false;
        List<DynamicObject> calList;
        // Type 1 treats id as a project key; any other value treats it as an organization key.
        if (type == 1) {

            calList  = getCalendarList(id, appId);
        } else {
            calList = getCalListByOrg(id, appId);
        }

        List<DynamicObject> projectCalendarDetailList = getCalendarDetailList(calList);
        for (DynamicObject projectCalendarDetail : projectCalendarDetailList) {

            String dateType = projectCalendarDetail.getString("datetype");
            if (StringUtils.equals(DATATYPE_WORK, dateType)) {

                Date workDate = projectCalendarDetail.getDate("workdate");
                // Date.compareTo compares to the millisecond, so the argument must carry the same
                // time of day as the stored work dates. Any other time of day gives false.
                if (date.compareTo(workDate) == 0) {

                    isWorkDay = true;
                    return isWorkDay;
                }
            }
        }

        return isWorkDay;
    }


    /**
     * 根据组织日历计算出指定时间经过工期后的时间
     */
    public static Date getDateAfterAddDaysByOrg(Object orgId, Date srcDate, int days, String appId) {
        // The organization is checked before the date, so a null organization throws
        // IllegalArgumentException even when srcDate is null.
        if (orgId == null) {

            throw new IllegalArgumentException(ResManager.loadKDString("请填写“组织”。", "TaskUtil_18",
                    "pccs-placs-business"));
        }
        if (srcDate == null) {

            return null;
        }

        // Only the organization chain is used here, with no project calendar involved.
        List<DynamicObject> calList = getCalListByOrg(orgId, appId);

        return getDateByCalList(calList, srcDate, days);
    }

    /**
     * Organization-only counterpart of getDateAfterAddRelativeDays. It applies the same null
     * checks as getDateAfterAddDaysByOrg and the same zero shortcut as the list-based overload.
     */
    public static Date getDateAfterAddRelativeDaysByOrg(Object orgId, Date srcDate, int relativeDays, String appId) {

        if (orgId == null) {

            throw new IllegalArgumentException(ResManager.loadKDString("请填写“组织”。", "TaskUtil_18",
                    "pccs-placs-business"));
        }
        if (srcDate == null) {

            return null;
        }

        // Returns before the calendar lookup, so a relative offset of zero needs no calendar to
        // exist.
        if (relativeDays == 0) {

            return srcDate;
        }

        List<DynamicObject> calList = getCalListByOrg(orgId, appId);

        return getDateByCalListByRelative(calList, srcDate, relativeDays);
    }

    /**
     * 获取两个日期经过的天数
     */
    public static BigDecimal getAbsDurationByOrgId(Object orgId, Date beginDate, Date endDate, String appId) {

        // Returns an inclusive count of work days between the two dates using the organization
        // chain. For example, Monday to Wednesday with all three as work days gives 3.
        List<DynamicObject> calList = getCalListByOrg(orgId, appId);

        return getDaysByCalList(calList, beginDate, endDate);

    }
    /**
     * Returns at most two calendar records bound to the organization. If there are none, it
     * recurses into the first superior organization; at the top of the chain it returns every
     * record whose version is "default".
     */
    public static List<DynamicObject> getCalListByOrg(Object orgId, String appId) {


        List<DynamicObject> calList = new ArrayList<>();

        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        // The sort puts individualized records first, then the newest, and the limit keeps two.
        // getCalendarDetailList lets individualized dates override another calendar's only when
        // the individualized record comes earlier in the list, so this order matters.
        DynamicObject[] orgCalendarArr = BusinessDataServiceHelper.load(appId + "_projworkcalendarset", "id,project,org,isindividuation,dateentry,dateentry.seq,dateentry.datetype,dateentry.workdate,version", new QFilter[]{orgFilter}, "isindividuation desc,createtime desc", 2);
        if (orgCalendarArr != null && orgCalendarArr.length > 0) {
            for (int i = 0; i < orgCalendarArr.length; i++) {

                calList.add(orgCalendarArr[i]);
            }

        } else {

            // Reached only when no calendar matched. orgId must be numeric text here, and a null
            // orgId throws NullPointerException at this call.
            List<Long> supOrg = OrgUnitServiceHelper.getSuperiorOrgs("15", Long.parseLong(orgId.toString()));
            // An empty or null result, or a first id of 0, marks the top of the organization chain
            // and stops the recursion.
            if (supOrg != null && supOrg.size() > 0 && supOrg.get(0).longValue() != 0) {

                // Only the first superior is tried; its own lookup continues upward in the same
                // way until a calendar or the chain's top is found.
                calList = getCalListByOrg(supOrg.get(0), appId);
            } else {
                //取默认版本
                QFilter defaultVersionFilter = new QFilter("version", QCP.equals, "default");
                // Default-version records are sorted individualized first with no row limit,
                // unlike the organization query above.
                orgCalendarArr = BusinessDataServiceHelper.load(appId + "_projworkcalendarset", "id,project,org,isindividuation,dateentry,dateentry.seq,dateentry.datetype,dateentry.workdate,version", new QFilter[]{defaultVersionFilter} ,"isindividuation desc");
                for (DynamicObject dynamicObject : orgCalendarArr) {

                    calList.add(dynamicObject);
                }
            }
        }

        return calList;
    }
    /**
     * 获取项目设置的日历以及默认项目日历
     */
    private static List<DynamicObject> getCalendarList(Object projectId, String appId) {
        // Builds the calendar list from the cached project records, keyed by primary key. With
        // none, the list is every default record. With two, both are used. With one
        // non-individualized record, that record alone is used. With one individualized record, it
        // comes first and the default records follow so they fill the dates it lacks. Any other
        // count leaves the list empty.
        List<DynamicObject> calList = new ArrayList<>();
        QFilter projectFilter = new QFilter("project", QCP.equals, projectId);
        Map<Object, DynamicObject> projectCalendarArr = BusinessDataServiceHelper.loadFromCache(appId + "_projworkcalendarset",
                "id,project,isindividuation,dateentry,dateentry.seq,dateentry.datetype,dateentry.workdate,version",
                new QFilter[]{projectFilter}, "isindividuation desc");
        if (projectCalendarArr == null || projectCalendarArr.isEmpty()) {
            //取默认版本
            QFilter defaultVersionFilter = new QFilter("version", QCP.equals, "default");
            projectCalendarArr = BusinessDataServiceHelper.loadFromCache(appId + "_projworkcalendarset",
                    "id,project,isindividuation,dateentry,dateentry.seq,dateentry.datetype,dateentry.workdate,version",
                    new QFilter[]{defaultVersionFilter},"isindividuation desc");
            // Iterates the result of the second cache load. An empty default set gives an empty
            // list, and the date methods then throw their missing-calendar error.
            for (Map.Entry<Object, DynamicObject> entry : projectCalendarArr.entrySet()) {
                calList.add(entry.getValue());
            }
        } else {
            if (projectCalendarArr.size() == 2) {

                for (Map.Entry<Object, DynamicObject> entry : projectCalendarArr.entrySet()) {
                    calList.add(entry.getValue());
                }
            } else if (projectCalendarArr.size() == 1) {
                DynamicObject projectCal = null;
                // The loop only picks out the single value of the one-entry map.
                for (Map.Entry<Object, DynamicObject> entry : projectCalendarArr.entrySet()){

                    projectCal = entry.getValue();
                }
                if (projectCal != null && !projectCal.getBoolean("isindividuation")) {
                    for (Map.Entry<Object, DynamicObject> entry : projectCalendarArr.entrySet()){

                        calList.add(entry.getValue());
                    }
                } else {
                    // 默认日历
                    QFilter defaultVersionFilter = new QFilter("version", QCP.equals, "default");
                    // The default records are read with load rather than loadFromCache in this
                    // branch.
                    DynamicObject[] defProjectCalendarArr = BusinessDataServiceHelper.load(appId + "_projworkcalendarset",
                            "id,project,isindividuation,dateentry,dateentry.seq,dateentry.datetype,dateentry.workdate,version",
                            new QFilter[]{defaultVersionFilter},"isindividuation desc");
                    // Added before the defaults so that getCalendarDetailList drops default
                    // entries for dates the individualized calendar already defines.
                    calList.add(projectCal);
                    for (DynamicObject dynamicObject : defProjectCalendarArr) {

                        calList.add(dynamicObject);
                    }
                }
            }
        }

        return calList;
    }

    /**
     * 获取项目设置的日历，项目只有个性化日历时补充默认项目日历
     */
    public static List<DynamicObject> getCalendarListByProject(Object projectId, String appId) {
        // Same branching as getCalendarList except for a project with no calendar: this returns an
        // empty list instead of the defaults, which lets callers fall back to organization
        // calendars.
        List<DynamicObject> calList = new ArrayList<>();
        QFilter projectFilter = new QFilter("project", QCP.equals, projectId);
        Map<Object, DynamicObject> projectCalendarArr = BusinessDataServiceHelper.loadFromCache(appId + "_projworkcalendarset",
                "id,project,isindividuation,dateentry,dateentry.seq,dateentry.datetype,dateentry.workdate,version",
                new QFilter[]{projectFilter}, "isindividuation desc");
        if (projectCalendarArr != null && !projectCalendarArr.isEmpty()) {
            if (projectCalendarArr.size() == 2) {

                for (Map.Entry<Object, DynamicObject> entry : projectCalendarArr.entrySet()) {
                    calList.add(entry.getValue());
                }
            } else if (projectCalendarArr.size() == 1) {
                DynamicObject projectCal = null;
                for (Map.Entry<Object, DynamicObject> entry : projectCalendarArr.entrySet()){

                    projectCal = entry.getValue();
                }
                if (projectCal != null && !projectCal.getBoolean("isindividuation")) {
                    for (Map.Entry<Object, DynamicObject> entry : projectCalendarArr.entrySet()){

                        calList.add(entry.getValue());
                    }
                } else {
                    // 默认日历
                    QFilter defaultVersionFilter = new QFilter("version", QCP.equals, "default");
                    DynamicObject[] defProjectCalendarArr = BusinessDataServiceHelper.load(appId + "_projworkcalendarset",
                            "id,project,isindividuation,dateentry,dateentry.seq,dateentry.datetype,dateentry.workdate,version",
                            new QFilter[]{defaultVersionFilter},"isindividuation desc");
                    calList.add(projectCal);
                    for (DynamicObject dynamicObject : defProjectCalendarArr) {

                        calList.add(dynamicObject);
                    }
                }
            }
        }

        return calList;
    }
    /**
     * 获取两个时间之间的工期天数
     */
    public static BigDecimal getAbsDuration(Object projectId, Date beginDate, Date endDate, String appId) {

        // Inclusive work-day count using the project calendar, or the default calendar when the
        // project has none.
        List<DynamicObject> calList = getCalendarList(projectId, appId);
        return getAbsDuration(calList, beginDate, endDate);
    }
    /**
     * 获取两个时间之间的工期天数
     */
    public static BigDecimal getAbsDuration(List<DynamicObject> calList, Date beginDate, Date endDate) {

        // Thin wrapper so callers holding a calendar list can skip a lookup.
        return getDaysByCalList(calList, beginDate, endDate);
    }
    /**
     * 计算出指定时间经过工期后的时间
     */
    private static Date getDateByCalList(List<DynamicObject> calList, Date srcDate, int days) {

        // Walks the sorted work-day entries. For days >= 0 it keeps entries on or after srcDate
        // and returns the one at index days. For days < 0 it keeps entries on or before srcDate
        // and returns index size+days. So -n is the n-th work day counting back with srcDate as
        // the first. Example: Monday to Friday are work days, srcDate is Friday and days is -3;
        // the window is Mon..Fri (5 entries) and index 2 is Wednesday, so Wednesday through Friday
        // spans 3 days.
        if (calList != null && calList.size() > 0) {

            List<DynamicObject> projectCalendarDetailList = getCalendarDetailList(calList);
            List<DynamicObject> workDateDetailList = new ArrayList<>();
            if (days < 0) {

                for (DynamicObject projectCalendarDetail : projectCalendarDetailList) {

                    String dateType = projectCalendarDetail.getString("datetype");
                    if (StringUtils.equals(DATATYPE_WORK, dateType)) {
                        Date workDate = projectCalendarDetail.getDate("workdate");
                        // Date.compareTo works to the millisecond, so a srcDate later than
                        // midnight still includes that day's midnight entry in the backward
                        // window.
                        if (workDate.compareTo(srcDate) <= 0) {

                            workDateDetailList.add(projectCalendarDetail);
                        }
                    }
                }
                // The backward window must hold at least |days| entries. For example, only 2 work
                // days on or before srcDate with days -3 throws the out-of-range error.
                if (workDateDetailList.size() < Math.abs(days)) {
                    String msg = ResManager.loadKDString("依据“绝对工期”计算，“计划完成时间”已超出日历设置范围，请修改“绝对工期”。", "TaskUtil_20",
                            "pccs-placs-business");

                    throw new KDBizException(msg);
                }
                // For days -1 this is the last entry, which is srcDate itself when srcDate is a
                // work day.
                DynamicObject aimCalendar = workDateDetailList.get(workDateDetailList.size() + days);

                return aimCalendar.getDate("workdate");
            } else {
                for (DynamicObject projectCalendarDetail : projectCalendarDetailList) {

                    String dateType = projectCalendarDetail.getString("datetype");
                    if (StringUtils.equals(DATATYPE_WORK, dateType)) {

                        Date workDate = projectCalendarDetail.getDate("workdate");

                        // srcDate is included when it is a work day, so days 0 returns srcDate,
                        // and days 2 from a working Monday returns Wednesday.
                        if (workDate.compareTo(srcDate) >= 0) {

                            workDateDetailList.add(projectCalendarDetail);
                        }
                    }
                }
                // Index days needs days+1 entries. For example, days 4 with only 4 remaining work
                // days throws.
                if (workDateDetailList.size() < days + 1) {

                    String msg = ResManager.loadKDString("依据“绝对工期”计算，“计划完成时间”已超出日历设置范围，请修改“绝对工期”。", "TaskUtil_20",
                            "pccs-placs-business");

                    throw new KDBizException(msg);
                }
                DynamicObject aimCalendar = workDateDetailList.get(days);

                return aimCalendar.getDate("workdate");
            }
        } else {

            // A null or empty calendar list gives the missing-calendar error instead of a date.
            throw new KDBizException(ResManager.loadKDString("未设置项目日历以及默认项目日历。", "TaskUtil_17",
                    "pccs-placs-business"));
        }
    }

    /**
     * 两个时间之间（含首尾）经过的工作日天数——绝对工期
     */
    private static BigDecimal getDaysByCalList(List<DynamicObject> calList, Date beginDate, Date endDate) {


        // Counts work entries between beginDate and endDate with both ends included. For example,
        // Monday to Wednesday with all three as work days gives 3. When beginDate is after
        // endDate, nothing matches unless a date is equal to an end, so getDaysBetweenTwoDate
        // swaps the dates before calling.
        List<DynamicObject>  workDateDetailList = new ArrayList<>();
        if (calList != null && calList.size() > 0) {

            List<DynamicObject> projectCalendarDetailList = getCalendarDetailList(calList);

            // An empty detail list throws. A list that has entries but no work days simply yields
            // zero.
            if (projectCalendarDetailList.isEmpty()) {
                //计算过程找不到可用的日历，给出提示
                throw new KDBizException(ResManager.loadKDString("未设置项目日历以及默认项目日历。", "TaskUtil_17",
                        "pccs-placs-business"));
            }
            for (DynamicObject projectCalendarDetail : projectCalendarDetailList) {
                String dateType = projectCalendarDetail.getString("datetype");
                if (StringUtils.equals(DATATYPE_WORK, dateType)) {
                    Date workDate = projectCalendarDetail.getDate("workdate");

                    // after and before are strict, so the equality checks on getTime add the two
                    // end dates themselves.
                    if ((workDate .after(beginDate) && workDate.before(endDate))
                            || workDate.getTime() == beginDate.getTime() || workDate.getTime() == endDate.getTime()) {

                        workDateDetailList.add(projectCalendarDetail);
                    }
                }
            }


        } else {

            throw new KDBizException(ResManager.loadKDString("未设置项目日历以及默认项目日历。", "TaskUtil_17",
                    "pccs-placs-business"));
        }

        return BigDecimal.valueOf(workDateDetailList.size());
    }

    /**
     * Project-calendar form of the signed work-day count.
     */
    public static BigDecimal getDaysBetweenTwoDate(Object projectId, Date beginDate, Date endDate, String appId) {
        List<DynamicObject> calList = getCalendarList(projectId, appId);
        return getDaysBetweenTwoDate(calList, beginDate, endDate);
    }
    /**
     * Uses the project calendar, falling back to the organization chain only when the project has
     * none.
     */
    public static BigDecimal getDaysBetweenTwoDate(Object projectId, Object orgId, Date beginDate, Date endDate, String appId) {

        List<DynamicObject> calList = getCalendarListByProject(projectId, appId);
        if (calList.size() == 0) {

            calList = getCalListByOrg(orgId, appId);
        }
        return getDaysBetweenTwoDate(calList, beginDate, endDate);
    }

    /**
     * 获取两个日期之间的相对工期天数，往前获取是为负值
     */
    public static BigDecimal getDaysBetweenTwoDate(List<DynamicObject> calList, Date beginDate, Date endDate) {

        // If either date is null the result is zero, without looking at the calendar.
        if (beginDate != null && endDate != null) {
            // When begin is on or before end, the result is the inclusive count. Otherwise it is
            // the negated inclusive count with the dates swapped. For example, begin Wednesday and
            // end Monday gives -3 when all three are work days.
            if (beginDate.before(endDate) || beginDate.getTime() == endDate.getTime()) {

                return getAbsDuration(calList, beginDate, endDate);
            } else {

                return BigDecimal.ZERO.subtract(getAbsDuration(calList, endDate, beginDate));
            }
        } else {

            return BigDecimal.ZERO;
        }
    }

    /**
     * 获取两个日期之间的相对工期天数，往前获取是为负值
     */
    public static BigDecimal getDaysBetweenTwoDateByOrg(Object orgId, Date beginDate, Date endDate, String appId) {

        // Same signed, inclusive rule as getDaysBetweenTwoDate, but with the organization chain
        // resolved on each call.
        if (beginDate != null && endDate != null) {
            if (beginDate.before(endDate) || beginDate.getTime() == endDate.getTime()) {

                return getAbsDurationByOrgId(orgId, beginDate, endDate, appId);
            } else {

                return BigDecimal.ZERO.subtract(getAbsDurationByOrgId(orgId, endDate, beginDate, appId));
            }
        } else {

            return BigDecimal.ZERO;
        }
    }
    /**
     * 计算出指定时间经过相对工期后的时间
     */
    private static Date getDateByCalListByRelative(List<DynamicObject> calList, Date srcDate, int days) {

        // The backward branch matches getDateByCalList. In the forward branch srcDate is index 0
        // only when it is a work day, so offset 1 is the next work day after srcDate. When srcDate
        // is not a work day, the offset is reduced by one because the window already starts after
        // it. Example: srcDate is a Saturday and offset 1 gives the following Monday; srcDate is a
        // working Friday and offset 1 gives Monday.
        if (calList != null && calList.size() > 0) {

            List<DynamicObject> projectCalendarDetailList = getCalendarDetailList(calList);

            List<DynamicObject> workDateDetailList = new ArrayList<>();
            if (days < 0) {
                boolean srcDateIsWorkDay = false;
                for (DynamicObject projectCalendarDetail : projectCalendarDetailList) {

                    String dateType = projectCalendarDetail.getString("datetype");
                    if (StringUtils.equals(DATATYPE_WORK, dateType)) {
                        Date workDate = projectCalendarDetail.getDate("workdate");
                        if (srcDate.compareTo(workDate) == 0) {

                            srcDateIsWorkDay = true;
                        }

                        if (workDate.compareTo(srcDate) <= 0) {

                            workDateDetailList.add(projectCalendarDetail);
                        }
                    }
                }
                // Same range rule as the absolute version: the backward window needs at least
                // |days| work entries.
                if (workDateDetailList.size() < Math.abs(days)) {
                    String msg = String.format(ResManager.loadKDString("计算工期后，发现%1$s的%2$s天后的日期不在工作日历范围内，请重新设置有效期。", "TaskUtil_16",
                            "pccs-placs-business"), srcDate.toString(), days);

                    throw new KDBizException(msg);
                }


                // Offset -1 returns srcDate when it is a work day, or otherwise the last work day
                // before it.
                DynamicObject aimCalendar = workDateDetailList.get(workDateDetailList.size() + days );

                return aimCalendar.getDate("workdate");
            } else {
                boolean srcDateIsWorkDay = false;
                for (DynamicObject projectCalendarDetail : projectCalendarDetailList) {

                    String dateType = projectCalendarDetail.getString("datetype");
                    if (StringUtils.equals(DATATYPE_WORK, dateType)) {

                        Date workDate = projectCalendarDetail.getDate("workdate");
                        if (srcDate.compareTo(workDate) == 0) {

                            srcDateIsWorkDay = true;
                        }
                        if (workDate.compareTo(srcDate) >= 0) {

                            workDateDetailList.add(projectCalendarDetail);
                        }
                    }
                }
                // Shifts the index down because the first entry in the window is already one work
                // day past srcDate.
                if (srcDateIsWorkDay == false) {

                    days--;
                }

                if (workDateDetailList.size() < days + 1) {

                    // The message reports the requested offset: it adds back the one taken off for
                    // a non-working srcDate.
                    String msg = String.format(ResManager.loadKDString("计算工期后，发现%1$s的%2$s天后的日期不在工作日历范围内，请重新设置有效期。", "TaskUtil_16",
                            "pccs-placs-business"),srcDate.toString(), srcDateIsWorkDay ? days : days + 1);
                    throw new KDBizException(msg);
                }
                DynamicObject aimCalendar = workDateDetailList.get(days);

                return aimCalendar.getDate("workdate");
            }
        } else {

            throw new KDBizException(ResManager.loadKDString("未设置项目日历以及默认项目日历。", "TaskUtil_17",
                    "pccs-placs-business"));
        }
    }
    /**
     * 更新结果文档字符串中的数字
     * @param resultDoc 记录结果文档字符串
     * @param flag 标记位置   0:分子     1:分母
     * @param number 设置的值
     */
    public static String updateResultDoc(String resultDoc, int flag, int number){

        // The text must split into exactly two parts around "/", otherwise it is returned
        // unchanged. Trailing empty parts are dropped by split, so "5/" is returned as is. Only
        // the first run of digits in the chosen part is replaced. For example, "a3/b10" with flag
        // 1 and number 12 gives "a3/b12". A part with no digits stays the same, and any flag other
        // than 0 targets the part after the slash.
        String[] docNumArr = resultDoc.split("/");
        if (docNumArr.length != 2) {

            return resultDoc;
        }
        if (flag == 0) {
            String numerator = docNumArr[0];
            String newString = numerator.replaceFirst("\\d+", String.valueOf(number));
            return newString + "/" + docNumArr[1];
        } else {
            String denominator = docNumArr[1];
            String newString = denominator.replaceFirst("\\d+", String.valueOf(number));
            return docNumArr[0] + "/" +newString;
        }
    }

    /**
     * 更新和变动任务相关任务的时间
     */

    public static void updateReferTaskTime(DynamicObject task, String appId) {

        // Loads the project's tasks with status other than "C", reschedules the changed task's
        // successors, then its parents, then recomputes completion status, and saves the whole
        // array in one call. The task argument supplies the source dates and parent; the
        // propagation writes only to the loaded array.
        DynamicObject project = task.getDynamicObject("project");

        //同项目下的所有任务
        QFilter projectFilter = null;
        if (project != null) {

            projectFilter = new QFilter("project", QCP.equals, project.getPkValue());
        }

        // Combined with the project filter, this limits the propagation set to one project's tasks
        // that are not in status "C".
        QFilter notAuditFilter = new QFilter("status", QCP.not_equals, "C");
        DynamicObject[] referTaskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "task"),
                selectString, new QFilter[]{projectFilter, notAuditFilter});

        //1.对任务的后置任务及其后置任务进行递归，若是 任务 和 后置任务 没有前后置关系，但是有父子关系，且改变了任务开始或结束时间，还需要更新父任务
        updataAfterTaskTime(referTaskArr, task, appId);

        //2.对变动任务的父任务及父任务的父任务递归更新时间
        updateParentTaskTime(referTaskArr, task, appId);

        // Status depends on the plan dates, so it is recomputed only after both propagation steps
        // have moved them.
        updateTaskStatusByPlanTime(referTaskArr, appId);

        //3.批量保存任务
        SaveServiceHelper.save(referTaskArr);
    }
    /**
     * 递归更新变动任务的后置任务时间，必要时更新后置任务的父任务时间
     * @param referTaskArr 同项目下所有任务
     * @param currentTask 变动任务
     */
    public static void updataAfterTaskTime(DynamicObject[] referTaskArr, DynamicObject currentTask, String appId) {

        // Depth-first: each task whose predecessor is currentTask is rescheduled from
        // currentTask's dates, its parent is widened if needed, and then its own successors
        // follow. Unlike getAfterTaskIdSet it keeps no visited set, so it relies on predecessor
        // links not forming a cycle.
        for (int i = 0; i < referTaskArr.length; i++) {

            DynamicObject preTaskOfReferTask = referTaskArr[i].getDynamicObject("pretask");
            //如果前置任务为空则不做处理
            if (preTaskOfReferTask != null) {
                Object preTaskId = preTaskOfReferTask.getPkValue();
                // Compares primary keys, so the match works even when currentTask is a different
                // object instance from the array element.
                if (currentTask.getPkValue().equals(preTaskId)) {

                    updateTimeByLogicAndPreTask(referTaskArr[i], currentTask, appId);

                    // The parent is updated before recursing into successors, so the parent's span
                    // reflects this task's new dates when later tasks are processed.
                    if (needToUpdateParentTime(referTaskArr[i])) {

                        updateParentTaskTime(referTaskArr, referTaskArr[i], appId);
                    }

                    updataAfterTaskTime(referTaskArr, referTaskArr[i], appId);
                }
            }
        }

    }

    /**
     * 判断更新后的任务和父任务的时间比较，是否需要更新父任务的时间
     */

    public static boolean needToUpdateParentTime(DynamicObject currentTask) {

        // True when the parent lacks a plan start or end that the task has. Also true when all
        // four dates exist and the task starts before the parent or ends after it. A task missing
        // a date the parent has gives false.
        boolean flag = false;
        DynamicObject parentTask = currentTask.getDynamicObject("parent");
        if (parentTask != null) {

            Date afterUpdatePlanStartTime = currentTask.getDate("planstarttime");
            Date afterUpdatePlanEndTime = currentTask.getDate("planendtime");

            Date parentTaskPlanStartTime = parentTask.getDate("planstarttime");
            Date parentTaskPlanEndTime = parentTask.getDate("planendtime");

            if ((afterUpdatePlanStartTime != null && parentTaskPlanStartTime == null) || (afterUpdatePlanEndTime != null && parentTaskPlanEndTime == null)) {

                flag = true;

            } else {

                if ((afterUpdatePlanStartTime != null && parentTaskPlanStartTime != null) && (afterUpdatePlanEndTime != null && parentTaskPlanEndTime != null)
                        && (afterUpdatePlanStartTime.before(parentTaskPlanStartTime) || afterUpdatePlanEndTime.after((parentTaskPlanEndTime)))) {

                    flag = true;
                }
            }
        }

        return flag;
    }

    /**
     * 根据前置任务和逻辑关系更新当前任务时间
     * @param currentTask 当前任务
     * @param preTask 当前任务的前置任务
     */
    public static void updateTimeByLogicAndPreTask(DynamicObject currentTask, DynamicObject preTask, String appId) {
        // Sets currentTask's dates from its predecessor according to the link type. The anchor
        // date (start or end) comes from the predecessor plus the relative duration, and the other
        // end comes from absoluteduration. Each new date is checked against the nearest main-plan
        // parent before it is set. Tasks with no project, or with a link value matching none of
        // the four types, are left unchanged.
        Date planStartTime = preTask.getDate("planstarttime");
        Date planEndTime = preTask.getDate("planendtime");

        String logical = currentTask.getString("logical");
        DynamicObject project = currentTask.getDynamicObject("project");
        if (project == null) {

            return;
        }

        List<DynamicObject> calList = getCalendarList(project.getPkValue(), appId);

        int relativeduration = currentTask.getInt("relativeduration");
        // Converts the stored offset for getDateAfterAddRelativeDays. Stored 0 becomes 1, the next
        // work day after the anchor. Stored 2 becomes 3. Stored -1 becomes 0, which returns the
        // anchor itself. Stored -2 becomes -1 and then -2, which is one work day before a working
        // anchor.
        relativeduration = relativeduration + 1;
        if (relativeduration < 0) {

            //负数时再减一
            relativeduration = relativeduration - 1;
        }

        // Example: the predecessor starts on a working Monday and the stored offset is 0, so the
        // new start is Tuesday. With absoluteduration 3, the end is Tuesday plus 2 work days,
        // which is Thursday.
        if (StringUtils.equals(LogicalEnum.START_START.getValue(), logical)) {

            //开始-开始：前置任务开始时间加相对工期得到新的开始时间，再按绝对工期得到新的完成时间

            Date newAfterTaskPlanStartTime = getDateAfterAddRelativeDays(calList, planStartTime, relativeduration );
            //验证重新计算出来的时间是否在同项目主计划的时间范围内
            newCheckOutMainTaskTime(currentTask, newAfterTaskPlanStartTime, appId);
            currentTask.set("planstarttime", newAfterTaskPlanStartTime);
            //修改当前任务的结束时间
            BigDecimal absDuration = currentTask.getBigDecimal("absoluteduration");
            // Subtracting one makes the span inclusive: the start is index 0, so a duration of 3
            // ends two work days later. absoluteduration must be non-null, since intValue is
            // called on it.
            Date newAfterTaskPlanEndTime = getDateAfterAddDays(calList, newAfterTaskPlanStartTime, absDuration.intValue() - 1);

            //验证重新计算出来的时间是否在同项目主计划的时间范围内
            newCheckOutMainTaskTime(currentTask, newAfterTaskPlanEndTime, appId);
            currentTask.set("planendtime", newAfterTaskPlanEndTime);

            // Deviation is the signed inclusive count from plan end to target finish, minus one.
            // For example, plan end Wednesday and target Friday gives 3-1 = 2; equal dates give 0;
            // a target of Wednesday with plan end Friday gives -3-1 = -4. A null target gives -1.
            BigDecimal days = getDaysBetweenTwoDate(calList, newAfterTaskPlanEndTime, currentTask.getDate("aimfinishtime")).subtract(BigDecimal.ONE);
            currentTask.set("comptimedeviation", days );

        } else if (StringUtils.equals(LogicalEnum.START_FINISH.getValue(), logical)) {

            //开始-完成：前置任务开始时间加相对工期得到新的完成时间，再按绝对工期往前得到新的开始时间

            Date newAfterTaskPlanEndTime = getDateAfterAddRelativeDays(calList, planStartTime, relativeduration);
            //验证重新计算出来的时间是否在同项目主计划的时间范围内
            newCheckOutMainTaskTime(currentTask, newAfterTaskPlanEndTime, appId);
            // Start-to-finish: the predecessor's start plus the offset gives the new end, and the
            // deviation is computed from that end before the start is derived.
            currentTask.set("planendtime", newAfterTaskPlanEndTime);

            BigDecimal days = getDaysBetweenTwoDate(calList, newAfterTaskPlanEndTime, currentTask.getDate("aimfinishtime")).subtract(BigDecimal.ONE);
            currentTask.set("comptimedeviation", days );

            //修改当前任务的开始时间
            BigDecimal absDuration = currentTask.getBigDecimal("absoluteduration");
            // A negated duration walks back from the end with the end counted as day one. For
            // example, end Friday and duration 3 gives Wednesday, so Wednesday to Friday spans 3
            // work days.
            Date newAfterTaskPlanStartTime = getDateAfterAddDays(calList, newAfterTaskPlanEndTime, - absDuration.intValue());

            //验证重新计算出来的时间是否在同项目主计划的时间范围内
            newCheckOutMainTaskTime(currentTask, newAfterTaskPlanStartTime, appId);
            currentTask.set("planstarttime", newAfterTaskPlanStartTime);

        } else if (StringUtils.equals(LogicalEnum.FINISH_START.getValue(), logical)) {

            //完成-开始：前置任务完成时间加相对工期得到新的开始时间，再按绝对工期得到新的完成时间
            Date newAfterTaskPlanStartTime = getDateAfterAddRelativeDays(calList, planEndTime, relativeduration);
            //验证重新计算出来的时间是否在同项目主计划的时间范围内
            newCheckOutMainTaskTime(currentTask, newAfterTaskPlanStartTime, appId);
            // Finish-to-start: the predecessor's plan end is the anchor. For example, a
            // predecessor ending on a working Friday with stored offset 0 gives a new start on
            // Monday.
            currentTask.set("planstarttime", newAfterTaskPlanStartTime);

            //修改当前任务的结束时间
            BigDecimal absDuration = currentTask.getBigDecimal("absoluteduration");
            Date newAfterTaskPlanEndTime = getDateAfterAddDays(calList, newAfterTaskPlanStartTime, absDuration.intValue() - 1);

            //验证重新计算出来的时间是否在同项目主计划的时间范围内
            newCheckOutMainTaskTime(currentTask, newAfterTaskPlanEndTime, appId);
            currentTask.set("planendtime", newAfterTaskPlanEndTime);

            BigDecimal days = getDaysBetweenTwoDate(calList, newAfterTaskPlanEndTime, currentTask.getDate("aimfinishtime")).subtract(BigDecimal.ONE);
            currentTask.set("comptimedeviation", days );

        } else if (StringUtils.equals(LogicalEnum.FINISH_FINISH.getValue(), logical)) {

            //完成-完成：前置任务完成时间加相对工期得到新的完成时间，再按绝对工期往前得到新的开始时间
            Date newAfterTaskPlanEndTime = getDateAfterAddRelativeDays(calList, planEndTime, relativeduration);
            //验证重新计算出来的时间是否在同项目主计划的时间范围内
            newCheckOutMainTaskTime(currentTask, newAfterTaskPlanEndTime, appId);
            // Finish-to-finish: the predecessor's plan end plus the offset gives the new end, and
            // the start is derived backward from it as in start-to-finish.
            currentTask.set("planendtime", newAfterTaskPlanEndTime);

            BigDecimal days = getDaysBetweenTwoDate(calList, newAfterTaskPlanEndTime, currentTask.getDate("aimfinishtime")).subtract(BigDecimal.ONE);
            currentTask.set("comptimedeviation", days );

            //修改当前任务的开始时间
            BigDecimal absDuration = currentTask.getBigDecimal("absoluteduration");
            // Negated duration again, giving an inclusive span that ends on the new end date.
            Date newAfterTaskPlanStartTime = getDateAfterAddDays(calList, newAfterTaskPlanEndTime, - absDuration.intValue());

            //验证重新计算出来的时间是否在同项目主计划的时间范围内
            newCheckOutMainTaskTime(currentTask, newAfterTaskPlanStartTime, appId);
            currentTask.set("planstarttime", newAfterTaskPlanStartTime);

        }
    }

    /**
     * 更新变动任务和变动后置任务相关的父任务时间
     * @param referTaskArr 同项目下所有任务
     * @param currentTask 变动任务
     */
    public static void updateParentTaskTime(DynamicObject[] referTaskArr, DynamicObject currentTask, String appId) {

        //不是更新当前任务，而是更新当前任务的父任务的时间，因此得到父任务
        DynamicObject parentTask = currentTask.getDynamicObject("parent");
        // A task without a parent stops the upward walk.
        if (parentTask == null) {

            return;
        }

        for (int i = 0; i < referTaskArr.length; i++) {


            // Finds the array's copy of the parent, so the changes land on objects that are later
            // saved.
            if (parentTask.getPkValue().equals(referTaskArr[i].getPkValue())) {

                //如果当前任务业务类型是专项计划，父任务业务类型是主计划，则不更新父任务
                DynamicObject currentTaskBelongPlanType = currentTask.getDynamicObject("belongplantype");
                DynamicObject parentTaskBelongPlanType = referTaskArr[i].getDynamicObject("belongplantype");

                if (currentTaskBelongPlanType != null && parentTaskBelongPlanType != null) {

                    // A special-plan task under a main-plan parent stops the upward propagation
                    // completely, including for any higher ancestors.
                    if (StringUtils.equals( currentTaskBelongPlanType.getString("plantype"), PlanTypeEnum.MAJORPLAN.getValue())
                            &&  StringUtils.equals(parentTaskBelongPlanType.getString("plantype"), PlanTypeEnum.MAINPLAN.getValue())) {
                        return;
                    }
                }

                //得到与父任务同父任务的所有时间集合，时间集合0位置放最早的计划开始时间，1位置放最晚的计划完成时间
                List<Date> timeList = getTimeListBySameParent(parentTask, referTaskArr);
                if (timeList == null || timeList.size() == 0) {

                    // No sibling has either date, so this parent is left as it is.
                    continue;
                } else {

                    // The parent's span changes first; then its successors are rescheduled from
                    // it, and then its own parent is reconsidered.
                    updateParentTaskTimeByTime(referTaskArr[i], timeList.get(0), timeList.get(1), appId);
                    updataAfterTaskTime(referTaskArr, referTaskArr[i], appId);
                    updateParentTaskTime(referTaskArr, referTaskArr[i], appId);
                }
            }
        }

    }

    private static List<Date> getTimeListBySameParent(DynamicObject parentTask, DynamicObject[] referTaskArr) {

        // Returns [earliest start, latest end] over the tasks whose parent is parentTask, or an
        // empty list when none of them has either date. For example, children Mon–Wed and Tue–Fri
        // give [Mon, Fri]. Either element can be null when children carry only the other kind of
        // date.
        List<Date> timeList = new ArrayList<>();
        boolean changeFlag = false;
        Date firstStartTime = null;
        Date lastEndTime = null;
        for (int i = 0; i < referTaskArr.length; i++) {

            DynamicObject parentTaskOfReferTask = referTaskArr[i].getDynamicObject("parent");
            if (parentTaskOfReferTask != null) {

                Object parentId = parentTaskOfReferTask.getPkValue();
                if (parentTask.getPkValue().equals(parentId)) {

                    Date planStartTime = referTaskArr[i].getDate("planstarttime");
                    Date planEndTime = referTaskArr[i].getDate("planendtime");
                    if (planStartTime != null) {
                        if (firstStartTime == null || planStartTime.before(firstStartTime)) {

                            firstStartTime = planStartTime;
                            changeFlag = true;
                        }
                    }
                    if (planEndTime != null) {
                        if (lastEndTime == null || planEndTime.after(lastEndTime)) {

                            lastEndTime = planEndTime;
                            changeFlag = true;
                        }
                    }
                }
            }
        }
        if (changeFlag) {

            timeList.add(firstStartTime);
            timeList.add(lastEndTime);
        }
        return timeList;
    }

    /**
     * 根据时间范围更新父任务的开始结束时间
     */
    public static void updateParentTaskTimeByTime(DynamicObject parentTask, Date startTime, Date endTime, String appId) {
        // Sets the parent's span, fills a missing target finish with the new end, and recomputes
        // the inclusive duration and the deviation. For example, Monday to Friday with no target
        // gives target Friday, duration 5 and deviation 1-1 = 0. A parent without a project is
        // left unchanged.
        DynamicObject project = parentTask.getDynamicObject("project");
        if (project == null) {

            return;
        } else {

            List<DynamicObject> calList = getCalendarList(project.getPkValue(), appId);
            parentTask.set("planstarttime", startTime);
            parentTask.set("planendtime", endTime);

            Date parentAimEndTime = parentTask.getDate("aimfinishtime");
            //如果父任务目标完成时间为空，则设置为和计划结束时间相同的时间
            if (parentAimEndTime == null) {

                parentTask.set("aimfinishtime", endTime);
            }

            // A null start or end makes getDaysBetweenTwoDate return zero, so the duration becomes
            // 0.
            BigDecimal absDays = getDaysBetweenTwoDate(calList, startTime, endTime);
            parentTask.set("absoluteduration", absDays);

            BigDecimal days = getDaysBetweenTwoDate(calList, endTime, parentTask.getDate("aimfinishtime")).subtract(BigDecimal.ONE);
            parentTask.set("comptimedeviation", days );

        }
    }
    /**
     * 更新父任务的开始结束时间  传入父任务
     * @param parentTask 父任务
     * @param currentTask 更新后的当前任务
     */
    public static void updateParentTaskTimeByCurrentTask(DynamicObject parentTask, DynamicObject currentTask, String appId) {

        // Only widens the parent. An earlier child start moves the parent start and shifts its end
        // to keep the parent's absoluteduration. A later child end moves the parent end, fills a
        // missing target finish, and recomputes duration and deviation.
        DynamicObject project = currentTask.getDynamicObject("project");
        if (project == null) {

            return;
        }


        List<DynamicObject> calList = getCalendarList(project.getPkValue(), appId);

        Date afterUpdatePlanStartTime = currentTask.getDate("planstarttime");
        Date afterUpdatePlanEndTime = currentTask.getDate("planendtime");
        // Both parent dates are read before any change, so the end-date check below compares
        // against the parent end as it was on entry, not the end shifted by the start block.
        Date parentTaskPlanStartTime = parentTask.getDate("planstarttime");
        Date parentTaskPlanEndTime = parentTask.getDate("planendtime");

        if (afterUpdatePlanStartTime != null) {
            if (parentTaskPlanStartTime == null || afterUpdatePlanStartTime.before(parentTaskPlanStartTime)) {

                parentTask.set("planstarttime", afterUpdatePlanStartTime);

                //修改父任务的结束时间
                BigDecimal absDuration = parentTask.getBigDecimal("absoluteduration");
                // Inclusive span: a parent duration of 4 starting on a working Monday ends on
                // Thursday.
                Date newAfterTaskPlanEndTime = getDateAfterAddDays(calList, afterUpdatePlanStartTime, absDuration.intValue() - 1);

                parentTask.set("planendtime", newAfterTaskPlanEndTime);

                BigDecimal days = getDaysBetweenTwoDate(calList, newAfterTaskPlanEndTime, parentTask.getDate("aimfinishtime")).subtract(BigDecimal.ONE);
                parentTask.set("comptimedeviation", days );

            }
        }
        if (afterUpdatePlanEndTime != null) {
            if (parentTaskPlanEndTime == null || afterUpdatePlanEndTime.after(parentTaskPlanEndTime)) {

                parentTask.set("planendtime", afterUpdatePlanEndTime);

                //如果父任务目标完成时间为空，则设置为和计划结束时间相同的时间
                Date parentAimEndTime = parentTask.getDate("aimfinishtime");
                if (parentAimEndTime == null) {

                    parentTask.set("aimfinishtime", afterUpdatePlanEndTime);
                }
                BigDecimal days = getDaysBetweenTwoDate(calList, afterUpdatePlanEndTime, parentTask.getDate("aimfinishtime")).subtract(BigDecimal.ONE);
                parentTask.set("comptimedeviation", days );

                Date afterTaskPlanStartTime = parentTask.getDate("planstarttime");
                // Duration is recounted from the parent's current start, which the first block may
                // already have moved, to the new end.
                BigDecimal absDuration = getDaysBetweenTwoDate(calList, afterTaskPlanStartTime, afterUpdatePlanEndTime);
                parentTask.set("absoluteduration", absDuration);
            }
        }
    }
    /**
     * 项目日历设置变动后，重新计算项目下所有未完成任务的时间
     * @param projectId 项目主键，为"0"时取所有挂在项目下的任务
     * @param prior 1:按绝对工期重算完成时间，其他:按计划时间重算绝对工期
     */

    private static List<DynamicObject> updateAllTaskEndTimeByProjectWhenCalChange(Object projectId, int prior, String appId) {
        // Loads the tasks whose status is neither "C" nor "B". A projectId of "0" selects every
        // task that has a project; any other value selects that project's tasks. One calendar
        // list, looked up with the given projectId, serves all loaded tasks. Every loaded task is
        // returned.
        List<String> statusList = new ArrayList<>();
        statusList.add("C");
        statusList.add("B");

        QFilter statusFilter = new QFilter("status", QCP.not_in, statusList);
        List<DynamicObject> afterUpdateEndTimeTaskList = new ArrayList<>();


        DynamicObject[] taskArr = null;
        // Compared as text, so both a numeric 0 and the string "0" select the all-projects branch.
        if (projectId != null && StringUtils.equals(projectId.toString(), "0")) {
            QFilter isProjectFilter = new QFilter("project", QCP.not_equals, 0L);
            taskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "task"), "id,level,parent,pretask,project,belongplantype,completionstatus,planstarttime,planendtime,aimfinishtime,absoluteduration,logical,relativeduration,comptimedeviation", new QFilter[]{isProjectFilter, statusFilter});

        } else {
            QFilter projectFilter = new QFilter("project", QCP.equals, projectId);
            taskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "task"), "id,level,parent,pretask,project,belongplantype,completionstatus,planstarttime,planendtime,aimfinishtime,absoluteduration,logical,relativeduration,comptimedeviation", new QFilter[]{projectFilter, statusFilter});

        }

        List<DynamicObject> calList = getCalendarList(projectId, appId);
        if (prior == 1) {

            for (DynamicObject task : taskArr) {
                Date planStartTime = task.getDate("planstarttime");
                BigDecimal absoluteDuration = task.getBigDecimal("absoluteduration");
                // A null plan start yields a null end, because getDateAfterAddDays returns null
                // before the calendar is examined.
                Date planEndTime = getDateAfterAddDays(calList, planStartTime, absoluteDuration.intValue() - 1);

                task.set("planendtime", planEndTime);

                //根据计算出来的计划完成时间和目标完成时间计算出偏差
                Date aimEndTime = task.getDate("aimfinishtime");
                // Deviation uses the same signed inclusive count minus one as the single-task
                // updates.
                BigDecimal compTimeDeviation = getDaysBetweenTwoDate(calList, planEndTime, aimEndTime).subtract(BigDecimal.ONE);

                task.set("comptimedeviation", compTimeDeviation);

                afterUpdateEndTimeTaskList.add(task);

            }
        } else {

            for (DynamicObject task : taskArr) {
                Date planStartTime = task.getDate("planstarttime");
                Date planEndTime = task.getDate("planendtime");

                // The other mode keeps the plan dates and recounts the inclusive work days between
                // them.
                BigDecimal absDuration = getDaysBetweenTwoDate(calList, planStartTime, planEndTime);

                task.set("absoluteduration", absDuration);

                afterUpdateEndTimeTaskList.add(task);

            }

        }


        return afterUpdateEndTimeTaskList;
    }

    /**
     * Same two modes as updateAllTaskEndTimeByProjectWhenCalChange, but each task resolves the
     * calendar of its own project. Tasks without a project are left out of the returned list, so
     * callers do not save them.
     */
    private static List<DynamicObject> updateAllTaskEndTime(DynamicObject[] taskArr, int prior, String appId) {
        List<DynamicObject> afterUpdateEndTimeTaskList = new ArrayList<>();


        if (prior == 1) {

            for (DynamicObject task : taskArr) {
                Date planStartTime = task.getDate("planstarttime");
                BigDecimal absoluteDuration = task.getBigDecimal("absoluteduration");

                DynamicObject project = task.getDynamicObject("project");
                if (project != null) {

                    List<DynamicObject> calList = getCalendarList(project.getPkValue(), appId);
                    Date planEndTime = getDateAfterAddDays(calList, planStartTime, absoluteDuration.intValue() - 1);

                    task.set("planendtime", planEndTime);



                    Date aimEndTime = task.getDate("aimfinishtime");
                    BigDecimal compTimeDeviation = getDaysBetweenTwoDate(calList, planEndTime, aimEndTime).subtract(BigDecimal.ONE);

                    task.set("comptimedeviation", compTimeDeviation);

                    afterUpdateEndTimeTaskList.add(task);
                }

            }
        } else {

            for (DynamicObject task : taskArr) {
                Date planStartTime = task.getDate("planstarttime");
                Date planEndTime = task.getDate("planendtime");

                DynamicObject project = task.getDynamicObject("project");
                if (project != null) {

                    List<DynamicObject> calList = getCalendarList(project.getPkValue(), appId);
                    BigDecimal absDuration = getDaysBetweenTwoDate(calList, planStartTime, planEndTime);

                    task.set("absoluteduration", absDuration);

                    afterUpdateEndTimeTaskList.add(task);
                }
            }

        }


        return afterUpdateEndTimeTaskList;
    }

    /**
     * 项目或者默认项目日历设置变动后，更新该项目下所有任务的时间
     * @param prior 2:只重算绝对工期，其他:重算完成时间并联动后置任务和父任务
     */
    public static void updateTimeWhenCalChange (Object projectId, int prior, String appId) {

        // For prior 1, ends are recomputed from durations; any other value recounts durations from
        // the dates.
        List<DynamicObject> afterUpdateEndTimeTaskList = updateAllTaskEndTimeByProjectWhenCalChange(projectId, prior, appId);
        DynamicObject[] afterUpdateEndTimeTaskArr =  afterUpdateEndTimeTaskList.toArray(new DynamicObject[afterUpdateEndTimeTaskList.size()]);

        // Prior 2 saves the recounted durations without propagation. Every other value goes on to
        // reschedule successors and parents.
        if (prior == 2) {

            SaveServiceHelper.save(afterUpdateEndTimeTaskArr);
            return;
        } else {
            // Each task in turn propagates over the shared array, so later iterations see dates
            // already moved by earlier ones.
            for (int i = 0; i < afterUpdateEndTimeTaskList.size(); i++) {

                updataAfterTaskTime(afterUpdateEndTimeTaskArr, afterUpdateEndTimeTaskArr[i], appId);
                updateParentTaskTime(afterUpdateEndTimeTaskArr, afterUpdateEndTimeTaskArr[i], appId);
            }
        }

        SaveServiceHelper.save(afterUpdateEndTimeTaskArr);
    }

    /**
     * 部门日历设置变动后，更新该部门及未设置日历的下级部门的任务时间
     */

    public static void updateTimeWhenOrgCalChange (Object orgId, int prior, String appId) {

        // The organization's own tasks are updated first. Then each direct child organization
        // without its own calendar record is handled the same way, recursively. A child that has
        // its own calendar is skipped, along with everything beneath it.
        updateTimeByOrg(Long.valueOf(String.valueOf(orgId)), prior, appId);

        List<Long> orgList = new ArrayList<>();
        orgList.add(Long.valueOf(String.valueOf(orgId)));
        // One level of children only; deeper levels are reached through the recursion below.
        List<Long> directSubOrgList = OrgUnitServiceHelper.getSubOrgLimitLevel(orgList, 1, false);


        if (directSubOrgList != null && !directSubOrgList.isEmpty()) {

            //再筛选出未设置部门日历的组织，去更新任务时间
            List<Long> noCalOrgList = new ArrayList<>();
            for (Long directSubOrg : directSubOrgList) {

                QFilter orgFilter = new QFilter("org", QCP.equals, directSubOrg);
                // Any calendar record bound to the child, individualized or not, counts as having
                // a calendar.
                boolean isExist = QueryServiceHelper.exists(appId + "_projworkcalendarset", new QFilter[]{orgFilter});
                if (isExist == false) {

                    noCalOrgList.add(directSubOrg);
                }
            }

            //再更新下级部门里没有设置组织日历的部门下任务时间
            for (Long noCalOrg : noCalOrgList) {

                updateTimeWhenOrgCalChange(noCalOrg, prior, appId);
            }
        }
    }

    /**
     * Collects the entry ids for this organization, then recomputes their times with the
     * organization calendar chain.
     */
    private static void updateTimeByOrg(Long orgId, int prior, String appId) {

        //1.取该组织下所要更新时间的任务集合taskIdSet
        Set<Object> taskIdSet = getTaskIdSetByOrgId(orgId, appId);

        //2.循环更新所有该组织下的任务时间
        updateDeptTaskTime(taskIdSet, prior, orgId, appId);
    }

    /**
     * 更新组织下的任务时间
     */
    public static void updateDeptTaskTime(Set<Object> taskIdSet, int prior, Long orgId, String appId) {


        //1.更新组织下的所有任务时间
        DynamicObject[] taskArr =BusinessDataServiceHelper.load(taskIdSet.toArray(), MetaDataUtil.getDT(appId, "task"));
        // Full task objects are loaded by id. The organization calendar chain is looked up again
        // in each per-task call below.
        List<DynamicObject> afterUpdateEndTimeTaskList = new ArrayList<>();

        if (prior == 1) {

            //根据绝对工期更新所有任务时间
            for (DynamicObject task : taskArr) {
                Date planStartTime = task.getDate("planstarttime");
                BigDecimal absoluteDuration = task.getBigDecimal("absoluteduration");

                // Throws when orgId is null. A null plan start gives a null end.
                Date planEndTime = getDateAfterAddDaysByOrg(orgId, planStartTime, absoluteDuration.intValue() -1, appId);

                task.set("planendtime", planEndTime);

                //根据计算出来的计划完成时间和目标完成时间计算出偏差
                Date aimEndTime = task.getDate("aimfinishtime");
                // Deviation uses the organization calendar instead of a project calendar.
                BigDecimal compTimeDeviation = getDaysBetweenTwoDateByOrg(orgId, planEndTime, aimEndTime, appId).subtract(BigDecimal.ONE);

                task.set("comptimedeviation", compTimeDeviation);

                afterUpdateEndTimeTaskList.add(task);
            }
        } else {

            for (DynamicObject task : taskArr) {
                Date planStartTime = task.getDate("planstarttime");
                Date planEndTime = task.getDate("planendtime");

                BigDecimal absDuration = getDaysBetweenTwoDateByOrg(orgId, planStartTime, planEndTime, appId);

                task.set("absoluteduration", absDuration);

                afterUpdateEndTimeTaskList.add(task);
            }

        }


        //2.保存所有任务
        SaveServiceHelper.save(afterUpdateEndTimeTaskList.toArray(new DynamicObject[afterUpdateEndTimeTaskList.size()]));

    }


    /**
     * 默认项目日历设置时间发生变化，更新未设置项目日历的项目任务和各个组织的任务时间
     */

    public static void updateTimeWhenDefaultCalChange(int prior, String appId) {

        //更新未设置项目日历的项目任务
        updateProjectTaskTime(prior, appId);

        //从根组织开始递归，找到无组织日历情况下向下递归更新
        Long rootOrg = OrgUnitServiceHelper.getRootOrgId();
        // Walks down from the root organization. The root's tasks are always updated, and children
        // follow only where they lack their own calendar.
        updateTimeWhenOrgCalChange(rootOrg, prior, appId);

    }

    /**
     * 默认项目日历变化，更新未设置项目日历的项目下的任务时间
     */

    public static void updateProjectTaskTime(int prior, String appId) {

        // Targets the tasks of projects with no calendar record at all, which therefore schedule
        // on the default calendar. Tasks with status "C" or "B" are excluded.
        List<String> statusList = new ArrayList<>();
        statusList.add("C");
        statusList.add("B");

        QFilter statusFilter = new QFilter("status", QCP.not_in, statusList);
        // Any calendar record with a non-zero project marks that project as having its own
        // calendar.
        DynamicObject[] projCalArr = BusinessDataServiceHelper.load(appId + "_projworkcalendarset", "id,project", new QFilter[]{new QFilter("project", QCP.not_equals, 0L)});
        Set<Object> hasCalProjectIdSet = new HashSet<>();
        for (DynamicObject projCal : projCalArr) {

            DynamicObject project = projCal.getDynamicObject("project");
            if (project != null) {

                hasCalProjectIdSet.add(project.getPkValue());
            }

        }
        //该项目下所有任务设置（无项目日历，有默认项目日历）
        QFilter projectNotInCalFilter = new QFilter("project", QCP.not_in, hasCalProjectIdSet);

        QFilter projectNotNullFilter = new QFilter("project", QCP.not_equals, 0L);

        DynamicObject[] taskArr  = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "task"),
                "id,level,parent,pretask,project,belongplantype,completionstatus,planstarttime,planendtime,absoluteduration,logical,relativeduration,comptimedeviation,aimfinishtime", new QFilter[]{projectNotInCalFilter, projectNotNullFilter, statusFilter});

        // Each task resolves its project's calendar, which for these projects is the default set.
        List<DynamicObject> afterUpdateEndTimeTaskList = updateAllTaskEndTime(taskArr, prior, appId);
        DynamicObject[] afterUpdateEndTimeTaskArr =  afterUpdateEndTimeTaskList.toArray(new DynamicObject[afterUpdateEndTimeTaskList.size()]);

        // Prior 2 only saves the recounted durations; other values also propagate over the same
        // array before saving.
        if (prior == 2) {

            SaveServiceHelper.save(afterUpdateEndTimeTaskArr);
            return;
        } else {

            //2.同项目任务时间更新
            for (int i = 0; i < afterUpdateEndTimeTaskList.size(); i++) {

                updataAfterTaskTime(afterUpdateEndTimeTaskArr, afterUpdateEndTimeTaskArr[i], appId);
                updateParentTaskTime(afterUpdateEndTimeTaskArr, afterUpdateEndTimeTaskArr[i], appId);
            }
        }

        SaveServiceHelper.save(afterUpdateEndTimeTaskArr);
    }


    public static Set<Object> getTaskIdSetByOrgId(Object orgId, String appId) {

        // Collects entry ids from two plan entities whose billstatus is not "C". From
        // department-plan entries it takes those with no related task and no project. From
        // person-plan entries it takes those that do have a related task. The returned ids are
        // entry keys, which updateDeptTaskTime then loads as tasks.
        Set<Object> taskIdSet = new HashSet<>();
        QFilter orgFilter = null;
        if (StringUtils.isNotBlank(orgId)) {

            orgFilter = new QFilter("org", QCP.equals, Long.parseLong(String.valueOf(orgId)));

        }

        QFilter billStatusFilter = new QFilter("billstatus", QCP.not_equals, "C");
        DynamicObject[] deptPlanArr = BusinessDataServiceHelper.load(appId + "_" + "deptplan",
                "id,org,billstatus,taskentity,taskentity.relationtask,taskentity.taskprojecttx",
                new QFilter[]{billStatusFilter, orgFilter});
        if (deptPlanArr != null && deptPlanArr.length > 0) {

            for (DynamicObject deptPlan : deptPlanArr) {

                DynamicObjectCollection taskEntryCol =  deptPlan.getDynamicObjectCollection("taskentity");
                if (taskEntryCol != null && !taskEntryCol.isEmpty()) {

                    for (DynamicObject taskEntry : taskEntryCol) {

                        if (taskEntry.get("relationtask") == null) {
                            DynamicObject project =  taskEntry.getDynamicObject("taskprojecttx");
                            if (project == null) {

                                taskIdSet.add(taskEntry.getPkValue());
                            }
                        }
                    }
                }
            }
        }
        DynamicObject[] presonPlanArr = BusinessDataServiceHelper.load(appId + "_" + "personplan", "id,org,billstatus,entryentity,entryentity.relationtask", new QFilter[]{billStatusFilter, orgFilter});
        if (presonPlanArr != null && presonPlanArr.length > 0) {

            for (DynamicObject personPlan : presonPlanArr) {

                DynamicObjectCollection taskEntryCol =  personPlan.getDynamicObjectCollection("entryentity");
                if (taskEntryCol != null && !taskEntryCol.isEmpty()) {

                    for (DynamicObject dynamicObject : taskEntryCol) {

                        if (dynamicObject.getDynamicObject("relationtask") != null) {

                            taskIdSet.add(dynamicObject.getPkValue());
                        }
                    }
                }
            }
        }

        return taskIdSet;
    }



    /**
     * 获取后置任务、后置任务的后置任务等任务的 和 父任务 及父任务父任务的 id集合，用于验证是否数据有联动关系
     */

    public static Set<Object> getParentAndAfterTaskIdSet(DynamicObject currentTask, String appId) {

        // Gathers the ids of every task that propagation from currentTask could touch: successors
        // found transitively, and parents found transitively, each with their own successors and
        // parents. It loads the project's tasks with no status filter. idSet doubles as the
        // visited set, so each id is added once.
        Set<Object> idSet = new HashSet<>();
        DynamicObject project = currentTask.getDynamicObject("project");
        QFilter projectFilter = null;
        if (project != null) {
            projectFilter = new QFilter("project", QCP.equals, project.getPkValue());
        }
        //同项目下的所有任务
        DynamicObject[] sameProjectTaskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "task"), "id,name,parent,pretask", new QFilter[]{projectFilter});

        // Successors are gathered first; parents reached through them are added as they are found,
        // and the parent walk then skips ids already present.
        getAfterTaskIdSet(sameProjectTaskArr, idSet, currentTask);
        getParentIdSet(sameProjectTaskArr, idSet, currentTask);

        return idSet;

    }

    /**
     * Adds the parent once, then its successors, then its own parent. The contains check stops
     * repeated visits.
     */
    private static void getParentIdSet(DynamicObject[] referTaskArr, Set<Object> idSet, DynamicObject currentTask) {

        DynamicObject parentTask = currentTask.getDynamicObject("parent");
        if (parentTask == null) {

            return;
        }

        for (int i = 0; i < referTaskArr.length; i++) {

            if  (parentTask.getPkValue().equals(referTaskArr[i].getPkValue()) && !idSet.contains(referTaskArr[i].getPkValue())) {

                idSet.add(referTaskArr[i].getPkValue());
                //再递归父任务的后置任务
                getAfterTaskIdSet(referTaskArr, idSet, referTaskArr[i]);

                DynamicObject parentOfParentTask = referTaskArr[i].getDynamicObject("parent");
                if (parentOfParentTask != null) {

                    //递归父任务
                    getParentIdSet(referTaskArr, idSet, referTaskArr[i]);
                }
            }
        }
    }

    /**
     * Adds each unseen direct successor, then that successor's parents, then its successors.
     */
    private static void getAfterTaskIdSet(DynamicObject[] referTaskArr, Set<Object> idSet, DynamicObject currentTask) {

        for (int i = 0; i < referTaskArr.length; i++) {

            DynamicObject preTaskOfReferTask = referTaskArr[i].getDynamicObject("pretask");
            //如果前置任务为空则不做处理
            if (preTaskOfReferTask != null) {
                Object preTaskId = preTaskOfReferTask.getPkValue();
                if (currentTask.getPkValue().equals(preTaskId) && !idSet.contains(referTaskArr[i].getPkValue())) {

                    idSet.add(referTaskArr[i].getPkValue());

                    DynamicObject parentOfAfterTask = referTaskArr[i].getDynamicObject("parent");
                    if (parentOfAfterTask != null) {

                        //递归后置任务的父任务
                        getParentIdSet(referTaskArr, idSet, referTaskArr[i]);
                    }
                    // A task already in idSet is not followed again, so a cycle of links ends.
                    getAfterTaskIdSet(referTaskArr, idSet, referTaskArr[i]);
                }
            }
        }
    }

    /**
     * 任务被删除时，若其他任务将该任务作为前置任务，需要清空其前置任务和逻辑关系
     * @param taskId 被删除的任务主键
     */
    public static void cleanPreTaskAndLogicalWhereDelTask(Object taskId, String appId) {

        // Only direct successors of the deleted task are loaded. Their predecessor and link type
        // are both cleared and saved together.
        QFilter preTaskFilter = new QFilter("pretask", QCP.equals, taskId);
        DynamicObject[] taskArr  = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "task"),
                "id,name,pretask,logical", new QFilter[]{preTaskFilter});

        if (taskArr != null && taskArr.length > 0) {

            for (int i = 0; i < taskArr.length; i++) {

                taskArr[i].set("pretask", null);
                taskArr[i].set("logical", null);
            }
            SaveServiceHelper.save(taskArr);
        }
    }


    /**
     * 清空父任务的前置任务和逻辑关系；专项计划任务的父任务为主计划任务时不处理
     */
    public static void cleanParentPreTaskAndlogical(DynamicObject task, String appId) {
        // belongplantype must be present on the task, since getString is called on it without a
        // null check.
        DynamicObject belongPlanType = task.getDynamicObject("belongplantype");
        String planType = belongPlanType.getString("plantype");

        DynamicObject parent = task.getDynamicObject("parent");

        if (parent != null) {

            // Reloads the parent fully so its current predecessor and link type are checked, not
            // the values carried by the reference.
            DynamicObject newParent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), MetaDataUtil.getEntityId(appId, "task"));
            DynamicObject parentBelongPlanType = newParent.getDynamicObject("belongplantype");
            String parentPlanType = parentBelongPlanType.getString("plantype");

            if(StringUtils.equals(planType, PlanTypeEnum.MAJORPLAN.getValue()) && StringUtils.equals(parentPlanType,PlanTypeEnum.MAINPLAN.getValue())) {

                return;
            }

            // The save happens only when something is cleared, so a parent with no links is not
            // written.
            if (newParent.get("pretask") != null || StringUtils.isNotBlank(newParent.getString("logical"))) {

                newParent.set("pretask", null);
                newParent.set("logical", null);
                SaveServiceHelper.save(new DynamicObject[]{newParent});
            }
        }

    }

    /**
     * Merges the date entries of the listed calendars and sorts them by work date. An
     * individualized calendar's entries are all kept. Another calendar's entry is dropped only if
     * an individualized calendar earlier in the list already has that exact date. For example, an
     * individualized Saturday marked as work hides the default calendar's Saturday marked off.
     * Non-working entries stay in the list, and callers filter by datetype.
     */
    public static List<DynamicObject> getCalendarDetailList (List<DynamicObject> calList) {

        List<DynamicObject> projectCalendarDetailList = new ArrayList<>();
        Set<Object> individuationDate = new HashSet<>();

        for (int i  = 0; i < calList.size(); i++) {

            DynamicObject projectCalendar = calList.get(i);
            boolean isIndividuation = projectCalendar.getBoolean("isindividuation");
            if (isIndividuation == true) {
                DynamicObjectCollection dateEntry = projectCalendar.getDynamicObjectCollection("dateentry");

                for (DynamicObject dynamicObject : dateEntry) {

                    Date workDate = dynamicObject.getDate("workdate");
                    // Dates are matched with Date equality, which is exact to the millisecond.
                    individuationDate.add(workDate);
                    projectCalendarDetailList.add(dynamicObject);

                }
            } else {
                DynamicObjectCollection dateEntry = projectCalendar.getDynamicObjectCollection("dateentry");
                for (DynamicObject dynamicObject : dateEntry) {

                    Date workDate = dynamicObject.getDate("workdate");
                    if (!individuationDate.contains(workDate)) {

                        projectCalendarDetailList.add(dynamicObject);
                    }
                }
            }
        }

        // Every entry must have a non-null work date, or the comparator throws. Collections.sort
        // is stable, so entries with the same date keep their insertion order.
        Collections.sort(projectCalendarDetailList, new Comparator<DynamicObject>(){
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                Date date1 = o1.getDate("workdate");
                Date date2 = o2.getDate("workdate");
                if(date1.after(date2)) {
                    return 1;
                }
                if(date1.equals(date2)) {
                    return 0;
                }
                return -1;
            }
        });
        return projectCalendarDetailList;
    }

    /**
     * Returns midnight on day 1 of the calendar's start month, in the default time zone, from the
     * organization's calendar or its fallbacks.
     */
    public static Calendar getFirstDayByOrg(Object orgId, String appId) {

        if (orgId != null) {
            DynamicObject orgWorkCal = getOrgCalHead(orgId, appId);
            if (orgWorkCal == null) {
                throw new KDBizException(ResManager.loadKDString("本级和上级均未设置部门日历，也未设置默认项目日历。",
                        "TaskUtil_21", "pccs-placs-business"));
            }
            int yearFrom = orgWorkCal.getInt("expiringyearfrom");
            int monthFrom = orgWorkCal.getInt("expiringmonthfrom");
            Calendar firstDay = Calendar.getInstance();
            // Calendar months start at 0, so a stored month of 3 becomes index 2, which is March.
            firstDay.set(yearFrom, monthFrom - 1, 1, 0, 0, 0);
            firstDay.set(Calendar.MILLISECOND, 0);
            return firstDay;
        } else {

            throw new KDBizException(ResManager.loadKDString("请填写“部门”。",
                    "TaskUtil_22", "pccs-placs-business"));
        }
    }

    /**
     * Returns the organization's non-individualized calendar header if it exists. Otherwise it
     * climbs to the first superior, and at the top of the chain it takes the non-individualized
     * default-version record. It can return null.
     */
    private static DynamicObject getOrgCalHead(Object orgId, String appId) {
        String selectCalString = "id,expiringyearfrom,expiringmonthfrom,expiringyearto,expiringmonthto";
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId.toString()));

        QFilter isIndividuationFilter = new QFilter("isindividuation", QCP.equals, "0");

        DynamicObject orgWorkCal = BusinessDataServiceHelper.loadSingle(appId + "_projworkcalendarset",
                selectCalString, new QFilter[]{orgFilter, isIndividuationFilter});

        if (orgWorkCal == null) {
            List<Long> supOrg = OrgUnitServiceHelper.getSuperiorOrgs("15", Long.parseLong(orgId.toString()));
            // The same stop rule as getCalListByOrg: no superior, or a first id of 0, ends the
            // climb.
            if (supOrg != null && supOrg.size() > 0 && supOrg.get(0) != 0) {

                return getOrgCalHead(supOrg.get(0), appId);
            } else {
                //取默认版本
                QFilter defaultVersionFilter = new QFilter("version", QCP.equals, "default");
                orgWorkCal = BusinessDataServiceHelper.loadSingle(appId + "_projworkcalendarset",
                        selectCalString, new QFilter[]{defaultVersionFilter, isIndividuationFilter});


                return orgWorkCal;
            }

        } else {
            return orgWorkCal;
        }


    }

    /**
     * Returns midnight on the last day of the calendar's end month, using the same organization
     * lookup as getFirstDayByOrg.
     */
    public static Calendar getEndDayByOrg(Object orgId, String appId) {

        if (orgId != null) {

            DynamicObject orgWorkCal = getOrgCalHead(orgId, appId);
            if (orgWorkCal == null) {
                throw new KDBizException(ResManager.loadKDString("本级和上级均未设置部门日历，也未设置默认项目日历。",
                        "TaskUtil_21", "pccs-placs-business"));
            }
            int yearTo = orgWorkCal.getInt("expiringyearto");
            int monthTo = orgWorkCal.getInt("expiringmonthto");
            Calendar endDay = Calendar.getInstance();
            // Setting day 1 first makes getActualMaximum read the target month's length. Without
            // it, today's day number could roll the lenient calendar into the next month. For
            // example, month 2 in a leap year gives 29.
            endDay.set(yearTo, monthTo - 1, 1, 0, 0, 0);
            endDay.set(yearTo, monthTo - 1, endDay.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);
            endDay.set(Calendar.MILLISECOND, 0);
            return endDay;
        } else {

            throw new KDBizException(ResManager.loadKDString("部门不能为空", "TaskUtil_7", "pccs-placs-business"));
        }
    }

    /**
     * Uses the project's non-individualized header, or the default header when there is none, and
     * throws if neither exists.
     */
    public static Calendar getFirstDayByProject(Object projectId, String appId) {
        String selectString = "id,expiringyearfrom,expiringmonthfrom,expiringyearto,expiringmonthto";
        if (projectId != null) {

            QFilter projectFilter = new QFilter("project", QCP.equals, projectId);
            QFilter isIndividuationFilter = new QFilter("isindividuation", QCP.equals, "0");

            DynamicObject projWorkCal = BusinessDataServiceHelper.loadSingle(appId + "_projworkcalendarset",
                    selectString, new QFilter[]{projectFilter, isIndividuationFilter});
            if (projWorkCal == null) {

                //取默认版本
                QFilter defaultVersionFilter = new QFilter("version", QCP.equals, "default");
                projWorkCal = BusinessDataServiceHelper.loadSingle(appId + "_projworkcalendarset",
                        selectString, new QFilter[]{defaultVersionFilter, isIndividuationFilter});

                if (projWorkCal == null) {
                    throw new KDBizException(ResManager.loadKDString("未设置项目日历以及默认项目日历。", "TaskUtil_17",
                            "pccs-placs-business"));
                } else {
                    int yearFrom = projWorkCal.getInt("expiringyearfrom");
                    int monthFrom = projWorkCal.getInt("expiringmonthfrom");
                    Calendar firstDay = Calendar.getInstance();
                    firstDay.set(yearFrom, monthFrom - 1, 1, 0, 0, 0);
                    firstDay.set(Calendar.MILLISECOND, 0);
                    return firstDay;
                }
            } else {
                int yearFrom = projWorkCal.getInt("expiringyearfrom");
                int monthFrom = projWorkCal.getInt("expiringmonthfrom");
                Calendar firstDay = Calendar.getInstance();
                firstDay.set(yearFrom, monthFrom - 1, 1, 0, 0, 0);
                firstDay.set(Calendar.MILLISECOND, 0);
                return firstDay;
            }
        } else {

            throw new KDBizException(ResManager.loadKDString("项目不能为空", "TaskUtil_3", "pccs-placs-business"));
        }
    }

    /**
     * Like getFirstDayByProject, but without a project header it uses the organization chain,
     * which itself ends at the default header. orgId must not be null on that path, since
     * getOrgCalHead calls toString on it.
     */
    public static Calendar getFirstDayByProAndOrg(Object projectId, Object orgId, String appId) {
        String selectString = "id,expiringyearfrom,expiringmonthfrom,expiringyearto,expiringmonthto";
        if (projectId != null) {

            QFilter projectFilter = new QFilter("project", QCP.equals, projectId);
            QFilter isIndividuationFilter = new QFilter("isindividuation", QCP.equals, "0");

            DynamicObject projWorkCal = BusinessDataServiceHelper.loadSingle(appId + "_projworkcalendarset",
                    selectString, new QFilter[]{projectFilter, isIndividuationFilter});
            if (projWorkCal == null) {

                projWorkCal =  getOrgCalHead(orgId, appId);

                if (projWorkCal == null) {
                    throw new KDBizException(ResManager.loadKDString("本级和上级均未设置部门日历，也未设置默认项目日历。",
                            "TaskUtil_21", "pccs-placs-business"));
                } else {
                    int yearFrom = projWorkCal.getInt("expiringyearfrom");
                    int monthFrom = projWorkCal.getInt("expiringmonthfrom");
                    Calendar firstDay = Calendar.getInstance();
                    firstDay.set(yearFrom, monthFrom - 1, 1, 0, 0, 0);
                    firstDay.set(Calendar.MILLISECOND, 0);
                    return firstDay;
                }
            } else {
                int yearFrom = projWorkCal.getInt("expiringyearfrom");
                int monthFrom = projWorkCal.getInt("expiringmonthfrom");
                Calendar firstDay = Calendar.getInstance();
                firstDay.set(yearFrom, monthFrom - 1, 1, 0, 0, 0);
                firstDay.set(Calendar.MILLISECOND, 0);
                return firstDay;
            }
        } else {

            throw new KDBizException(ResManager.loadKDString("项目不能为空", "TaskUtil_3", "pccs-placs-business"));
        }
    }
    /**
     * End-month counterpart of getFirstDayByProject, using the same lookup order and the last day
     * of the end month.
     */
    public static Calendar getEndDayByProject(Object projectId, String appId) {

        String selectString = "id,expiringyearfrom,expiringmonthfrom,expiringyearto,expiringmonthto";
        if (projectId != null) {

            QFilter projectFilter = new QFilter("project", QCP.equals, projectId);
            QFilter isIndividuationFilter = new QFilter("isindividuation", QCP.equals, "0");

            DynamicObject projWorkCal = BusinessDataServiceHelper.loadSingle(appId + "_projworkcalendarset",
                    selectString, new QFilter[]{projectFilter, isIndividuationFilter});
            if (projWorkCal == null) {

                QFilter defaultVersionFilter = new QFilter("version", QCP.equals, "default");
                projWorkCal = BusinessDataServiceHelper.loadSingle(appId + "_projworkcalendarset",
                        selectString, new QFilter[]{defaultVersionFilter, isIndividuationFilter});

                if (projWorkCal == null) {
                    throw new KDBizException(ResManager.loadKDString("未设置项目日历以及默认项目日历。", "TaskUtil_17",
                            "pccs-placs-business"));
                } else {

                    int yearTo = projWorkCal.getInt("expiringyearto");
                    int monthTo = projWorkCal.getInt("expiringmonthto");
                    Calendar endDay = Calendar.getInstance();
                    endDay.set(yearTo, monthTo - 1, 1, 0, 0, 0);
                    endDay.set(yearTo, monthTo - 1, endDay.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    endDay.set(Calendar.MILLISECOND, 0);
                    return endDay;
                }
            } else {
                int yearTo = projWorkCal.getInt("expiringyearto");
                int monthTo = projWorkCal.getInt("expiringmonthto");
                Calendar endDay = Calendar.getInstance();
                endDay.set(yearTo, monthTo - 1, 1, 0, 0, 0);
                endDay.set(yearTo, monthTo - 1, endDay.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);
                endDay.set(Calendar.MILLISECOND, 0);
                return endDay;
            }

        } else {

            throw new KDBizException(ResManager.loadKDString("项目不能为空", "TaskUtil_3", "pccs-placs-business"));
        }
    }

    /**
     * End-month counterpart of getFirstDayByProAndOrg.
     */
    public static Calendar getEndDayByProjectAndOrg(Object projectId, Object orgId, String appId) {

        String selectString = "id,expiringyearfrom,expiringmonthfrom,expiringyearto,expiringmonthto";
        if (projectId != null) {

            QFilter projectFilter = new QFilter("project", QCP.equals, projectId);
            QFilter isIndividuationFilter = new QFilter("isindividuation", QCP.equals, "0");

            DynamicObject projWorkCal = BusinessDataServiceHelper.loadSingle(appId + "_projworkcalendarset",
                    selectString, new QFilter[]{projectFilter, isIndividuationFilter});
            if (projWorkCal == null) {
                projWorkCal = getOrgCalHead(orgId, appId);
                if (projWorkCal == null) {
                    throw new KDBizException(ResManager.loadKDString("本级和上级均未设置部门日历，也未设置默认项目日历。",
                            "TaskUtil_21", "pccs-placs-business"));
                } else {

                    int yearTo = projWorkCal.getInt("expiringyearto");
                    int monthTo = projWorkCal.getInt("expiringmonthto");
                    Calendar endDay = Calendar.getInstance();
                    endDay.set(yearTo, monthTo - 1, 1, 0, 0, 0);
                    endDay.set(yearTo, monthTo - 1, endDay.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    endDay.set(Calendar.MILLISECOND, 0);
                    return endDay;
                }
            } else {
                int yearTo = projWorkCal.getInt("expiringyearto");
                int monthTo = projWorkCal.getInt("expiringmonthto");
                Calendar endDay = Calendar.getInstance();
                endDay.set(yearTo, monthTo - 1, 1, 0, 0, 0);
                endDay.set(yearTo, monthTo - 1, endDay.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);
                endDay.set(Calendar.MILLISECOND, 0);
                return endDay;
            }

        } else {

            throw new KDBizException(ResManager.loadKDString("项目不能为空", "TaskUtil_3", "pccs-placs-business"));
        }
    }

    /**
     * 验证传入时间是在项目日历有效期之前，如果是返回true
     */

    public static boolean checkBeforeBeginTimeByHeadData(DynamicObject task, Date time, String appId) {

        // True only when time is before midnight on day 1 of the calendar's start month. A null
        // time gives false, and a task without a project throws.
        if (time == null) {

            return false;
        }

        Calendar theTime = Calendar.getInstance();
        theTime.setTime(time);



        DynamicObject project = task.getDynamicObject("project");

        String selectString = "id,expiringyearfrom,expiringmonthfrom,expiringyearto,expiringmonthto";
        if (project != null) {

            QFilter projectFilter = new QFilter("project", QCP.equals, project.getPkValue());
            QFilter isIndividuationFilter = new QFilter("isindividuation", QCP.equals, "0");

            DynamicObject projWorkCal = BusinessDataServiceHelper.loadSingle(appId + "_projworkcalendarset",
                    selectString, new QFilter[]{projectFilter, isIndividuationFilter});
            if (projWorkCal == null) {

                //取默认版本
                QFilter defaultVersionFilter = new QFilter("version", QCP.equals, "default");
                projWorkCal = BusinessDataServiceHelper.loadSingle(appId + "_projworkcalendarset",
                        selectString, new QFilter[]{defaultVersionFilter, isIndividuationFilter});

                if (projWorkCal == null) {
                    throw new KDBizException(ResManager.loadKDString("未设置项目日历以及默认项目日历。", "TaskUtil_17",
                            "pccs-placs-business"));
                } else {
                    int yearFrom = projWorkCal.getInt("expiringyearfrom");
                    int monthFrom = projWorkCal.getInt("expiringmonthfrom");
                    Calendar firstDay = Calendar.getInstance();
                    firstDay.set(yearFrom, monthFrom - 1, 1, 0, 0, 0);
                    firstDay.set(Calendar.MILLISECOND, 0);
                    if (theTime.before(firstDay)) {

                        return true;
                    }

                    return false;
                }
            } else {
                int yearFrom = projWorkCal.getInt("expiringyearfrom");
                int monthFrom = projWorkCal.getInt("expiringmonthfrom");
                Calendar firstDay = Calendar.getInstance();
                firstDay.set(yearFrom, monthFrom - 1, 1, 0, 0, 0);
                firstDay.set(Calendar.MILLISECOND, 0);

                if (theTime.before(firstDay)) {

                    return true;
                }

                return false;
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("该任务没有挂在项目下，请联系管理员。", "TaskUtil_8", "pccs-placs-business"));
        }
    }

    /**
     * 验证传入时间是在项目日历有效期之后，如果是返回true
     */
    public static boolean checkAfterEndTimeByHeadData(DynamicObject task, Date time, String appId) {

        // endDay is midnight of the last valid day, so any time later on that same day already
        // counts as after. For example, 10:00 on the last day returns true.
        if (time == null) {

            return false;
        }

        Calendar theTime = Calendar.getInstance();
        theTime.setTime(time);

        DynamicObject project = task.getDynamicObject("project");

        String selectString = "id,expiringyearfrom,expiringmonthfrom,expiringyearto,expiringmonthto";
        if (project != null) {

            QFilter projectFilter = new QFilter("project", QCP.equals, project.getPkValue());
            QFilter isIndividuationFilter = new QFilter("isindividuation", QCP.equals, "0");

            DynamicObject projWorkCal = BusinessDataServiceHelper.loadSingle(appId + "_projworkcalendarset",
                    selectString, new QFilter[]{projectFilter, isIndividuationFilter});
            if (projWorkCal == null) {

                QFilter defaultVersionFilter = new QFilter("version", QCP.equals, "default");
                projWorkCal = BusinessDataServiceHelper.loadSingle(appId + "_projworkcalendarset",
                        selectString, new QFilter[]{defaultVersionFilter, isIndividuationFilter});

                if (projWorkCal == null) {
                    throw new KDBizException(ResManager.loadKDString("未设置项目日历以及默认项目日历。", "TaskUtil_17",
                            "pccs-placs-business"));
                } else {

                    int yearTo = projWorkCal.getInt("expiringyearto");
                    int monthTo = projWorkCal.getInt("expiringmonthto");
                    Calendar endDay = Calendar.getInstance();
                    endDay.set(yearTo, monthTo - 1, 1, 0, 0, 0);
                    endDay.set(yearTo, monthTo - 1, endDay.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    endDay.set(Calendar.MILLISECOND, 0);

                    if (theTime.after(endDay)) {

                        return true;
                    }

                    return false;
                }
            } else {
                int yearTo = projWorkCal.getInt("expiringyearto");
                int monthTo = projWorkCal.getInt("expiringmonthto");
                Calendar endDay = Calendar.getInstance();
                endDay.set(yearTo, monthTo - 1, 1, 0, 0, 0);
                endDay.set(yearTo, monthTo - 1, endDay.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);
                endDay.set(Calendar.MILLISECOND, 0);

                if (theTime.after(endDay)) {

                    return true;
                }

                return false;
            }

        } else {
            throw new KDBizException(ResManager.loadKDString("该任务没有挂在项目下，请联系管理员。", "TaskUtil_8", "pccs-placs-business"));
        }
    }

    /**
     * 获取最近的主计划父任务，若父任务不是主计划任务，则继续向上查找
     */

    public static DynamicObject getNearestMainPlanParentTask(DynamicObject task, String appId) {

        // Reloads the task by key, then climbs through parents and returns the first one whose
        // plan type is main plan. If none is found, it returns the topmost ancestor reached, or
        // the task itself when it has no parent, so callers must check the plan type again. Each
        // level reloads from the database.
        DynamicObject currentTask = BusinessDataServiceHelper.loadSingle(task.getPkValue(), MetaDataUtil.getEntityId(appId, "task"));

        DynamicObject parentTask = currentTask.getDynamicObject("parent");
        if (parentTask != null) {

            DynamicObject newParentTask = BusinessDataServiceHelper.loadSingle(parentTask.getPkValue(), MetaDataUtil.getEntityId(appId, "task"));
            DynamicObject parentBelongPlanType = newParentTask.getDynamicObject("belongplantype");

            if (parentBelongPlanType != null) {
                String planType = parentBelongPlanType.getString("plantype");
                if (StringUtils.equals(PlanTypeEnum.MAINPLAN.getValue(), planType)) {

                    return newParentTask;
                }
            }

            currentTask = getNearestMainPlanParentTask(parentTask, appId);
        }

        return currentTask;
    }

    /**
     * 验证重新计算出来的时间是否在最近的主计划父任务的时间范围内
     * 只对业务类型是专项计划且从数据库加载的任务进行验证。
     */
    public static void newCheckOutMainTaskTime(DynamicObject task, Date newTime, String appId) {

        // A null time is not checked. Only special-plan tasks are checked, against the nearest
        // main-plan ancestor. A time equal to that ancestor's start or end is allowed.
        if (newTime == null) {

            return;
        }

        DynamicObject belongPlanType = task.getDynamicObject("belongplantype");
        if (belongPlanType != null) {

            String planType = belongPlanType.getString("plantype");

            if (StringUtils.equals(PlanTypeEnum.MAJORPLAN.getValue(), planType)) {

                // Tasks that exist only in memory skip the check, because
                // getNearestMainPlanParentTask reloads by key from the database.
                boolean isFromDB = task.getDataEntityState().getFromDatabase();
                if (isFromDB) {


                    //1.找到最近的主计划父任务，进行最新状态下父任务的时间范围验证
                    DynamicObject sourceParentTask = getNearestMainPlanParentTask(task, appId);
                    DynamicObject sourceParentBelongPlanType = sourceParentTask.getDynamicObject("belongplantype");

                    if (sourceParentBelongPlanType != null) {
                        String sourceTaskPlanType = sourceParentBelongPlanType.getString("plantype");

                        // Needed because getNearestMainPlanParentTask can return a task that is
                        // not a main plan when no main-plan ancestor exists.
                        if (StringUtils.equals(PlanTypeEnum.MAINPLAN.getValue(), sourceTaskPlanType)) {

                            Date sourceTaskPlanStartTime = sourceParentTask.getDate("planstarttime");
                            Date sourceTaskPlanEndTime = sourceParentTask.getDate("planendtime");
                            if (sourceTaskPlanStartTime != null) {

                                if (newTime.before(sourceTaskPlanStartTime)) {

                                    throw new KDBizException(ResManager.loadKDString("专项任务的时间不能早于主项任务的开始时间，请重新调整。", "TaskUtil_23",
                                            "pccs-placs-business"));
                                }
                            }

                            if (sourceTaskPlanEndTime != null) {

                                if (newTime.after(sourceTaskPlanEndTime)) {

                                    throw new KDBizException(ResManager.loadKDString("专项的任务时间不能晚于主项的任务的完成时间，请重新调整。", "TaskUtil_10",
                                            "pccs-placs-business"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Recomputes completion status in memory only; callers save. Unstarted tasks move by dates.
     * In-progress, overdue and estimated-delay tasks with progress above zero are judged by their
     * latest report; those without progress are judged by dates again. Completed tasks are judged
     * by actual end versus plan end. Any other status is left unchanged.
     */
    public static void updateTaskStatusByPlanTime(DynamicObject[] taskArr, String appId) {

        Date nowDate = new Date();
        for (int i = 0; i < taskArr.length; i++) {

            String completeStatus = taskArr[i].getString("completionstatus");

            Date planEndTime =  taskArr[i].getDate("planendtime");

            Date planStartTime = taskArr[i].getDate("planstarttime");



            if (StringUtils.equals(CompletionStatusEnum.UNSTART.getValue(), completeStatus)) {

                int compareResult = DateUtil.compareByDay(planStartTime, nowDate);
                // Per the step comments elsewhere, a result other than 1 means the start is today
                // or earlier. The task then becomes overdue if its plan end is before today, or in
                // progress otherwise.
                if (compareResult != 1) {

                    compareResult = DateUtil.compareByDay(planEndTime, nowDate);
                    if (compareResult == -1) {

                        taskArr[i].set("completionstatus", CompletionStatusEnum.OVERDUE.getValue());
                        continue;
                    } else {

                        taskArr[i].set("completionstatus", CompletionStatusEnum.PROGRESSING.getValue());
                    }
                }
            } else if (StringUtils.equals(CompletionStatusEnum.PROGRESSING.getValue(), completeStatus)|| StringUtils.equals(CompletionStatusEnum.OVERDUE.getValue(), completeStatus) || StringUtils.equals(CompletionStatusEnum.ESTIMATEDELAY.getValue(), completeStatus)) {

                BigDecimal percent = taskArr[i].getBigDecimal("percent");
                if (percent != null && (percent.compareTo(BigDecimal.ZERO) > 0)) {

                    // Selects the report row whose latest flag is "1" and whose billstatus is "C"
                    // for this task. If there is no such report, the status stays as it was.
                    QFilter lasestFilter = new QFilter("latest", QCP.equals, "1");
                    QFilter auditFilter = new QFilter("billstatus", QCP.equals, "C");
                    QFilter taskFilter = new QFilter("task", QCP.equals, taskArr[i].getPkValue());

                    DynamicObject taskReport = BusinessDataServiceHelper.loadSingle(appId + "_taskreport", "id,completetime", new QFilter[]{lasestFilter, auditFilter, taskFilter});
                    if (taskReport != null) {

                        Date completeTime = taskReport.getDate("completetime");
                        // A result above zero means the reported completion falls after plan end.
                        // Example: plan end Wednesday, reported Friday: today Tuesday gives
                        // estimated delay, and today Thursday gives overdue.
                        int compareResult = DateUtil.compareByDay(completeTime, planEndTime);
                        //完成日期晚
                        if (compareResult > 0) {

                            compareResult = DateUtil.compareByDay(planEndTime, nowDate);
                            if (compareResult == -1) {

                                taskArr[i].set("completionstatus", CompletionStatusEnum.OVERDUE.getValue());
                            } else {

                                taskArr[i].set("completionstatus", CompletionStatusEnum.ESTIMATEDELAY.getValue());
                            }
                        } else {

                            // A completion on or before the plan end resets any delay state to in
                            // progress.
                            taskArr[i].set("completionstatus", CompletionStatusEnum.PROGRESSING.getValue());
                        }
                    }

                } else {

                    // Without progress, status follows the dates alone, and a plan start moved
                    // into the future sends the task back to unstarted.
                    int compareResult = DateUtil.compareByDay(planStartTime, nowDate);
                    if (compareResult != 1) {

                        compareResult = DateUtil.compareByDay(planEndTime, nowDate);
                        if (compareResult == -1) {

                            taskArr[i].set("completionstatus", CompletionStatusEnum.OVERDUE.getValue());
                        } else {

                            taskArr[i].set("completionstatus", CompletionStatusEnum.PROGRESSING.getValue());
                        }
                    } else {

                        taskArr[i].set("completionstatus", CompletionStatusEnum.UNSTART.getValue());
                    }
                }
            } else if (StringUtils.equals(CompletionStatusEnum.ONTIMECOMPLETE.getValue(), completeStatus)|| StringUtils.equals(CompletionStatusEnum.OVERDUECOMPLETE.getValue(), completeStatus)) {


                Date realEndTime = taskArr[i].getDate("realendtime");
                int compareResult = DateUtil.compareByDay(planEndTime, realEndTime);
                // An actual end later than plan end marks an overdue completion; the same day or
                // earlier marks it completed on time.
                if (compareResult == -1) {

                    taskArr[i].set("completionstatus", CompletionStatusEnum.OVERDUECOMPLETE.getValue());
                } else {
                    taskArr[i].set("completionstatus", CompletionStatusEnum.ONTIMECOMPLETE.getValue());
                }
            }
        }
    }
}
