// Part of the host stand-in: the data model of an open form over one data entity. A field
// declared in an entry's row type (or, when undeclared, any field read with a row index) belongs
// to that entry; getValue(key) of an entry field reads the current row.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;

public class FormDataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    private String entryOf(String key, boolean withRow) {
        String firstEntry = null;
        for (IDataEntityProperty property : dataEntity.getDataEntityType().getProperties().values()) {
            DynamicProperty dynamicProperty = (DynamicProperty) property;
            if ("entry".equals(dynamicProperty.getKind())) {
                if (dynamicProperty.getItemType().findProperty(key.replaceAll("_id$", "")) != null) {
                    return dynamicProperty.getName();
                }
                firstEntry = firstEntry == null ? dynamicProperty.getName() : firstEntry;
            }
        }
        return withRow ? firstEntry : null;
    }

    /** Makes a row of an entry the focused one, as a click on the grid does. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public Object getValue(String key) {
        String entryKey = entryOf(key, false);
        return entryKey == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entryKey));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject rowEntity = getEntryRowEntity(entryOf(key, true), row);
        return rowEntity == null ? null : rowEntity.get(key);
    }

    /**
     * Writes straight into the row. Unlike the platform's model, it raises no property-changed
     * event and refreshes no view.
     */
    @Override
    public void setValue(String key, Object value, int row) {
        getEntryEntity(entryOf(key, true)).get(row).set(key, value);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }

    /**
     * Does nothing here, because this model never raises change events. On the platform, beginInit
     * and endInit bracket a load during which setValue raises none.
     */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection entryRows) {
    }

    @Override
    public void updateCache() {
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(row, new DynamicObject(rows.getDynamicObjectType()));
        return row;
    }
}
