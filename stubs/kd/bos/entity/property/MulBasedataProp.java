// Stand-in for the host platform's MulBasedataProp: several records of a base entity, held as
// rows with pkid, fbasedataid and fbasedataid_id.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    public MulBasedataProp(String name, String caption, boolean mustInput, String baseEntityId) {
        super(name, "mulbasedata", caption, mustInput, baseEntityId, (List<String>) null);
    }
}
