// Stand-in for the host platform's IDataModel: the data of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getDataEntity();

    DynamicObjectType getDataEntityType();

    void beginInit();

    void endInit();

    void updateEntryCache(DynamicObjectCollection entryRows);

    void updateCache();

    int insertEntryRow(String entryKey, int row);
}
