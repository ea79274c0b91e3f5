// Stand-in for the host platform's DynamicObjectCollection: the rows of an entry or of a
// multi-basedata property, all of one row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType dynamicObjectType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    public DynamicObjectType getDynamicObjectType() {
        if (dynamicObjectType == null && !isEmpty() && get(0) != null) {
            return get(0).getDataEntityType();
        }
        return dynamicObjectType;
    }
}
