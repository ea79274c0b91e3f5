// Part of the host stand-in: the in-memory store behind BusinessDataServiceHelper,
// QueryServiceHelper, SaveServiceHelper and ORM. One map of saved records per entity; a saved
// reference is kept as its key and resolves to the stored record when read. Every load is a copy.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    /**
     * All records live in this static map for the life of the process: a save is visible to later
     * reads at once, and nothing persists or rolls back, unlike the host's database.
     */
    private static final Map<String, Map<String, DynamicObject>> TABLES = new LinkedHashMap<>();
    /**
     * Keys come from this counter, so the first one given is 1000001 and the sequence starts over
     * on each run, unlike the host's own ID generator.
     */
    private static final AtomicLong IDS = new AtomicLong(1000000L);

    static final class Ref {
        final String entity;
        final Object pk;

        Ref(String entity, Object pk) {
            this.entity = entity;
            this.pk = pk;
        }
    }

    private DataStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Saves a record; the rows of an entry kept in a table of its own are written there too, by their keys. */
    public static synchronized void save(DynamicObject object) {
        assignIds(object);
        String entity = object.getDataEntityType().getName();
        TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(String.valueOf(object.getPkValue()), copy(object, true));
        object.getDataEntityState().setFromDatabase(true);
        for (IDataEntityProperty property : object.getDataEntityType().getProperties().values()) {
            String table = ((DynamicProperty) property).getBaseEntityId();
            if ("entry".equals(((DynamicProperty) property).getKind()) && table != null) {
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    DynamicObject record = find(table, row.getPkValue());
                    DynamicObject target = record == null ? new DynamicObject(EntityMetadataCache.getDataEntityType(table)) : record;
                    row.values.forEach(target::set);
                    save(target);
                }
            }
        }
    }

    private static void assignIds(DynamicObject object) {
        String pkName = object.getDataEntityType().getPrimaryKeyName();
        Object pk = object.values.get(pkName);
        if (pk == null || "0".equals(pk.toString()) || pk.toString().trim().isEmpty()) {
            object.set(pkName, newId());
        }
        for (Object value : object.values.values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    /** A copy for the store (references kept by key) or, from the store, a loaded copy. */
    private static DynamicObject copy(DynamicObject source, boolean forStore) {
        DynamicObject object = new DynamicObject(source.getDataEntityType());
        source.values.forEach((key, value) -> {
            if (value instanceof DynamicObject) {
                Object pk = ((DynamicObject) value).getPkValue();
                value = forStore && pk != null ? new Ref(((DynamicObject) value).getDataEntityType().getName(), pk)
                        : copy((DynamicObject) value, forStore);
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row == null ? null : copy(row, forStore));
                }
                value = rows;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            object.values.put(key, value);
        });
        object.getDataEntityState().setFromDatabase(!forStore);
        return object;
    }

    static synchronized DynamicObject resolve(Ref ref) {
        // Unlike the host, which reads a reference only from its own entity, a key not found there
        // (or a reference with no entity) is looked up in every table, in the order the tables
        // were first written, and the first match wins. With no match at all, the result is a new
        // object of that entity holding only the id.
        DynamicObject found = ref.entity == null ? null : find(ref.entity, ref.pk);
        for (String entity : TABLES.keySet()) {
            if (found == null) {
                found = find(entity, ref.pk);
            }
        }
        if (found == null) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(ref.entity == null ? "unknown" : ref.entity);
            found = new DynamicObject(type);
            found.set("id", ref.pk);
        }
        return found;
    }

    /** A copy of the stored record with that key, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject stored = pk == null ? null : TABLES.getOrDefault(entity, new HashMap<>()).get(pk.toString());
        return stored == null ? null : copy(stored, false);
    }

    /** Copies of the records that pass every filter (null filters ignored), in the given order. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : TABLES.getOrDefault(entity, new HashMap<>()).values()) {
            DynamicObject object = copy(stored, false);
            if (!bindings(object, filters, null).isEmpty()) {
                result.add(object);
            }
        }
        sort(result, orderBy);
        return top >= 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    /** Flat rows keyed by the selected names; a path through an entry gives a row per entry row. */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        String[] fields = selectFields.split(",");
        for (DynamicObject stored : TABLES.getOrDefault(entity, new HashMap<>()).values()) {
            DynamicObject object = copy(stored, false);
            for (Map<String, DynamicObject> binding : bindings(object, filters, fields)) {
                DynamicObject row = new DynamicObject(rowType);
                for (String field : fields) {
                    List<Object> values = valuesOf(object, field.trim(), binding);
                    row.set(field.trim(), values.isEmpty() ? null : values.get(0));
                }
                result.add(row);
            }
        }
        return result;
    }

    private static String boundEntry(DynamicObject object, QFilter[] filters, String[] fields) {
        List<String> paths = new ArrayList<>();
        if (fields != null) {
            paths.addAll(List.of(fields));
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.addAll(filter.getProperties());
                }
            }
        }
        for (String path : paths) {
            String first = path.trim().split("\\.")[0];
            if (path.contains(".") && object.get(first) instanceof DynamicObjectCollection) {
                return first;
            }
        }
        return null;
    }

    /**
     * The ways a record passes the filters: once, as a whole, when no entry is involved; else once per
     * row of the entry that the select or filter paths go through, bound to that row.
     */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject object, QFilter[] filters, String[] fields) {
        String entry = boundEntry(object, filters, fields);
        if (entry == null) {
            return test(object, filters, new HashMap<>()) ? List.of(new HashMap<>()) : List.of();
        }
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        for (DynamicObject row : object.getDynamicObjectCollection(entry)) {
            Map<String, DynamicObject> binding = new HashMap<>();
            binding.put(entry, row);
            if (test(object, filters, binding)) {
                bindings.add(binding);
            }
        }
        return bindings;
    }

    private static boolean test(DynamicObject object, QFilter[] filters, Map<String, DynamicObject> binding) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> valuesOf(object, path, binding))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Values at a dotted path: through references, entry rows and multi-basedata rows; a record gives its key. */
    static List<Object> valuesOf(DynamicObject object, String path, Map<String, DynamicObject> binding) {
        List<Object> current = new ArrayList<>();
        current.add(object);
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (!(item instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject data = (DynamicObject) item;
                Object value;
                if (i == 0 && binding.containsKey(segments[i])) {
                    value = binding.get(segments[i]);
                } else {
                    value = data.get(segments[i]);
                    if (value == null && data.values.containsKey("fbasedataid") && data.getDataEntityType().findProperty(segments[i]) == null) {
                        DynamicObject baseData = data.getDynamicObject("fbasedataid");
                        value = baseData == null ? null : baseData.get(segments[i]);
                    }
                }
                if (value instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) value);
                } else {
                    next.add(value);
                }
            }
            current = next;
        }
        List<Object> values = new ArrayList<>();
        for (Object value : current) {
            values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return values;
    }

    private static void sort(List<DynamicObject> objects, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> byField = Comparator.comparing(
                    (DynamicObject object) -> comparable(valuesOf(object, words[0], new HashMap<>())),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                byField = byField.reversed();
            }
            comparator = comparator == null ? byField : comparator.thenComparing(byField);
        }
        objects.sort(comparator);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable comparable(List<Object> values) {
        Object value = values.isEmpty() ? null : QFilter.normalize(values.get(0));
        return value instanceof Comparable ? (Comparable) value : value == null ? null : value.toString();
    }
}
