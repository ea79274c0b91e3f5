// Stand-in for the host platform's BasedataProp: a reference to one record of a base entity.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String caption, boolean mustInput, String baseEntityId) {
        super(name, "basedata", caption, mustInput, baseEntityId, (List<String>) null);
    }
}
