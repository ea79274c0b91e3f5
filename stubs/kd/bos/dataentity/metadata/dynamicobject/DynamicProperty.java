// Stand-in for the host platform's DynamicProperty: one declared property of a DynamicObjectType,
// with its kind (text, integer, long, decimal, boolean, date, combo, multilang, basedata,
// mulbasedata, entry), caption and must-input flag, as read from the metadata resource.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String caption;
    private final boolean mustInput;
    private final String baseEntityId;
    private final List<String> items;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String kind, String caption, boolean mustInput, String baseEntityId, List<String> items) {
        this.name = name;
        this.kind = kind;
        this.caption = caption;
        this.mustInput = mustInput;
        this.baseEntityId = baseEntityId;
        this.items = items;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** Combo items as "caption # value". */
    public List<String> getItems() {
        return items;
    }

    /** Row type of an entry or multi-basedata property. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
