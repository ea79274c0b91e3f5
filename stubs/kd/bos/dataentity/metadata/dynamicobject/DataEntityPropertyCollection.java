// Stand-in for the host platform's DataEntityPropertyCollection: a type's properties by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends LinkedHashMap<String, IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
}
