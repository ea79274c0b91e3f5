/*
 * Helpers for weekly work-hour entry: turning a date range into day labels, checking the current
 * user's stored workhours records for a task row, loading split bills by their origin bill id, and
 * deciding whether a user manages a project or department or holds the project-leader role. The
 * static methods take the user from RequestContext, so they must run inside a request. The
 * instance role checks work from a user id string, which must parse as a long. The two lookups
 * getProjManagerProjects and getManagerDepts return null rather than an empty list, and every
 * caller here guards with CollectionUtils.isEmpty.
 */
package kd.pccs.placs.business.utils.task;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

import org.apache.commons.lang3.time.DateUtils;

public class WorkHoursUtils {
    /**
     * Role id that isProjLeader looks for in the set returned by PermissionService.getRolesByUser.
     */
    protected static final String PROJLEADER_ROLEID ="117VXH+9X6P2";
    protected IFormView view;
    public WorkHoursUtils() {
    }
    public WorkHoursUtils(IFormView view) {
        this.view = view;
    }

    /**
     * 获取起止日期之间的天数
     * @param start 起始日期
     * @param end 结束日期(包括)
     * @return 返回天数集合
     */
    public static Map<String,List<String>> getDays(Date start, Date end) {
        Map<String,List<String>> result =new HashMap<>(16);
        List<String> days = new ArrayList<>(10);
        List<String> shortdays = new ArrayList<>(10);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar tempStart = Calendar.getInstance();
        tempStart.setTime(start);
        Calendar tempEnd = Calendar.getInstance();
        // The start keeps its time of day while the end is cut to midnight and moved one day on,
        // so the loop adds each calendar day from start through end. Example: start on day D at
        // 15:00 and end on day D+2 at 09:00 give D, D+1 and D+2. If start is on a later day than
        // end, both lists are empty.
        tempEnd.setTime(end);
        // Only the end's day counts, not its time of day.
        tempEnd.set(Calendar.HOUR_OF_DAY, 0);
        tempEnd.set(Calendar.MINUTE, 0);
        tempEnd.set(Calendar.SECOND, 0);
        tempEnd.set(Calendar.MILLISECOND, 0);
        // 日期加1(包含结束)
        tempEnd.add(Calendar.DATE, +1);
        while (tempStart.before(tempEnd)) {
            String format = dateFormat.format(tempStart.getTime());
            days.add(format);
            // shortdays runs in parallel with days, index for index, holding the
            // DateUtil.monthDayClearZero form of the same date.
            shortdays.add(DateUtil.monthDayClearZero(format));
            tempStart.add(Calendar.DAY_OF_YEAR, 1);
        }
        result.put("days",days);
        result.put("shortdays",shortdays);
        return result;
    }

    /**
     * 是否可以提交
     * @param workHoursListObj
     * @param workhoursstarttime 日报时间
     * @param appID 应用ID
     * @return
     */
    public static boolean canSubmit(DynamicObject workHoursListObj, Date workhoursstarttime, String appID) {
        // Columns day_1 to day_7 are checked in order. A day counts as filled when its actual or
        // effective hours are above zero, and a null counts as unfilled. The method returns true
        // at the first filled day that has a temp-saved record for this user and this row's task.
        // It returns false when no day qualifies, including when nothing is filled.
        for (int i = 1; i <= 7; i++) {
            boolean hasFill = false;
         // 实际工时
            String actualColumKey = "day_"+i+"_actual";
            BigDecimal actualWorkHours = workHoursListObj.getBigDecimal(actualColumKey);
         // 有效工时
            String effectiveColumKey = "day_"+i+"_effective";
            BigDecimal effectiveWorkHours = workHoursListObj.getBigDecimal(effectiveColumKey);
            if(actualWorkHours!=null&& actualWorkHours.compareTo(BigDecimal.ZERO)>0){
                hasFill= true;
            }

            if(effectiveWorkHours!=null&&effectiveWorkHours.compareTo(BigDecimal.ZERO)>0){
                hasFill= true;
            }
            if(hasFill){
                // 每天日报时间
                Date workdate = DateUtils.addDays(DateUtil.getThisWeekSunDay(workhoursstarttime), i-1);
                workdate = DateUtil.parseShortDate(DateUtil.formatShortDate(workdate));
                DynamicObject taskObj = workHoursListObj.getDynamicObject("task");
                // 查询第i天暂存的日报
                List<QFilter> qlist = new ArrayList<>(10);
                qlist.add(new QFilter("workdate", QCP.equals, workdate));
                qlist.add(new QFilter("creator", QCP.equals, Long.valueOf(RequestContext.get().getUserId())));
                qlist.add(new QFilter("task", QCP.equals, taskObj.getPkValue()));
                qlist.add(new QFilter("status", QCP.equals, StatusEnum.TEMPSAVE.getValue()));
                DynamicObject[] workhoursObjs = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appID, "workhours"),"id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,task,workdate,actualhour,effectivehour", qlist.toArray(new QFilter[qlist.size()]));
                if((workhoursObjs!=null&&workhoursObjs.length!=0)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 查询工时记录是否存在
     * @param workdate 填写日报日期
     * @param taskObj 任务对象
     * @param appID 应用ID
     * @return 工时记录对象
     */
    public static DynamicObject getWorkhoursObj(Date workdate, DynamicObject taskObj, String appID){
        // This uses the same user, task and date filters as canSubmit but has no status filter, so
        // a record in any status matches.
        List<QFilter> qlist = new ArrayList<>(10);
        qlist.add(new QFilter("workdate", QCP.equals, workdate));
        qlist.add(new QFilter("creator", QCP.equals, Long.valueOf(RequestContext.get().getUserId())));
        qlist.add(new QFilter("task", QCP.equals, taskObj.getPkValue()));
        DynamicObject[] workhoursObjs = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appID, "workhours"),"id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,task,workdate,actualhour,effectivehour", qlist.toArray(new QFilter[qlist.size()]));
        // With several matches, the first element of the loaded array is returned. Null means no
        // record exists.
        if((workhoursObjs==null||workhoursObjs.length==0)){
            return null;
        }else {
            return workhoursObjs[0];
        }
    }

