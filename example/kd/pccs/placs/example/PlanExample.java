/*
 * Sets up a runnable scenario for the plan library and prints what it returns. It saves an
 * organisation and a user, signs that user in on the request context, and saves base data, a
 * project with an eight-week work calendar and two linked tasks. It then exports the project's
 * tasks through PlanTaskImpAndExpUtil from an import dialog opened over a plan form, and imports
 * the exported file back into the plan form. The steps run in a fixed order: the user id is set
 * before anything else runs, the calendar is saved before any TaskUtil call that takes the
 * project's id, and the second task reads dates computed from the first task's end.
 */
package kd.pccs.placs.example;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.business.utils.task.PlanTaskImpAndExpUtil;
import kd.pccs.placs.business.utils.task.TaskUtil;

/**
 * Does the host's part (signs a user in, saves base data, a work calendar and two tasks, opens a
 * plan form) and then calls the library, printing what came back.
 */
public class PlanExample {
    /**
     * Passed to every TaskUtil and import/export call and set on both forms, so all of them
     * resolve the same app.
     */
    private static final String APP_ID = "placs";

    public static void main(String[] args) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // The same organisation becomes the user's department row and the first task's responsible
        // department.
        DynamicObject org = save("bos_org", "name", "工程部", "enable", "1");
        DynamicObject user = newObject("bos_user", "name", "张三", "number", "U001", "enable", "1");
        // The department row is built from the entry collection's own row type so that it fits the
        // user's entryentity.
        DynamicObject deptRow = new DynamicObject(user.getDynamicObjectCollection("entryentity").getDynamicObjectType());
        deptRow.set("dpt", org);
        user.getDynamicObjectCollection("entryentity").add(deptRow);
        save(user);
        // The id comes from the saved user, so the save above must run first; later calls run as
        // this user.
        RequestContext.get().setUserId(String.valueOf(user.getPkValue()));

        // The project kind is the group shared by the major type and the project.
        DynamicObject kind = save("placs_projectkind", "name", "住宅");
        DynamicObject controlLevel = save("placs_controllevel", "name", "一级", "enable", "1");
        DynamicObject taskType = save("placs_tasktype", "name", "施工", "enable", "1", "checkboxisprojecttask", "1");
        DynamicObject majorType = save("placs_majortype", "name", "土建", "enable", "1", "plantype", "2", "group", kind);
        DynamicObject project = save("placs_project", "name", "一号楼", "group", kind);

        // A project calendar from next Monday on: weekdays are work days for eight weeks.
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        DynamicObject calendar = newObject("placs_projworkcalendarset", "project", project, "isindividuation", false, "version", "v1");
        DynamicObjectCollection dateEntry = calendar.getDynamicObjectCollection("dateentry");
        // 56 days make eight full weeks starting on a Monday.
        for (int i = 0; i < 56; i++) {
            LocalDate day = monday.plusDays(i);
            DynamicObject row = new DynamicObject(dateEntry.getDynamicObjectType());
            // The sequence is 1-based, so it runs from 1 to 56.
            row.set("seq", i + 1);
            row.set("workdate", toDate(day));
            // getValue numbers Monday 1 to Sunday 7, so i = 5 (Saturday) and i = 6 (Sunday) get
            // "0" and every weekday gets "1".
            row.set("datetype", day.getDayOfWeek().getValue() <= 5 ? "1" : "0");
            dateEntry.add(row);
        }
        save(calendar);

        Date start = toDate(monday);
        // The offset is 9 rather than 10 because the printed text counts the start day as the
        // first of the ten work days.
        Date end = TaskUtil.getDateAfterAddDays(project.getPkValue(), start, 9, APP_ID);
        System.out.println("10 work days from " + format.format(start) + " end on " + format.format(end)
                + "; work days between: " + TaskUtil.getAbsDuration(project.getPkValue(), start, end, APP_ID));

        // The first task's duration of 10 matches the start-to-end span computed above.
        DynamicObject foundation = save("placs_task", "name", "基础施工", "project", project, "controllevel", controlLevel,
                "majortype", majorType, "tasktype", taskType, "achievementnode", "1", "responsibleperson", user,
                "responsibledept", org, "absoluteduration", 10, "planstarttime", start, "planendtime", end);
        // Follows the first task with logical "3", which LogicalEnum maps to FINISH_START; its
        // dates are 1 and 5 work days after the first task's end, giving a duration of 5.
        save("placs_task", "name", "主体施工", "project", project, "controllevel", controlLevel, "tasktype", taskType,
                "achievementnode", "0", "pretask", foundation, "logical", "3", "responsibleperson", user,
                "absoluteduration", 5, "planstarttime", TaskUtil.getDateAfterAddDays(project.getPkValue(), end, 1, APP_ID),
                "planendtime", TaskUtil.getDateAfterAddDays(project.getPkValue(), end, 5, APP_ID));

        // The plan form and, over it, the import/export dialog a plug-in works in.
        FormShowParameter planParameter = new FormShowParameter();
        planParameter.setFormId("placs_masterplan");
        planParameter.setAppId(APP_ID);
        planParameter.setCustomParam("selRule", "2");
        // The plan form has no parent view and works over a saved plan for the project and major
        // type.
        FormView planView = new FormView(planParameter, save("placs_masterplan", "project", project, "majortype", majorType), null);
        FormShowParameter dialogParameter = new FormShowParameter();
        dialogParameter.setFormId("placs_taskimport");
        dialogParameter.setAppId(APP_ID);
        // The dialog's parent is the plan view, and its own data object is never saved.
        FormView dialog = new FormView(dialogParameter, newObject("placs_taskimport"), planView);

        DynamicObjectCollection tasks = new DynamicObjectCollection();
        // Loads every task of the project, asking for the id field only.
        tasks.addAll(List.of(BusinessDataServiceHelper.load("placs_task", "id",
                new QFilter[]{new QFilter("project", "=", project.getPkValue())})));
        PlanTaskImpAndExpUtil util = new PlanTaskImpAndExpUtil(dialog);
        util.exportModel(dialog, tasks, APP_ID);
        // Export publishes its file as a download on the dialog, and the first download is the
        // file just written.
        String url = dialog.getDownloads().get(0);
        System.out.println("Exported " + tasks.size() + " tasks to " + url);

        // Import reads the file back into the plan view, not the dialog.
        List<DynamicObject> imported = util.importTask(planView, url, APP_ID);
        for (DynamicObject task : imported) {
            // Tasks without a parent print no "under" part.
            System.out.println("Imported " + task.getString("name") + ": " + format.format(task.getDate("planstarttime"))
                    + " - " + format.format(task.getDate("planendtime")) + ", " + task.getBigDecimal("absoluteduration")
                    + " work days, level " + task.getBigDecimal("level")
                    + (task.getDynamicObject("parent") == null ? "" : ", under " + task.getDynamicObject("parent").getString("name")));
        }
        // Messages may be raised on either view, so both are printed.
        System.out.println("Messages: " + dialog.getMessages() + planView.getMessages());
    }

    private static Date toDate(LocalDate day) {
        // Midnight in the system default zone, the same zone DateUtil uses to turn dates back into
        // days.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static DynamicObject newObject(String entity, Object... keysAndValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        // Keys and values alternate, so the array needs an even length, with a String at every
        // even index.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static DynamicObject save(DynamicObject object) {
        // Returns the object it was given, and callers read getPkValue from it after the save.
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    private static DynamicObject save(String entity, Object... keysAndValues) {
        return save(newObject(entity, keysAndValues));
    }
}
