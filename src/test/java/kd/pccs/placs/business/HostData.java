package kd.pccs.placs.business;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records the tests save in the host stand-in's store, as the host's own forms would.
 */
public final class HostData {
    public static final String APP_ID = "placs";

    private HostData() {
    }

    public static Date date(String isoDate) {
        return Date.from(LocalDate.parse(isoDate).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static DynamicObject newObject(String entity, Object... keysAndValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    public static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    public static DynamicObject save(String entity, Object... keysAndValues) {
        return save(newObject(entity, keysAndValues));
    }

    /** Opens a form of the app over its data entity, as the host does when a user opens it. */
    public static FormView openForm(DynamicObject dataEntity, IFormView parentView) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(dataEntity.getDataEntityType().getName());
        parameter.setAppId(APP_ID);
        return new FormView(parameter, dataEntity, parentView);
    }

    /** A work calendar from the first day on, for days days, Monday to Friday being work days. */
    public static DynamicObject calendar(String firstDay, int days, Object... keysAndValues) {
        DynamicObject calendar = newObject("placs_projworkcalendarset", keysAndValues);
        DynamicObjectCollection dateEntry = calendar.getDynamicObjectCollection("dateentry");
        for (int i = 0; i < days; i++) {
            LocalDate day = LocalDate.parse(firstDay).plusDays(i);
            DynamicObject row = new DynamicObject(dateEntry.getDynamicObjectType());
            row.set("seq", i + 1);
            row.set("workdate", date(day.toString()));
            row.set("datetype", day.getDayOfWeek().getValue() <= 5 ? "1" : "0");
            dateEntry.add(row);
        }
        return save(calendar);
    }
}
