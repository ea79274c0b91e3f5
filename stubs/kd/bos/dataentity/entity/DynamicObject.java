// Stand-in for the host platform's DynamicObject: property values of one record or entry row.
// Values are converted to the declared kind when set; the typed getters convert the way a typed
// host does. A reference read from the store resolves to the stored record when first read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private static final String ID_SUFFIX = "_id";
    /** What a typed field holds when it is not set or is cleared. */
    private static final Map<String, Object> DEFAULTS = Map.of("decimal", BigDecimal.ZERO, "integer", 0, "long", 0L, "boolean", false);
    private final DynamicObjectType dataEntityType;
    final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return get(dataEntityType.getPrimaryKeyName());
    }

    public Object get(String key) {
        Object value = values.get(key);
        if (value instanceof DataStore.Ref) {
            value = DataStore.resolve((DataStore.Ref) value);
            values.put(key, value);
        }
        if (value == null) {
            String kind = dataEntityType.getKind(key);
            if ("entry".equals(kind) || "mulbasedata".equals(kind)) {
                return getDynamicObjectCollection(key);
            }
            if (kind != null && DEFAULTS.containsKey(kind)) {
                return DEFAULTS.get(kind);
            }
            if (key.endsWith(ID_SUFFIX) && !values.containsKey(key)) {
                String refKey = key.substring(0, key.length() - ID_SUFFIX.length());
                Object reference = values.get(refKey);
                Object pk = reference instanceof DataStore.Ref ? ((DataStore.Ref) reference).pk
                        : reference instanceof DynamicObject ? ((DynamicObject) reference).getPkValue() : null;
                if (pk == null) {
                    return "basedata".equals(dataEntityType.getKind(refKey)) ? (Object) 0L : null;
                }
                return pk.toString().matches("\\d+") ? (Object) Long.valueOf(pk.toString()) : pk;
            }
        }
        return value;
    }

    public void set(String key, Object value) {
        if (key.endsWith(ID_SUFFIX)) {
            String refKey = key.substring(0, key.length() - ID_SUFFIX.length());
            if ("basedata".equals(dataEntityType.getKind(refKey))) {
                set(refKey, value);
                return;
            }
        }
        // A key the type does not declare has no kind, so convert keeps the value as given and it
        // is stored anyway, whereas the host's DynamicObject rejects a property its type does not
        // have.
        values.put(key, convert(key, value));
    }

    private Object convert(String key, Object value) {
        String kind = dataEntityType.getKind(key);
        if (value == null || kind == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return value;
        }
        String text = value.toString().trim();
        switch (kind) {
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : (Object) Integer.valueOf(text);
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : (Object) (text.isEmpty() ? null : Long.valueOf(text));
            case "decimal":
                return text.isEmpty() ? null : new BigDecimal(text);
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "basedata":
                if (value instanceof Number || text.matches("\\d+")) {
                    long pk = Long.parseLong(text);
                    return pk == 0 ? null : new DataStore.Ref(((DynamicProperty) dataEntityType.findProperty(key)).getBaseEntityId(), pk);
                }
                return value;
            case "text":
            case "combo":
            case "multilang":
                return value instanceof Date ? value : value.toString();
            default:
                return value;
        }
    }

    public String getString(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value == null ? null : value.toString();
    }

    public ILocaleString getLocaleString(String key) {
        // The locale string here wraps one value, read through getString on each call, whereas the
        // host's keeps a text per language.
        return () -> getString(key);
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public int getInt(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value == null || value.toString().trim().isEmpty() ? 0 : getBigDecimal(key).intValue();
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : new BigDecimal(value.toString().trim()).longValue();
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = values.get(key);
        if (value == null) {
            value = new DynamicObjectCollection(dataEntityType.getItemType(key));
            values.put(key, value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return dataEntityType.getName() + values;
    }
}