    /**
     * 获取拆分单集合
     * @param oriBillID 原单ID
     * @param appID kd应用ID
     * @return
     */
    public static Map<Object, DynamicObject> getSplitBills(String oriBillID, String appID){
        // This returns every workhours_bill whose oribillid equals the given id, loaded through
        // the cache helper, as a map.
        QFilter oriBillFilter = new QFilter("oribillid",QCP.equals,oriBillID);
        return BusinessDataServiceHelper.loadFromCache(MetaDataUtil.getEntityId(appID, "workhours_bill"), new QFilter[] { oriBillFilter });
    }

    public boolean isProjMaster(String userId) {
        // The leader check, which calls the permission service, runs only when the manager query
        // finds nothing.
        return isProjManger(userId) || isProjLeader(userId);
    }

    public boolean isProjManger(String userId) {
        List<Object> projManagerProjects = getProjManagerProjects(userId);
        return !CollectionUtils.isEmpty(projManagerProjects);
    }

    public boolean isProjLeader(String userId) {
        // 根据角色和用户查询 查询当前用户是否具备此角色
        boolean isProjLeader = false;
        Object resultDatas = DispatchServiceHelper.invokeBOSService("base", "PermissionService", "getRolesByUser",new Object[] { Long.valueOf(userId) });
        // A null service result leaves the answer false. Otherwise the result is cast to a set of
        // role id strings.
        if (resultDatas != null) {
            Set<String> hasRoleIds = (Set)resultDatas;
            if (hasRoleIds.contains(PROJLEADER_ROLEID)) {
                isProjLeader = true;
            } else {
                isProjLeader = false;
            }
        }
        return isProjLeader;
    }

    public boolean isDeptManager(String userId) {
        List<Object> managerDepts = getManagerDepts(userId);
        return !CollectionUtils.isEmpty(managerDepts);
    }

    public List<Object> getProjManagerProjects(String userID) {
        // Rows are team entries where this user is a member marked as in charge ("1"). Each row
        // contributes its project value.
        QFilter userFilter = new QFilter("teamentry.member.id", QCP.equals, Long.valueOf(userID));
        QFilter isProjManagerFilter = new QFilter("teamentry.ischarge", QCP.equals, "1");
        DynamicObjectCollection pmas_team = QueryServiceHelper.query("pmas_team", "id,project", new QFilter[] { userFilter, isProjManagerFilter });
        if(CollectionUtils.isEmpty(pmas_team)) {
            return null;
        }
        return pmas_team.stream().map(object -> object.get("project")).collect(Collectors.toList());
    }

    public List<Object> getManagerDepts(String userID) {
        // This queries the user's own entries flagged isincharge "1" and collects each entry's
        // department value.
        QFilter userFilter = new QFilter("id", QCP.equals, Long.valueOf(userID));
        QFilter isDeptManagerFilter = new QFilter("entryentity.isincharge", QCP.equals, "1");
        DynamicObjectCollection bos_user = QueryServiceHelper.query("bos_user", "entryentity.dpt", new QFilter[] { userFilter, isDeptManagerFilter });
        if (CollectionUtils.isEmpty(bos_user))
            return null;
        return bos_user.stream().map(object -> object.get("entryentity.dpt")).collect(Collectors.toList());
    }

    public boolean isProjManager(DynamicObject projectObj, String userId) {
        List<Object> projManagerProjects = getProjManagerProjects(userId);
        if(CollectionUtils.isEmpty(projManagerProjects))
            return false;
        // This matches only when a queried project value equals the project's primary key object.
        // A user with no managed projects gets false, not an exception.
        return projManagerProjects.contains(projectObj.getPkValue());
    }

    public boolean isDeptManager(DynamicObject departObj, String userId) {
        List<Object> managerDepts = getManagerDepts(userId);
        if(CollectionUtils.isEmpty(managerDepts))
            return false;
        // Same rule as the project overload, applied to the department's primary key.
        return managerDepts.contains(departObj.getPkValue());
    }

    public static boolean isSourceBill(DynamicObject workHoursBillObj){
        // A blank oribillid marks a bill that was not produced by a split.
        return StringUtils.isBlank(workHoursBillObj.getString("oribillid"));
    }

    public static boolean isSingleSplitBill(DynamicObject workHoursBillObj){
        // True when the bill's oribillid holds its own primary key as a string, meaning the bill
        // names itself as its origin.
        return StringUtils.equals(workHoursBillObj.getPkValue().toString(), workHoursBillObj.getString("oribillid"));
    }
}
