// Stand-in for the host platform's QFilter: "property operator value", joined with and/or from left
// to right (and/or add to this filter and return it). Values compare as a database would: numbers
// by value, a char as text, a record by its key, true/false as 1/0, an empty field as 0 or blank.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Every property path this filter and its joined filters read. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        for (Object[] nest : nests) {
            properties.addAll(((QFilter) nest[1]).getProperties());
        }
        return properties;
    }

    /** Evaluates the filter on a record, given the values found at each property path. */
    public boolean test(Function<String, List<Object>> valuesOf) {
        boolean result = testSelf(valuesOf.apply(property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(valuesOf);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(List<Object> fieldValues) {
        if (fieldValues.isEmpty()) {
            fieldValues = new ArrayList<>();
            fieldValues.add(null);
        }
        switch (cp) {
            case "=":
                return fieldValues.stream().anyMatch(v -> equalsValue(v, value));
            case "!=":
                return fieldValues.stream().noneMatch(v -> equalsValue(v, value));
            case "in":
                return fieldValues.stream().anyMatch(v -> elements(value).stream().anyMatch(e -> equalsValue(v, e)));
            case "not in":
                return fieldValues.stream().noneMatch(v -> elements(value).stream().anyMatch(e -> equalsValue(v, e)));
            case "is not null":
                return fieldValues.stream().anyMatch(v -> v != null && !v.toString().trim().isEmpty());
            // Any other operator throws here, while the platform's QFilter also takes operators
            // such as like, >, < and is null.
            default:
                throw new IllegalArgumentException("Unsupported compare operator: " + cp);
        }
    }

    private static List<Object> elements(Object value) {
        List<Object> elements = new ArrayList<>();
        if (value instanceof Collection) {
            elements.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                elements.add(Array.get(value, i));
            }
        } else {
            elements.add(value);
        }
        return elements;
    }

    /** The value as the database compares it: numbers and booleans as BigDecimal, a record as its key. */
    public static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isEmptyValue(Object value) {
        BigDecimal number = value == null ? null : number(value);
        return value == null || value.toString().trim().isEmpty() || (number != null && number.signum() == 0);
    }

    static boolean equalsValue(Object fieldValue, Object filterValue) {
        Object a = normalize(fieldValue);
        Object b = normalize(filterValue);
        if (a == null || b == null) {
            return isEmptyValue(a) && isEmptyValue(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }
}
