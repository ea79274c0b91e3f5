// Stand-in for the host platform's DynamicObjectType: an entity's (or entry row's) name and its
// declared properties. Properties that are not declared are accepted as plain values.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicObjectType> plainItemTypes = new HashMap<>();
    private String primaryKeyName = "id";

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The property holding the key: "id", or "pkid" for the rows of a multi-basedata property. */
    public String getPrimaryKeyName() {
        return primaryKeyName;
    }

    public void setPrimaryKeyName(String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty findProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    /** Declared kind of a property, or null when it is not declared. */
    public String getKind(String propertyName) {
        IDataEntityProperty property = properties.get(propertyName);
        return property instanceof DynamicProperty ? ((DynamicProperty) property).getKind() : null;
    }

    /** Row type of a collection property; an undeclared one gets a plain type of its own. */
    public DynamicObjectType getItemType(String propertyName) {
        IDataEntityProperty property = properties.get(propertyName);
        if (property instanceof DynamicProperty && ((DynamicProperty) property).getItemType() != null) {
            return ((DynamicProperty) property).getItemType();
        }
        return plainItemTypes.computeIfAbsent(propertyName, DynamicObjectType::new);
    }
}
