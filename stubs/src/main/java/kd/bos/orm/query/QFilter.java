// Stand-in for the Kingdee Cosmic platform (kd.bos): a filter on property paths (bill -> entry row -> referenced
// object), evaluated in memory by the store with the operators the project uses.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    /** An expression filter: "path = ?" (the parameter) or "path = literal"; one of equal sides ("1==1") passes. */
    public static QFilter of(String expression, Object... params) {
        String[] sides = expression.split("==|=", 2);
        String left = sides[0].trim();
        String right = sides[1].trim();
        if (left.equals(right)) {
            return new QFilter(null, "=", null);
        }
        return new QFilter(left, "=", "?".equals(right) && params.length > 0 ? params[0] : right);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] n : nests) {
            c.nests.add(new Object[] {n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every property path that this filter and the ones joined to it read. */
    public List<String> getProperties() {
        List<String> props = new ArrayList<>();
        if (property != null) {
            props.add(property);
        }
        for (Object[] n : nests) {
            props.addAll(((QFilter) n[1]).getProperties());
        }
        return props;
    }

    /** Evaluates the filter; the resolver gives the values a path reaches (several through an entry). */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = testSelf(resolver);
        for (Object[] n : nests) {
            boolean next = ((QFilter) n[1]).test(resolver);
            result = "and".equals(n[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(Function<String, List<Object>> resolver) {
        if (property == null || property.trim().isEmpty() || "1".equals(property.trim())) {
            return true;
        }
        List<Object> values = resolver.apply(property.trim());
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        for (Object v : values) {
            if (match(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean match(Object v) {
        switch (cp) {
            case "is null":
                return v == null || String.valueOf(v).trim().isEmpty();
            case "is not null":
                return !(v == null || String.valueOf(v).trim().isEmpty());
            case "in":
                return toList(value).stream().anyMatch(o -> compare(v, o) == 0);
            case "not in":
                return toList(value).stream().noneMatch(o -> compare(v, o) == 0);
            case "=":
                return compare(v, value) == 0;
            case "!=":
            case "<>":
                return compare(v, value) != 0;
            case ">":
                return compare(v, value) > 0;
            case ">=":
                return compare(v, value) >= 0;
            case "<":
                return compare(v, value) < 0;
            case "<=":
                return compare(v, value) <= 0;
            case "like":
                return like(v);
            case "not like":
                return !like(v);
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    /**
     * Unlike a database LIKE, this stub turns the pattern into a Java regex without escaping it,
     * so characters such as . or ( in the value act as regex syntax.
     */
    private boolean like(Object v) {
        String pattern = String.valueOf(value).replace("%", ".*").replace("_", ".");
        return v != null && String.valueOf(v).matches(pattern);
    }

    private static List<Object> toList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) value) {
                l.add(x);
            }
            return l;
        }
        return Collections.singletonList(value);
    }

    /** Compares a stored value with a filter value: numbers as numbers, dates as dates, strings trimmed. */
    public static int compare(Object stored, Object given) {
        if (stored instanceof DynamicObject) {
            stored = ((DynamicObject) stored).getPkValue();
        }
        if (given instanceof DynamicObject) {
            given = ((DynamicObject) given).getPkValue();
        }
        if (given instanceof Number || stored instanceof Number) {
            BigDecimal a = toNumber(stored);
            BigDecimal b = toNumber(given);
            if (a != null && b != null) {
                return a.compareTo(b);
            }
        }
        if (given instanceof Boolean || stored instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBoolean(stored), DynamicObject.toBoolean(given));
        }
        if (given instanceof java.util.Date && stored instanceof java.util.Date) {
            return ((java.util.Date) stored).compareTo((java.util.Date) given);
        }
        if (given instanceof java.util.Date || stored instanceof java.util.Date) {
            return stored == null ? -1 : given == null ? 1 : stored.toString().compareTo(given.toString());
        }
        String a = stored == null ? "" : String.valueOf(stored).trim();
        String b = given == null ? "" : String.valueOf(given).trim();
        return a.compareTo(b);
    }

    private static BigDecimal toNumber(Object o) {
        if (o == null) {
            return BigDecimal.ZERO;
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = String.valueOf(o).trim();
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return sb.toString();
    }
}
